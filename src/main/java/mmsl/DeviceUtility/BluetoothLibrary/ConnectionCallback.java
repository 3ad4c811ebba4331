/*
 * Callbacks through which a BluetoothConnection reports the link coming up or failing, each
 * decoded reply frame, and each completed send.
 */
package mmsl.DeviceUtility.BluetoothLibrary;

/** What a BluetoothConnection reports; every call comes on the connection's own thread. */
public interface ConnectionCallback {

	public void onCommandReceived(ConnectionCommand command);
	public void onConnectComplete();
	public void onConnectionFailed();
	public void onDataSendComplete(int id);
}
