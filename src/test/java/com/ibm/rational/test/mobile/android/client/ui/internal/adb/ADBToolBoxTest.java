/*
 * Tests the two ways the agent installs and uninstalls packages without user prompts. Daemon
 * threads speak the ADB wire protocol on the ADB port, recording each message from the toolbox in
 * a queue that the tests poll, and the test marks the package installed or removed by hand before
 * awaiting the result. For the USB bridge, a socket from connectWorkbenchSide() reads one command
 * per line and answers "OK" or "FAIL …". ResultActivity collects each requestCode:resultCode
 * handed back, and closing the stream makes APKToolBox fall back to the classic toolbox.
 */
package com.ibm.rational.test.mobile.android.client.ui.internal.adb;

import static com.ibm.rational.test.mobile.android.client.ui.AgentHelper.await;
import static com.ibm.rational.test.mobile.android.client.ui.AgentHelper.connectWorkbenchSide;
import static com.ibm.rational.test.mobile.android.client.ui.AgentHelper.install;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Silent install and uninstall through the ADB daemon (played on 127.0.0.1:5555).
 * The USB bridge: the workbench side (played by a socket) connects to the command stream,
 * the workbench URL goes through adb reverse, installs go over the stream.
 */
@RunWith(RobolectricTestRunner.class)
public class ADBToolBoxTest {
	/**
	 * ADB command words, written as the first header int of each message as named.
	 */
	private static final int CNXN = 0x4e584e43, OPEN = 0x4e45504f, OKAY = 0x59414b4f, CLSE = 0x45534c43, WRTE = 0x45545257;
	private static final String PKG = "com.example.aut";

	/** Records the results the toolboxes hand back. */
	public static class ResultActivity extends Activity {
		/**
		 * Each entry is "requestCode:resultCode", for example "7:-1" for a successful request 7.
		 */
		final BlockingQueue<String> results = new LinkedBlockingQueue<String>();

		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			results.add(requestCode + ":" + resultCode);
		}

		String awaitResult() throws Exception {
			await(() -> !results.isEmpty());
			// poll() is safe here because await has already seen an entry.
			return results.poll();
		}
	}

	/** Plays the ADB daemon for one connection, checking each message as a daemon does. */
	private static class Daemon extends Thread {
		final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
		private final ServerSocket server;
		private final String[] output;

		/** @param output what the shell writes back, a message each; none: the handshake is refused */
		Daemon(String... output) throws IOException {
			this.output = output;
			// The socket is bound before start(), so the toolbox under test can connect as soon as
			// the constructor returns.
			server = new ServerSocket(ADBScript.getADBPort(), 1, InetAddress.getByName("127.0.0.1"));
			start();
		}

		@Override
		public void run() {
			// Both sockets are closed after this single connection, so each request needs a new
			// Daemon.
			try (ServerSocket s = server; Socket socket = s.accept()) {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				OutputStream out = socket.getOutputStream();
				// The first message is the client's CNXN, recorded in received by read().
				int[] msg = read(in);
				// With no output, the handshake is refused with CLSE and nothing else is
				// exchanged.
				if (output.length == 0) {
					write(out, CLSE, 0, 0, "");
					return;
				}
				write(out, CNXN, 0x01000000, 4096, "device::\0");
				// The next message is the client's OPEN; its arg0 is the client's stream id, which
				// every later reply addresses.
				msg = read(in);
				int clientId = msg[1];
				write(out, OKAY, 100, clientId, "");
				for (String text : output) {
					// Each output text is one WRTE, and the client must acknowledge it with OKAY
					// carrying its id and this side's id 100.
					write(out, WRTE, 100, clientId, text);
					msg = read(in);
					received.add((msg[0] == OKAY && msg[1] == clientId && msg[2] == 100) ? "OKAY" : "bad OKAY");
				}
			} catch (IOException e) {
				// I/O errors go to received as text, so a failing exchange shows up in the test's
				// assertions rather than being lost on this thread.
				received.add(e.toString());
			}
		}

		private static void write(OutputStream out, int command, int arg0, int arg1, String data) throws IOException {
			byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
			ByteBuffer buf = ByteBuffer.allocate(24 + bytes.length).order(ByteOrder.LITTLE_ENDIAN);
			// The header is six little-endian ints: command, arg0, arg1, data length, data sum and
			// the command's complement; an empty message therefore has length 0 and sum 0.
			buf.putInt(command).putInt(arg0).putInt(arg1).putInt(bytes.length).putInt(sum(bytes)).putInt(~command).put(bytes);
			out.write(buf.array());
			out.flush();
		}

		/** @return command, arg0, arg1; the command name and text go to received */
		private int[] read(DataInputStream in) throws IOException {
			byte[] header = new byte[24];
			in.readFully(header);
			ByteBuffer buf = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
			int[] msg = { buf.getInt(), buf.getInt(), buf.getInt() };
			byte[] data = new byte[buf.getInt()];
			int check = buf.getInt();
			// The sixth int must be the complement of the command, or the message is rejected
			// before its data is read.
			if (buf.getInt() != ~msg[0]) {
				throw new IOException("bad magic");
			}
			in.readFully(data);
			if (check != sum(data)) {
				throw new IOException("bad data check");
			}
			// OKAY messages are recorded by the output loop as "OKAY" or "bad OKAY"; every other
			// message goes to received as its four command bytes, a space and its data, such as
			// "CNXN host::\0".
			if (msg[0] != OKAY) {
				received.add(new String(header, 0, 4, StandardCharsets.US_ASCII) + " " + new String(data, StandardCharsets.UTF_8));
			}
			return msg;
		}

		private static int sum(byte[] data) {
			int sum = 0;
			for (byte b : data) {
				// Bytes are added as unsigned values, so "PK" sums to 80 + 75 = 155.
				sum += b & 0xff;
			}
			return sum;
		}
	}

	private static String poll(BlockingQueue<String> queue) throws InterruptedException {
		// The ten-second bound makes a missing message show up as a failed assertion with null
		// instead of a hung test.
		return queue.poll(10, TimeUnit.SECONDS);
	}

	private static File apk(Activity activity) throws IOException {
		File apk = new File(activity.getFilesDir(), "aut.apk");
		try (FileOutputStream out = new FileOutputStream(apk)) {
			// Only the two bytes "PK" are written; the daemon never reads the file.
			out.write(new byte[] { 'P', 'K' });
		}
		return apk;
	}

	@Test
	public void installsAndUninstallsSilentlyThroughTheAdbDaemon() throws Exception {
		ResultActivity activity = Robolectric.buildActivity(ResultActivity.class).setup().get();
		String apk = apk(activity).getPath();
		// The shell first echoes the package path, then reports Success.
		Daemon daemon = new Daemon("\tpkg: " + apk + "\r\n", "Success\r\n");
		// The final true argument makes install wait for the daemon's answer before returning.
		assertTrue(APKToolBoxSilent.instance(activity).install(apk, PKG, 7, true));
		assertEquals("CNXN host::\0", poll(daemon.received));
		assertEquals("OPEN shell:pm install -r '" + apk + "'\0", poll(daemon.received));
		assertEquals("OKAY", poll(daemon.received));
		assertEquals("OKAY", poll(daemon.received));
		// The package is registered by hand, as the daemon's shell would, before the result is
		// awaited.
		install(PKG, PKG, null); // the daemon's package manager has installed it
		assertEquals("7:" + Activity.RESULT_OK, activity.awaitResult());

		daemon = new Daemon("Success\r\n");
		assertTrue(APKToolBoxSilent.instance(activity).uninstall(PKG, 8));
		assertEquals("CNXN host::\0", poll(daemon.received));
		assertEquals("OPEN shell:pm uninstall '" + PKG + "'\0", poll(daemon.received));
		assertEquals("OKAY", poll(daemon.received));
		shadowOf(activity.getPackageManager()).deletePackage(PKG);
		assertEquals("8:" + Activity.RESULT_OK, activity.awaitResult());
	}

	@Test
	public void silentInstallOrUninstallFailsWhenTheDaemonRefusesOrIsAbsentOrThePackageManagerFails() throws Exception {
		ResultActivity activity = Robolectric.buildActivity(ResultActivity.class).setup().get();
		String apk = apk(activity).getPath();
		// A Daemon with no output refuses the handshake, so install hands back RESULT_CANCELED for
		// request 9.
		Daemon daemon = new Daemon();
		APKToolBoxSilent.instance(activity).install(apk, PKG, 9, false);
		assertEquals("CNXN host::\0", poll(daemon.received));
		assertEquals("9:" + Activity.RESULT_CANCELED, activity.awaitResult());
		// Joining waits until the refused daemon has closed its server socket, so the next install
		// finds no daemon at all.
		daemon.join();
		APKToolBoxSilent.instance(activity).install(apk, PKG, 10, false);
		assertEquals("10:" + Activity.RESULT_CANCELED, activity.awaitResult());
		// A "Failure [...]" line from the package manager also ends in RESULT_CANCELED.
		daemon = new Daemon("\tpkg: " + apk + "\r\n", "Failure [INSTALL_FAILED_INVALID_APK]\r\n");
		APKToolBoxSilent.instance(activity).install(apk, PKG, 11, false);
		assertEquals("11:" + Activity.RESULT_CANCELED, activity.awaitResult());
		daemon.join();
		install(PKG, PKG, null);
		daemon = new Daemon("Failure [DELETE_FAILED_DEVICE_POLICY_MANAGER]\r\n");
		APKToolBoxSilent.instance(activity).uninstall(PKG, 12);
		assertEquals("12:" + Activity.RESULT_CANCELED, activity.awaitResult());
	}

	private static void answer(Socket workbench, String line) throws IOException {
		workbench.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void usbBridgeReverseProxiesTheWorkbenchAndInstallsOverTheStream() throws Exception {
		ResultActivity activity = Robolectric.buildActivity(ResultActivity.class).setup().get();
		String apk = apk(activity).getPath();
		try (Socket workbench = connectWorkbenchSide()) {
			BufferedReader requests = new BufferedReader(new InputStreamReader(workbench.getInputStream(), StandardCharsets.UTF_8));
			// While the command stream is connected, the reverse proxy URL keeps the scheme, port
			// and path but points at 127.0.0.1.
			assertEquals("https://127.0.0.1:7443/moeb", ADBSocketServer.instance().getLocalReverseProxyUrlIfConnected("https://wb.example:7443/moeb"));
			APKToolBox toolbox = APKToolBox.instance(activity);
			// APKToolBox.instance picks the USB toolbox while the command stream is connected.
			assertTrue(toolbox instanceof APKToolBoxUSB);
			toolbox.install(apk, PKG, 4, true);
			// Install requests go over the stream as one line: "install -r " and the APK path.
			assertEquals("install -r " + apk, requests.readLine());
			install(PKG, PKG, null); // the workbench side has installed it
			answer(workbench, "OK");
			assertEquals("4:" + Activity.RESULT_OK, activity.awaitResult());
		}
	}

	@Test
	public void usbBridgeFailsOnAFailAnswerOrAClosedStream() throws Exception {
		ResultActivity activity = Robolectric.buildActivity(ResultActivity.class).setup().get();
		String url = "http://wb.example:7080";
		try (Socket workbench = connectWorkbenchSide()) {
			BufferedReader requests = new BufferedReader(new InputStreamReader(workbench.getInputStream(), StandardCharsets.UTF_8));
			APKToolBoxUSB.instance(activity).uninstall(PKG, 5);
			assertEquals("uninstall " + PKG, requests.readLine());
			// A line starting with FAIL cancels the request.
			answer(workbench, "FAIL device busy");
			assertEquals("5:" + Activity.RESULT_CANCELED, activity.awaitResult());
			APKToolBoxUSB.instance(activity).uninstall(PKG, 6);
			// The second request is left unanswered; closing the socket when the block ends
			// cancels it.
			assertEquals("uninstall " + PKG, requests.readLine());
		}
		assertEquals("6:" + Activity.RESULT_CANCELED, activity.awaitResult());
		// After the close, the stream is reported disconnected, URLs pass through unchanged and
		// the classic toolbox is chosen again.
		await(() -> !ADBSocketServer.instance().isCommandStreamConnected());
		assertEquals(url, ADBSocketServer.instance().getLocalReverseProxyUrlIfConnected(url));
		assertTrue(APKToolBox.instance(activity) instanceof APKToolBoxClassic);
	}
}
