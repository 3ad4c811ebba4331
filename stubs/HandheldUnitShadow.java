/*
 * STAND-IN for the handheld unit (a device, which is not rebuilt here). A Robolectric shadow of
 * BluetoothDevice: each connection gets a socket of its own, and the unit is played at the far end
 * of it, on a thread of its own. It reads the command frames that the library writes and answers in
 * the unit's reply framing (0x1B, identifier, status, length low, length high, option bytes), for the
 * commands that the example sends and no others: GetTemplate, and memory card write and read. It holds
 * one finger and one memory card, which starts blank.
 */
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

@Implements(BluetoothDevice.class)
public class HandheldUnitShadow extends ShadowBluetoothDevice {

	/** What the sensor reads off the finger that the unit holds. */
	private static final byte[] FINGER = { 0x12, 0x5A, 0x33, (byte) 0x81, 0x07, 0x44, (byte) 0xC9, 0x1E };
	private static final byte[] CARD = new byte[1024];

	@Implementation
	protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
		BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
		ShadowBluetoothSocket farEnd = Shadow.extract(socket);
		Thread unit = new Thread(() -> play(new DataInputStream(farEnd.getOutputStreamSink()),
				farEnd.getInputStreamFeeder()), "handheld unit");
		unit.setDaemon(true);
		unit.start();
		return socket;
	}

	private static void play(DataInputStream in, OutputStream out) {
		try {
			while (true) {
				if (in.readUnsignedByte() != 0x1B)
					continue;
				int command = in.readUnsignedByte();
				// This stub answers only commands 0x73 and 0x4D. Any other command, such as the
				// cancel that the unit acknowledges with status E5, gets no reply here, and its
				// bytes are skipped up to the next 0x1B.
				if (command == 0x73) { // GetTemplate: code, timeout (2), scans, image
					int code = in.readUnsignedByte();
					// The timeout, scan count and image flag are read and ignored. This stub
					// replies at once and never sends a finger image frame, even when the flag
					// asks for one.
					in.readFully(new byte[4]);
					reply(out, 0x01, 0x00, new byte[] { 0x00 }); // place finger
					reply(out, 0x01, 0x00, new byte[] { 0x08 }); // acquisition done
					reply(out, code, 0x00, withCrc(FINGER));
				} else if (command == 0x4D) { // memory card: slot, operation, address (2), length (2)
					in.readUnsignedByte();
					int operation = in.readUnsignedByte();
					int address = readShort(in);
					int length = readShort(in);
					// The CRC after the written data is read but never checked, so this stub never
					// reports corrupt data sent.
					if (operation == 0x57) { // the length counts the data's own 2-byte length; the CRC follows
						byte[] payload = new byte[length + 2];
						in.readFully(payload);
						System.arraycopy(payload, 2, CARD, address, length - 2);
						reply(out, 0x00, 0x4B, new byte[0]);
					} else if (operation == 0x52) {
						byte[] data = new byte[length + 2];
						data[0] = (byte) length;
						data[1] = (byte) (length >> 8);
						System.arraycopy(CARD, address, data, 2, length);
						reply(out, 0x15, 0x00, withCrc(data));
					}
				}
			}
		} catch (IOException e) {
			// the link has ended
		}
	}

	private static int readShort(DataInputStream in) throws IOException {
		return in.readUnsignedByte() | (in.readUnsignedByte() << 8);
	}

	private static void reply(OutputStream out, int identifier, int status, byte[] option) throws IOException {
		byte[] frame = new byte[5 + option.length];
		frame[0] = 0x1B;
		frame[1] = (byte) identifier;
		frame[2] = (byte) status;
		frame[3] = (byte) option.length;
		frame[4] = (byte) (option.length >> 8);
		System.arraycopy(option, 0, frame, 5, option.length);
		out.write(frame);
		out.flush();
	}

	/** The bytes followed by their CRC-16 (polynomial 0x1021, start 0), low byte first. */
	private static byte[] withCrc(byte[] data) {
		int crc = 0;
		for (byte b : data) {
			crc ^= (b & 0xff) << 8;
			for (int bit = 0; bit < 8; bit++)
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
		}
		byte[] out = new byte[data.length + 2];
		System.arraycopy(data, 0, out, 0, data.length);
		out[data.length] = (byte) crc;
		out[data.length + 1] = (byte) (crc >> 8);
		return out;
	}
}
