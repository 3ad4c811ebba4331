/*
 * Carries bytes both ways over one Bluetooth socket, which a subclass opens and assigns to socket
 * before it calls readFrames. sendData writes outgoing commands verbatim. readFrames splits
 * incoming bytes into frames on the connection's thread. The stopped flag, shared with whoever
 * calls stopConnection, lets the reader tell a requested close from a lost link.
 */
package mmsl.DeviceUtility.BluetoothLibrary.bluetooth;

import android.bluetooth.BluetoothSocket;

import java.io.DataInputStream;
import java.io.IOException;

import mmsl.DeviceUtility.BluetoothLibrary.ConnectionCallback;
import mmsl.DeviceUtility.BluetoothLibrary.ConnectionCommand;

/**
 * A link to the unit over one Bluetooth socket. The subclass opens the socket in startConnection();
 * this class writes commands to it and turns what the unit sends back into ConnectionCommands.
 */
public abstract class BluetoothConnection {

	private static final int FRAME_START = 0x1B;

	protected final ConnectionCallback callback;
	protected volatile BluetoothSocket socket;
	private volatile boolean stopped = false;

	protected BluetoothConnection(ConnectionCallback callback) {
		this.callback = callback;
	}

	public abstract void startConnection();

	/**
	 * Runs on the connection's own thread once the socket is connected. Each reply frame is 0x1B,
	 * identifier, status, length (low byte, high byte) and that many option bytes; bytes before a
	 * 0x1B are skipped. Reads until the link ends, which is a failure unless stopConnection() ended it.
	 */
	protected void readFrames() {
		callback.onConnectComplete();
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			while (true) {
				// A stray byte is dropped and scanning resumes with the next one, so 00 FF 1B 00
				// 4A 00 00 yields one frame starting at the 1B.
				if (in.readUnsignedByte() != FRAME_START)
					continue;
				byte identifier = in.readByte();
				byte status = in.readByte();
				// The length is sent low byte first: 03 00 gives 3 and 00 01 gives 256, so a frame
				// carries at most 65535 option bytes.
				int length = in.readUnsignedByte() | (in.readUnsignedByte() << 8);
				byte[] option = new byte[length];
				in.readFully(option);
				callback.onCommandReceived(new ConnectionCommand(identifier, status, option));
			}
		} catch (IOException e) {
			if (!stopped)
				callback.onConnectionFailed();
		}
	}

	public void stopConnection() {
		// This is set before the socket is closed, so the IOException that the close causes in the
		// blocked read finds it true and is not reported as a failure.
		stopped = true;
		try {
			if (socket != null)
				socket.close();
		} catch (IOException e) {
			// the link is given up either way
		}
	}

	/** Writes the bytes as they are; id is handed back in onDataSendComplete. */
	public void sendData(byte[] data, int id) {
		try {
			socket.getOutputStream().write(data);
			socket.getOutputStream().flush();
		} catch (IOException e) {
			callback.onConnectionFailed();
			return;
		}
		callback.onDataSendComplete(id);
	}
}
