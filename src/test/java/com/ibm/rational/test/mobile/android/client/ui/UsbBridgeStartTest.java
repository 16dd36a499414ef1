/*
 * Checks that with wait_for_adb_bridge the agent delays its connection until a workbench-side
 * socket has connected the command stream, then reaches the server through the reverse proxy. The
 * first test uses the process's first launch; the second relaunches the running agent through
 * onNewIntent and checks that it waits again and that Connect and Disconnect still work over the
 * bridge. Tests run in name order because the second relies on the first's connection.
 */
package com.ibm.rational.test.mobile.android.client.ui;

import static com.ibm.rational.test.mobile.android.client.ui.AgentHelper.*;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.ibm.rational.test.mobile.android.client.ui.internal.statusbar.StatusBar;

import java.net.Socket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

/**
 * Launched with wait_for_adb_bridge, the agent connects only once the
 * workbench side (a socket) has connected the command stream, and then through adb reverse.
 * The app's singletons live across the tests (one process): they run in name order, the first
 * being the process's first launch.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UsbBridgeStartTest {
	/** The stand-in listens on 127.0.0.1 only: the device reaches it only through adb reverse */
	private static String url;

	@BeforeClass
	public static void start() throws Exception {
		startWorkbench();
		url = server.getUrl().replace("127.0.0.1", "[::1]");
	}

	@AfterClass
	public static void stop() {
		stopWorkbench();
	}

	@Test
	public void firstConnectionWaitsForTheCommandStreamThenGoesThroughTheReverseProxy() throws Exception {
		MainActivity main = launch(new Intent().putExtra("workbench_url", url).putExtra("wait_for_adb_bridge", true));
		// No shared model exists before the command stream connects.
		assertNull("waits for the command stream", StatusBar.getSharedRemoteModel());
		// Closing the socket when the block ends disconnects the command stream.
		try (Socket stream = connectWorkbenchSide()) {
			await(() -> main.getStatusBar().getConnectionStatus() == StatusBar.CONNECTED);
		}
	}

	@Test
	public void launchedAgainWhileRunningItWaitsOnceMoreThenConnectWorks() throws Exception {
		// the agent runs, connected by the first test; the workbench launches it again
		MainActivity main = launch(new Intent());
		// A new intent with wait_for_adb_bridge, delivered to the already running activity, makes
		// it wait for the bridge again.
		main.onNewIntent(new Intent().putExtra("workbench_url", url).putExtra("wait_for_adb_bridge", true));
		try (Socket stream = connectWorkbenchSide()) {
			// The wait flag clears once the stream is connected, and only then does the connection
			// follow.
			await(() -> !main.shouldWaitForAdbBridge());
			await(() -> main.getStatusBar().getConnectionStatus() == StatusBar.CONNECTED);
			click(main, "Disconnect");
			await(() -> main.getStatusBar().getConnectionStatus() == StatusBar.DISCONNECTED);
			click(main, "Connect");
			await(() -> main.getStatusBar().getConnectionStatus() == StatusBar.CONNECTED);
		}
	}
}
