/*
 * Opens the link as an RFCOMM client to the Serial Port Profile UUID, with a secure or insecure
 * socket as chosen at construction. This runs on a new thread, which then becomes the reading
 * thread through readFrames. If creating or connecting the socket throws, onConnectionFailed is
 * reported and the thread ends without reading.
 */
package mmsl.DeviceUtility.BluetoothLibrary.bluetooth;

import android.bluetooth.BluetoothDevice;

import java.io.IOException;
import java.util.UUID;

import mmsl.DeviceUtility.BluetoothLibrary.ConnectionCallback;

/** Connects, as the client, to the Serial Port Profile service of a paired device over RFCOMM. */
public class ClientBluetoothConnection extends BluetoothConnection {

	private static final UUID SERIAL_PORT_PROFILE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private final boolean secure;
	private final BluetoothDevice device;

	public ClientBluetoothConnection(ConnectionCallback callback, boolean secure, BluetoothDevice device) {
		super(callback);
		this.secure = secure;
		this.device = device;
	}

	/** Connects and then reads the unit's replies, on a thread of its own. */
	@Override
	public void startConnection() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					socket = secure ? device.createRfcommSocketToServiceRecord(SERIAL_PORT_PROFILE)
							: device.createInsecureRfcommSocketToServiceRecord(SERIAL_PORT_PROFILE);
					// connect() blocks until the link is up or fails, which is why all of this
					// runs off the caller's thread.
					socket.connect();
				} catch (IOException e) {
					callback.onConnectionFailed();
					return;
				}
				readFrames();
			}
		}, "ClientBluetoothConnection").start();
	}
}
