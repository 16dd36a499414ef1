/*
 * A single listener thread binds the loopback port, retrying until it succeeds, then accepts
 * connections one after another. Each accepted socket gets its own answer queue and reader thread.
 * The newest socket and its queue are published together under the instance lock, closing and
 * replacing the previous ones. A request writes one line to the current socket and blocks on that
 * socket's queue for one line back; requestLock serializes requests so each answer pairs with its
 * own request.
 */
package com.ibm.rational.test.mobile.android.client.ui.internal.adb;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The USB bridge. It listens on a loopback port of the device; the workbench side connects to it
 * (through adb forward) and that connection is the command stream. While it is connected, the
 * workbench is reached on the loopback address of the device (adb reverse) and applications are
 * installed and uninstalled by the workbench side.
 * <p>
 * The stream carries UTF-8 lines, each request answered by one line, "OK" or "FAIL &lt;message&gt;":
 * <ul>
 * <li>"install &lt;APK path&gt;", "install -r &lt;APK path&gt;" to reinstall: installs an APK
 * file of the device</li>
 * <li>"uninstall &lt;package name&gt;"</li>
 * </ul>
 */
public class ADBSocketServer {
	/**
	 * the loopback port of the device that the workbench side connects to
	 */
	public static final int PORT = 6101;
	private static final String CLOSED_ANSWER = "FAIL command stream closed";

	private static ADBSocketServer __instance;

	private Socket stream;
	private BlockingQueue<String> answers;
	/**
	 * Held for a whole request/answer exchange. It is separate from the instance lock so the
	 * listener and readers can update the stream while a request waits.
	 */
	private final Object requestLock = new Object();

	/**
	 * The first call starts listening.
	 */
	public static synchronized ADBSocketServer instance() {
		if (__instance == null) {
			__instance = new ADBSocketServer();
			Thread thread = new Thread(new Runnable() {

				@Override
				public void run() {
					__instance.listen();
				}
			}, "ADBSocketServer");
			// As a daemon, the listener does not keep the process alive.
			thread.setDaemon(true);
			thread.start();
		}
		return __instance;
	}

	private void listen() {
		ServerSocket server = null;
		// The port may still be held by a previous process: binding is tried again.
		while (server == null) {
			try {
				server = new ServerSocket(PORT, 1, InetAddress.getByName("127.0.0.1"));
			} catch (IOException e) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ie) {
					// An interrupt while waiting to bind ends listening for good, and no socket is
					// ever accepted.
					return;
				}
			}
		}
		while (true) {
			try {
				final Socket socket = server.accept();
				final BlockingQueue<String> queue = new LinkedBlockingQueue<String>();
				// A new connection of the workbench side replaces the previous one.
				synchronized (this) {
					if (stream != null) {
						// Closing the old socket ends its reader, which then queues the failure
						// answer for any request waiting on the old queue.
						stream.close();
					}
					stream = socket;
					answers = queue;
				}
				new Thread(new Runnable() {

					@Override
					public void run() {
						readAnswers(socket, queue);
					}
				}).start();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Queues the lines of the stream until it ends, then forgets the stream.
	 */
	private void readAnswers(Socket socket, BlockingQueue<String> queue) {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				queue.add(line);
			}
		} catch (IOException e) {
		}
		synchronized (this) {
			// A newer connection may already have replaced this one, so the current stream is
			// cleared only if it is still this socket.
			if (stream == socket) {
				stream = null;
			}
		}
		try {
			socket.close();
		} catch (IOException e) {
		}
		// A request still waiting fails.
		queue.add(CLOSED_ANSWER);
	}

	public synchronized boolean isCommandStreamConnected() {
		return stream != null;
	}

	/**
	 * @param url
	 *            the workbench URL
	 * @return the URL with its host replaced by 127.0.0.1 while the command stream is connected,
	 *         the URL itself otherwise
	 */
	public String getLocalReverseProxyUrlIfConnected(String url) {
		if (!isCommandStreamConnected()) {
			return url;
		}
		try {
			URI uri = new URI(url);
			// Opaque or relative URLs, such as one without "//", have no host and are returned
			// unchanged.
			if (uri.getHost() == null) {
				return url;
			}
			return new URI(uri.getScheme(), uri.getUserInfo(), "127.0.0.1", uri.getPort(), uri.getPath(), uri.getQuery(), uri.getFragment()).toString();
		} catch (URISyntaxException e) {
			return url;
		}
	}

	/**
	 * Asks the workbench side to install an APK file of the device; returns when it is done.
	 * 
	 * @return true when the workbench side answers OK
	 */
	public boolean install(String apkName, boolean shouldReplace) {
		return request("install " + (shouldReplace ? "-r " : "") + apkName);
	}

	/**
	 * Asks the workbench side to uninstall a package; returns when it is done.
	 * 
	 * @return true when the workbench side answers OK
	 */
	public boolean uninstall(String pkgName) {
		return request("uninstall " + pkgName);
	}

	/**
	 * Sends one request line and waits for its answer.
	 */
	private boolean request(String line) {
		synchronized (requestLock) {
			Socket socket;
			BlockingQueue<String> queue;
			// The current socket and its queue are read together, so the answer comes from the
			// queue of the socket written to.
			synchronized (this) {
				socket = stream;
				queue = answers;
			}
			if (socket == null) {
				return false;
			}
			String answer;
			try {
				OutputStream out = socket.getOutputStream();
				out.write((line + "\n").getBytes("UTF-8"));
				out.flush();
				// Blocks with no timeout until the reader queues a line, which is either the
				// answer or the closed-stream failure.
				answer = queue.take();
			} catch (IOException e) {
				answer = CLOSED_ANSWER;
			} catch (InterruptedException e) {
				answer = CLOSED_ANSWER;
			}
			// Any answer other than exactly "OK", including "FAIL ..." and a closed stream, is
			// printed and counts as failure.
			if (!"OK".equals(answer)) {
				System.out.println("USB bridge: " + line + " => " + answer);
			}
			return "OK".equals(answer);
		}
	}
}
