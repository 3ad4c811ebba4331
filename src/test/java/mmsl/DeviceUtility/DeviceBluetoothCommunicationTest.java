/*
 * Plays the unit's side of the link by hand. Each test calls the library, reads the exact bytes it
 * wrote from Robolectric's socket sink, feeds back hand-built reply frames, and checks which
 * DeviceCallBacks calls come out, and in what order. Every callback becomes one string in a queue:
 * the method name plus its arguments, with byte arrays in hex. connect() runs before each test and
 * waits for onConnectComplete, so every test starts on a connected socket from OwnSocketShadow.
 * disconnect() stops the connection afterwards.
 */
package mmsl.DeviceUtility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Drives the library as an app does, over ClientBluetoothConnection and Robolectric's Bluetooth socket. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = OwnSocketShadow.class)
public class DeviceBluetoothCommunicationTest {

	/**
	 * The library's thread fills this queue; assertEvents drains it on the test thread.
	 */
	private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
	/**
	 * One dynamic proxy answers every DeviceCallBacks method, so a new callback needs no change
	 * here. Returning null suits them because every method of that interface is void.
	 */
	private final DeviceCallBacks callBacks = (DeviceCallBacks) Proxy.newProxyInstance(
			DeviceCallBacks.class.getClassLoader(), new Class<?>[] { DeviceCallBacks.class },
			(proxy, method, args) -> {
				StringBuilder event = new StringBuilder(method.getName());
				// args is null for a method without parameters, so onPlaceFinger gives just its
				// name, while onFingerScanStarted(65) gives "onFingerScanStarted 65".
				for (Object arg : args == null ? new Object[0] : args)
					event.append(' ').append(arg instanceof byte[] ? hex((byte[]) arg) : String.valueOf(arg));
				events.add(event.toString());
				return null;
			});
	private final DeviceBluetoothCommunication device = new DeviceBluetoothCommunication();
	private BluetoothSocket socket;

	@Before
	public void connect() throws Exception {
		// switchedOff is static, and one test sets it, so it is reset before every connection.
		OwnSocketShadow.switchedOff = false;
		start();
		assertEvents("onConnectComplete");
		// This is read only after onConnectComplete, by which time the connection thread has
		// created and connected the socket and published it through the volatile field.
		socket = OwnSocketShadow.lastSocket;
	}

	private void start() {
		device.StartConnection(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:AA:BB"), callBacks);
	}

	@After
	public void disconnect() {
		device.StopConnection();
	}

	// --- each feature, end to end ---

	@Test
	public void connectsToTheSerialPortAndDisconnects() throws Exception {
		assertEquals(DeviceBluetoothCommunication.STATE_CONNECTED, device.mState);
		assertEquals(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"), OwnSocketShadow.lastUuid);

		device.StopConnection();
		assertFalse(socket.isConnected());
		// Beyond the reason given, the 500 ms poll is how long the test waits to be sure that no
		// onConnectionFailed follows.
		shadowOf(socket).getInputStreamFeeder().close(); // the read ends, but the app asked for it
		assertNull(events.poll(500, TimeUnit.MILLISECONDS));
	}

	@Test
	public void capturesATemplate() throws Exception {
		// ANSI_378 goes out as code 41. The timeout 300 is 0x012C, sent low byte first as 2C 01.
		// Then come one scan and image flag 1.
		device.GetTemplate(TemplateType.ANSI_378, 300, 1, 1);
		assertSent("1B 73 41 2C 01 01 01");
		// Progress comes under identifier 01 (00 place finger, 07 remove finger). Identifier 04
		// reports the scan start with option 41, which is 65 in decimal. Identifier 08 carries the
		// image without a CRC. The template arrives under the requested code, with a CRC.
		reply("1B 01 00 01 00 00", "1B 01 00 01 00 07", "1B 04 00 01 00 41", "1B 08 00 03 00 AA BB CC",
				withCrc("1B 41 00", "01 02 03 04"));
		assertEvents("onPlaceFinger", "onRemoveFinger", "onFingerScanStarted 65", "onFingerImageRecieved AA BB CC",
				"onTemplateRecieved 01 02 03 04");

		// A raw byte code goes out unchanged, and 0x1234 shows both timeout bytes in order: 34 12.
		device.GetTemplate((byte) 0x80, 0x1234, 2, 0);
		assertSent("1B 73 80 34 12 02 00");
		reply(withCrc("1B 80 00", "05 06"));
		assertEvents("onTemplateRecieved 05 06");
	}

	@Test
	public void matchesTemplates() throws Exception {
		device.MatchTemplate(300, 1, TemplateType.ISO_FMR, new byte[] { 1, 2, 3 });
		// Outgoing frames count only the data, not the CRC: 09 covers timeout 2C 01, the next
		// argument 01, type 6E, template length 03 00 and the three template bytes.
		assertSent("1B 74 09 00" + withCrc("", "2C 01 01 6E 03 00 01 02 03"));
		// Identifier 4C: option 01 07 means verified and is reported with 7, while 02 means
		// failed, as the second exchange shows.
		reply("1B 4C 00 02 00 01 07");
		assertEvents("onVerificationSuccessful 7");

		device.MatchTemplate(300, 2, Arrays.asList((byte) 0x41, (byte) 0x6E),
				Arrays.asList(new byte[] { 1, 2 }, new byte[] { 3 }));
		// With two templates, each entry is its type, a 2-byte length and its bytes, so the length
		// is 0x0C, which is 12.
		assertSent("1B 74 0C 00" + withCrc("", "2C 01 02 41 02 00 01 02 6E 01 00 03"));
		reply("1B 4C 00 01 00 02");
		assertEvents("onVerificationfailed");
	}

	@Test
	public void cancelsAScan() throws Exception {
		device.CancelScan();
		assertSent("1B 63");
		// The unit acknowledges the cancel with status E5 on identifier 00.
		reply("1B 00 E5 00 00");
		assertEvents("onCancelledCommand");
	}

	@Test
	public void readsAMagneticStripeCard() throws Exception {
		device.GetMSRData(300);
		assertSent("1B 6D 2C 01");
		// Identifier 18 carries the tracks, each led by its number 01, 02 or 03, under one CRC. In
		// track 1, DOE/JOHN loses its slash and 2512 is shown as 12 / 25, followed by service code
		// 101 and the discretionary data before the ?.
		reply(withCrc("1B 18 00", "01" + text("B4111111111111111^DOE/JOHN^2512101xyz?")
				+ " 02" + text("4111111111111111=2512101123?") + " 03" + text("59=12345?")));
		assertEvents("onMSRDataRecieved \nTrack 1 Data : \nFormat Code : B\nCard Number : 4111111111111111"
				+ "\nCard Holder's Name : DOEJOHN\nValid Upto (MMYY) : 12 / 25\nService Code : 101"
				+ "\nDiscretionary Data : xyz"
				+ "\n\nTrack 2 Data : \nCard Number : 4111111111111111\nValid Upto (MMYY) : 12 / 25"
				+ "\nService Code : 101\nDiscretionary Data : 123"
				+ "\n\nTrack 3 Data : \nCard Number : 59\nDiscretionary Data : 12345");
	}

	@Test
	public void checksSmartCardPresence() throws Exception {
		device.CheckSmartCardStatus(2);
		// Slot 2, then operation 53. Status 4A means a card is present and 1A means none.
		assertSent("1B 4D 02 53");
		reply("00 FF 1B 00 4A 00 00", "1B 00 1A 00 00"); // bytes before 0x1B are skipped
		assertEvents("onSmartCardPresent", "onNoSmartCardFound");
	}

	@Test
	public void readsAMemoryCard() throws Exception {
		device.ReadfromSmartCard(1, 0x10, 5, CardType.MEMORY, 0, 0);
		// Slot 01, operation 52, address 10 00 and length 05 00, both low byte first.
		assertSent("1B 4D 01 52 10 00 05 00");
		// The data comes back preceded by its own 2-byte length and followed by the CRC.
		reply(withCrc("1B 15 00", "05 00" + text("HELLO")));
		assertEvents("onSmartCardDataRecieved" + text("HELLO"));
	}

	@Test
	public void writesAMemoryCard() throws Exception {
		device.WritetoSmartCard(1, 0x0110, 5, "HELLO".getBytes(), CardType.MEMORY, 0, 0);
		// Address 0x0110 goes out as 10 01. The length 07 counts the data's 2-byte length 05 00
		// plus the 5 bytes, and the CRC covers both.
		assertSent("1B 4D 01 57 10 01 07 00" + withCrc("", "05 00" + text("HELLO")));
		// Status 4B means success and 19 means failure. Sent together, they are reported in order.
		reply("1B 00 4B 00 00", "1B 00 19 00 00");
		assertEvents("onWriteToSmartCardSuccessful", "onErrorWritingSmartCard");
	}

	@Test
	public void writesACpuCardCreatingWhatIsMissing() throws Exception {
		// The master file 3F 00 is selected first. On 6A 82 it is created and selected again. Then
		// the file 30 05 is selected, built from 30 and the id 0x05. It is created with size 00 20
		// when missing, selected again, and written with length byte 05 before HELLO. Each step
		// goes out only after the previous reply.
		device.WritetoSmartCard(2, 0, 0, "HELLO".getBytes(), CardType.CPU, 0x05, 0x20);
		assertSent("1B 2E 02 07 00 00 A4 00 00 02 3F 00");
		reply("1B 2E 00 02 00 6A 82");
		assertSent("1B 2E 02 15 00 00 E0 00 00 10 62 0E 82 01 38 83 02 3F 00 84 05 4D 45 54 53 4C");
		reply("1B 2E 00 02 00 90 00");
		assertSent("1B 2E 02 07 00 00 A4 00 00 02 3F 00");
		reply("1B 2E 00 02 00 90 00");
		assertSent("1B 2E 02 07 00 00 A4 00 00 02 30 05");
		reply("1B 2E 00 02 00 6A 82");
		assertSent("1B 2E 02 13 00 00 E0 00 00 0E 62 0C 80 02 00 20 82 02 01 01 83 02 30 05");
		reply("1B 2E 00 02 00 90 00");
		assertSent("1B 2E 02 07 00 00 A4 00 00 02 30 05");
		reply("1B 2E 00 02 00 90 00");
		assertSent("1B 2E 02 0B 00 00 D6 00 00 06 05" + text("HELLO"));
		reply("1B 2E 00 02 00 90 00");
		assertEvents("onWriteToSmartCardSuccessful");
	}

	@Test
	public void readsACpuCard() throws Exception {
		device.ReadfromSmartCard(1, 0, 0, CardType.CPU, 0x05, 0x10);
		assertSelects("05");
		reply("1B 2E 00 02 00 90 00");
		assertSent("1B 2E 01 05 00 00 B0 00 00 10");
		// The first option byte, 03, counts the data. 41 42 43 is delivered, and the trailing 90
		// 00 is stripped.
		reply("1B 2E 00 06 00 03 41 42 43 90 00");
		assertEvents("onSmartCardDataRecieved 41 42 43");
	}

	@Test
	public void forwardsARawCpuCardReplyWhole() throws Exception {
		device.CPUSmartCardCommand(bytes("00 84 00 00 08"), 2);
		// The length 05 counts only the command bytes; the CRC follows them.
		assertSent("1B 2E 02 05 00" + withCrc("", "00 84 00 00 08"));
		reply("1B 2E 00 0A 00 01 02 03 04 05 06 07 08 90 00");
		// The reply is passed on whole, including 90 00.
		assertEvents("onCPUSmartCardCommandDataRecieved 01 02 03 04 05 06 07 08 90 00");
	}

	@Test
	public void sendsRawBytesAsTheyAre() throws Exception {
		// No frame, length or CRC is added, even around a 1B inside the data.
		device.SendData(bytes("00 1B FF 7F"));
		assertSent("00 1B FF 7F");
	}

	@Test
	public void drivesThePrinter() throws Exception {
		// Printer commands go out unframed. Status replies 80, 41, 42, 48, 50 and 60 map to the
		// six callbacks in that order.
		device.PrintTestSlip();
		assertSent("1D 28 41 0D 0D");
		device.LineFeed();
		assertSent("0D");
		device.setPrinterFont((byte) 0x10);
		assertSent("1B 21 10");
		device.DisableAutoOff();
		assertSent("1B 41 00");
		device.GetPrinterStatus();
		assertSent("1B 76");
		reply("1B 00 80 00 00", "1B 00 41 00 00", "1B 00 42 00 00", "1B 00 48 00 00", "1B 00 50 00 00",
				"1B 00 60 00 00");
		assertEvents("onSuccessfulPrintIndication", "onOutofPaper", "onPlatenOpen", "onHighHeadTemperature",
				"onLowHeadTemperature", "onImproperVoltage");
	}

	@Test
	public void reportsEveryErrorAndEventStatus() throws Exception {
		// Each status comes with identifier 00 and no option bytes. With no option, status 01
		// reports verification status 0.
		String[][] statuses = { { "01", "onVerificationSuccessful 0" }, { "02", "onVerificationfailed" },
				{ "16", "onNoData" }, { "17", "onImproveSwipe" }, { "18", "onErrorReadingSmartCard" },
				{ "19", "onErrorWritingSmartCard" }, { "1A", "onNoSmartCardFound" },
				{ "22", "onFalseFingerDetected" }, { "23", "onFingerTooMoist" }, { "DE", "onCryptographicError" },
				{ "42", "onPlatenOpen" }, { "C3", "onInternalFPModuleCommunicationerror" },
				{ "C7", "onOperationNotSupported" }, { "D1", "onCorruptDataSent" }, { "E4", "onSameFinger" },
				{ "E5", "onCancelledCommand" }, { "EA", "onNoResponseFromCard" }, { "EC", "onCardNotSupported" },
				{ "ED", "onCommandNotSupported" }, { "F1", "onInvalidCommand" },
				{ "F4", "onCommandRecievedWhileAnotherRunning" }, { "F5", "onCommandRecievedWhileProcessing" },
				{ "F9", "onErrorOccuredWhileProccess" }, { "FA", "onFingerPrintTimeout" },
				{ "FE", "onParameterOutofRange" }, { "FF", "onErrorOccured" } };
		for (String[] status : statuses) {
			reply("1B 00 " + status[0] + " 00 00");
			assertEvents(status[1]);
		}
	}

	// --- the rules and error paths beneath them ---

	@Test
	public void aUnitThatCannotBeReachedOrIsLostFailsTheConnection() throws Exception {
		// Closing the feeder without StopConnection looks like a lost link, so onConnectionFailed
		// follows and the state drops to STATE_NONE.
		shadowOf(socket).getInputStreamFeeder().close();
		assertEvents("onConnectionFailed");
		assertEquals(DeviceBluetoothCommunication.STATE_NONE, device.mState);

		// The next socket fails in connect(), so the library reports failure without ever
		// connecting.
		OwnSocketShadow.switchedOff = true;
		start();
		assertEvents("onConnectionFailed");
		assertEquals(DeviceBluetoothCommunication.STATE_NONE, device.mState);
	}

	@Test
	public void repliesWithAWrongCrcAreCorrupt() throws Exception {
		device.GetTemplate(TemplateType.PK_COMP, 300, 1, 0);
		assertSent("1B 73 02 2C 01 01 00");
		// Both frames end in 00 00 instead of their CRC: a template reply under 02 and a magnetic
		// stripe reply under 18.
		reply("1B 02 00 04 00 01 02 00 00", "1B 18 00 05 00 01 3F 3F 00 00");
		assertEvents("onCorruptDataRecieved", "onCorruptDataRecieved");
	}

	@Test
	public void memoryCardRepliesThatAreTooShortOrClaimTooMuchAreCorrupt() throws Exception {
		// Both CRCs are valid. The first frame has a 1-byte option, too short for the 2-byte
		// length. The second claims 3 data bytes but holds 2, so only the length checks catch
		// them.
		reply(withCrc("1B 15 00", "05"), withCrc("1B 15 00", "03 00 41 42"));
		assertEvents("onCorruptDataRecieved", "onCorruptDataRecieved");
	}

	@Test
	public void cpuCardReadsOfAMissingFileOrABadCount() throws Exception {
		device.ReadfromSmartCard(1, 0, 0, CardType.CPU, 0x07, 0x10);
		assertSelects("07");
		// 6A 82 for the file itself is reported as onNoData.
		reply("1B 2E 00 02 00 6A 82");
		assertEvents("onNoData");

		device.ReadfromSmartCard(1, 0, 0, CardType.CPU, 0x05, 0x10);
		// Each read starts again from the master file. There, 6A 82 is reported as
		// onInvalidCommand, and nothing is created.
		assertSent("1B 2E 01 07 00 00 A4 00 00 02 3F 00");
		reply("1B 2E 00 02 00 6A 82");
		assertEvents("onInvalidCommand");

		device.ReadfromSmartCard(1, 0, 0, CardType.CPU, 0x05, 0x10);
		assertSelects("05");
		reply("1B 2E 00 02 00 90 00");
		assertSent("1B 2E 01 05 00 00 B0 00 00 10");
		// The count 09 claims nine bytes, but only 41 precedes 90 00, so the reply is corrupt.
		reply("1B 2E 00 04 00 09 41 90 00");
		assertEvents("onCorruptDataRecieved");
	}

	// --- the unit's end of the link ---

	/** A CPU card read in slot 1: the master file is selected, then, once the card says 90 00, the file. */
	private void assertSelects(String fileId) throws Exception {
		assertSent("1B 2E 01 07 00 00 A4 00 00 02 3F 00");
		reply("1B 2E 00 02 00 90 00");
		assertSent("1B 2E 01 07 00 00 A4 00 00 02 30 " + fileId);
	}

	/**
	 * Bytes written to the feeder arrive as the library's incoming data. Several frames in one
	 * call also test that the stream is split into frames.
	 */
	private void reply(String... frames) throws IOException {
		OutputStream unit = shadowOf(socket).getInputStreamFeeder();
		for (String frame : frames)
			unit.write(bytes(frame));
		unit.flush();
	}

	/** Waits for the bytes that the library writes, and checks that nothing more was written. */
	private void assertSent(String expected) throws Exception {
		InputStream unit = shadowOf(socket).getOutputStreamSink();
		int length = bytes(expected).length;
		// Polls every 10 ms, for about 5 s, until enough bytes are there. It then takes everything
		// available, so extra bytes fail the comparison instead of waiting for the next check.
		for (int waited = 0; unit.available() < length && waited < 5000; waited += 10)
			Thread.sleep(10);
		byte[] sent = new byte[unit.available()];
		unit.read(sent);
		assertEquals(hex(bytes(expected)), hex(sent));
	}

	private void assertEvents(String... expected) throws InterruptedException {
		List<String> seen = new ArrayList<>();
		for (int i = 0; i < expected.length; i++)
			seen.add(events.poll(5, TimeUnit.SECONDS));
		assertEquals(Arrays.asList(expected), seen);
	}

	/** The option bytes followed by their CRC-16 (polynomial 0x1021, start 0, low byte first), after a header. */
	private static String withCrc(String header, String option) {
		byte[] data = bytes(option);
		int crc = 0;
		for (byte b : data) {
			// The & 0xff stops negative bytes from sign-extending. crc grows past 16 bits, but
			// only bit 15 is tested and only the low 16 bits are printed, so the higher bits never
			// matter.
			crc ^= (b & 0xff) << 8;
			for (int bit = 0; bit < 8; bit++)
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
		}
		int length = data.length + 2;
		// With a header, the inserted length counts the option plus the 2 CRC bytes, low byte
		// first: withCrc("1B 15 00", "05") gives 1B 15 00 03 00 05 and the CRC. With an empty
		// header, only a leading space is added.
		String frame = header.isEmpty() ? " " : header + String.format(" %02X %02X ", length & 0xff, length >> 8);
		return frame + hex(data) + String.format(" %02X %02X", crc & 0xff, (crc >> 8) & 0xff);
	}

	/**
	 * The leading space lets the result be appended straight after other hex.
	 */
	private static String text(String s) {
		return " " + hex(s.getBytes());
	}

	private static byte[] bytes(String hex) {
		String[] parts = hex.trim().split("\\s+");
		byte[] out = new byte[parts.length];
		for (int i = 0; i < parts.length; i++)
			out[i] = (byte) Integer.parseInt(parts[i], 16);
		return out;
	}

	private static String hex(byte[] data) {
		StringBuilder out = new StringBuilder();
		for (byte b : data)
			out.append(out.length() == 0 ? "" : " ").append(String.format("%02X", b));
		return out.toString();
	}
}
