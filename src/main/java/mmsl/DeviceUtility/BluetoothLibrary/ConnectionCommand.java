/*
 * Holds one decoded reply frame: the identifier and status bytes as read, and the option bytes,
 * whose count came from the frame's length field.
 */
package mmsl.DeviceUtility.BluetoothLibrary;

/** One reply frame of the unit: 0x1B, identifier, status, length (2 bytes, low first), option bytes. */
public class ConnectionCommand {

	public byte identifier;
	public byte commandstatus;
	public byte[] option;

	public ConnectionCommand(byte identifier, byte commandstatus, byte[] option) {
		this.identifier = identifier;
		this.commandstatus = commandstatus;
		this.option = option;
	}
}
