/*
 * Replaces BluetoothDevice's secure RFCOMM socket factory, so each call gets a new
 * BluetoothSocket, published with the requested UUID for the test to read. When switchedOff is
 * set, the socket is closed and given a connect exception, so the library's connect() throws.
 */
package mmsl.DeviceUtility;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** Gives each connection a socket of its own, and lets a test play a unit that is switched off. */
@Implements(BluetoothDevice.class)
public class OwnSocketShadow extends ShadowBluetoothDevice {

	/**
	 * These fields are volatile because the connection thread writes them and the test thread
	 * reads them.
	 */
	static volatile BluetoothSocket lastSocket;
	static volatile UUID lastUuid;
	static volatile boolean switchedOff;

	@Implementation
	protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
		BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
		if (switchedOff) {
			socket.close();
			shadowOf(socket).setConnectException(new IOException("unit is switched off"));
		}
		lastSocket = socket;
		lastUuid = uuid;
		return socket;
	}
}
