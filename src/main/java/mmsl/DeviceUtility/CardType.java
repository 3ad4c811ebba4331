/*
 * MEMORY cards are addressed by byte offset and length; CPU cards are addressed by file id.
 */
package mmsl.DeviceUtility;

/** The smart card kinds that ReadfromSmartCard and WritetoSmartCard take. */
public enum CardType {
	MEMORY,
	CPU
}
