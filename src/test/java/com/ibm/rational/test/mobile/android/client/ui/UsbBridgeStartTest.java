package com.ibm.rational.test.mobile.android.client.ui;

import static com.ibm.rational.test.mobile.android.client.ui.AgentHelper.*;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.ibm.rational.test.mobile.android.client.ui.internal.statusbar.StatusBar;

import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 11, start part: launched with wait_for_adb_bridge, the agent connects only once the
 * workbench side (a socket) has connected the command stream, and then through adb reverse.
 */
@RunWith(RobolectricTestRunner.class)
public class UsbBridgeStartTest {
	@Test
	public void firstConnectionWaitsForTheCommandStreamThenGoesThroughTheReverseProxy() throws Exception {
		startWorkbench();
		try {
			// the stand-in listens on 127.0.0.1 only: the device reaches it only through adb reverse
			String url = server.getUrl().replace("127.0.0.1", "[::1]");
			MainActivity main = launch(new Intent().putExtra("workbench_url", url).putExtra("wait_for_adb_bridge", true));
			assertNull("waits for the command stream", StatusBar.getSharedRemoteModel());
			try (Socket stream = connectWorkbenchSide()) {
				await(() -> main.getStatusBar().getConnectionStatus() == StatusBar.CONNECTED);
			}
		} finally {
			stopWorkbench();
		}
	}
}
