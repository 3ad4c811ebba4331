/*
 * The declared order follows the chain: master file, elementary file, then the data command.
 */
package mmsl.DeviceUtility;

/** The step of the CPU card command chain whose reply (identifier 0x2E) is awaited. */
public enum SmardCardCommand {
	Card_Idle,
	Select_MF,
	Create_MF,
	Select_EF,
	Create_EF,
	Card_Write,
	Card_Read,
	Card_CPU_APDU
}
