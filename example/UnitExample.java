/*
 * What an app does with the library: connect to the unit, capture a fingerprint template, write
 * "HELLO" to the memory card in slot 1 and read it back. It runs under Robolectric, with the unit
 * played by the stand-in in stubs/:
 *
 *     mvn -B test -Dtest=UnitExample
 */
import android.bluetooth.BluetoothAdapter;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import mmsl.DeviceUtility.CardType;
import mmsl.DeviceUtility.DeviceBluetoothCommunication;
import mmsl.DeviceUtility.DeviceCallBacks;
import mmsl.DeviceUtility.TemplateType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Robolectric supplies Android's Bluetooth classes. HandheldUnitShadow replaces BluetoothDevice,
 * so the socket the library opens has the shadow's unit answering at its far end.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HandheldUnitShadow.class)
public class UnitExample {

	/**
	 * The callbacks add lines off the test thread, and awaitLine takes them on it. This queue is
	 * the only state the two threads share.
	 */
	private final BlockingQueue<String> arrived = new LinkedBlockingQueue<>();

	@Test
	public void run() throws InterruptedException {
		DeviceBluetoothCommunication unit = new DeviceBluetoothCommunication();
		// getRemoteDevice needs a well-formed address, and the shadowed device answers whatever it
		// is.
		unit.StartConnection(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:AA:BB"),
				new PrintingCallBacks());
		// The link comes up on its own thread after StartConnection returns, so nothing is sent
		// before "connected" arrives.
		awaitLine("connected");

		// ANSI_378 goes out as code 0x41, then 300 as the bytes 2C 01, one scan, and 0 for no
		// finger image. The shadow answers with the template under identifier 0x41.
		unit.GetTemplate(TemplateType.ANSI_378, 300, 1, 0);
		// Progress lines that come first are printed and passed over until one starts with
		// "template".
		awaitLine("template");

		// Slot 1, card address 0x10, 5 bytes. The length field is 7, because the data goes out
		// after its own 2-byte length, and the CRC follows. The last two arguments, file id and
		// size, are used by CPU card writes; this frame carries neither.
		unit.WritetoSmartCard(1, 0x10, 5, "HELLO".getBytes(), CardType.MEMORY, 0, 0);
		// Only "written to the card" matches. "error writing the card" would be printed and
		// skipped, and the wait would then fail after 10 silent seconds.
		awaitLine("written");

		// The shadow keeps one card for all its connections, so this read returns what the write
		// above stored.
		unit.ReadfromSmartCard(1, 0x10, 5, CardType.MEMORY, 0, 0);
		awaitLine("read back");

		unit.StopConnection();
	}

	/** Waits for the callback whose line starts with what; what arrives meanwhile is printed too. */
	private void awaitLine(String what) throws InterruptedException {
		// Each poll waits up to 10 seconds, so the limit applies per line. Lines that keep
		// arriving without the prefix keep the wait going.
		String line;
		do {
			line = arrived.poll(10, TimeUnit.SECONDS);
			if (line == null)
				throw new AssertionError("the unit sent nothing before " + what);
		} while (!line.startsWith(what));
	}

	/** The app's own callbacks: each prints what arrived. */
	private class PrintingCallBacks implements DeviceCallBacks {

		private void say(String line) {
			System.out.println("unit: " + line);
			arrived.add(line);
		}

		/**
		 * Two uppercase hex digits per byte, separated by spaces, with the last space trimmed: {
		 * 0x12, 0x5A } gives "12 5A".
		 */
		private String hex(byte[] data) {
			StringBuilder out = new StringBuilder();
			for (byte b : data)
				out.append(String.format("%02X ", b));
			return out.toString().trim();
		}

		public void onConnectComplete() { say("connected"); }
		public void onConnectionFailed() { say("connection failed"); }
		public void onPlaceFinger() { say("place your finger"); }
		public void onMoveFingerUP() { say("move your finger up"); }
		public void onMoveFingerDown() { say("move your finger down"); }
		public void onMoveFingerRight() { say("move your finger right"); }
		public void onMoveFingerLeft() { say("move your finger left"); }
		public void onPressFingerHard() { say("press harder"); }
		public void onLatentFingerHard(String message) { say(message); }
		public void onRemoveFinger() { say("remove your finger"); }
		public void onFingeracquisitioncompeted(String message) { say(message); }
		public void onFingerScanStarted(int CommandCode) { say("scan started " + CommandCode); }
		public void onVerificationSuccessful(int iVerificationStatus) { say("verified " + iVerificationStatus); }
		public void onVerificationfailed() { say("verification failed"); }
		public void onFalseFingerDetected() { say("false finger"); }
		public void onCorruptDataRecieved() { say("corrupt data received"); }
		public void onCorruptDataSent() { say("corrupt data sent"); }
		public void onInternalFPModuleCommunicationerror() { say("fingerprint module error"); }
		public void onFingerTooMoist() { say("finger too moist"); }
		public void onNoResponseFromCard() { say("no response from card"); }
		public void onCardNotSupported() { say("card not supported"); }
		public void onCommandNotSupported() { say("command not supported"); }
		public void onInvalidCommand() { say("invalid command"); }
		public void onErrorOccured() { say("error"); }
		public void onParameterOutofRange() { say("parameter out of range"); }
		public void onFingerPrintTimeout() { say("fingerprint timeout"); }
		public void onCancelledCommand() { say("cancelled"); }
		public void onSameFinger() { say("same finger"); }
		public void onCommandRecievedWhileProcessing() { say("busy processing"); }
		public void onCommandRecievedWhileAnotherRunning() { say("busy with another command"); }
		public void onCryptographicError() { say("cryptographic error"); }
		public void onOperationNotSupported() { say("operation not supported"); }
		public void onTemplateRecieved(byte[] templateData) { say("template " + hex(templateData)); }
		public void onFingerImageRecieved(byte[] FingerImage) { say("finger image of " + FingerImage.length + " bytes"); }
		/**
		 * new String decodes with the platform default charset, the same one getBytes() used to
		 * encode HELLO.
		 */
		public void onSmartCardDataRecieved(byte[] cardData) { say("read back from the card: " + new String(cardData)); }
		public void onCPUSmartCardCommandDataRecieved(byte[] cardData) { say("CPU card replied " + hex(cardData)); }
		public void onMSRDataRecieved(String msrData) { say("magnetic stripe: " + msrData); }
		public void onNoSmartCardFound() { say("no smart card"); }
		public void onSmartCardPresent() { say("smart card present"); }
		public void onWriteToSmartCardSuccessful() { say("written to the card"); }
		public void onErrorReadingSmartCard() { say("error reading the card"); }
		public void onErrorOccuredWhileProccess() { say("error while processing"); }
		public void onErrorWritingSmartCard() { say("error writing the card"); }
		public void onNoData() { say("no data"); }
		public void onImproveSwipe() { say("swipe again"); }
		public void onOutofPaper() { say("out of paper"); }
		public void onPlatenOpen() { say("platen open"); }
		public void onHighHeadTemperature() { say("print head too hot"); }
		public void onLowHeadTemperature() { say("print head too cold"); }
		public void onImproperVoltage() { say("improper voltage"); }
		public void onSuccessfulPrintIndication() { say("printed"); }
	}
}
