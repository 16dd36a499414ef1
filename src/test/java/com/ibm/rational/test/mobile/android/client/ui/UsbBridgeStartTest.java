package com.ibm.rational.test.mobile.android.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.ibm.rational.test.mobile.android.client.ui.internal.adb.ADBSocketServer;
import com.ibm.rational.test.mobile.android.client.ui.internal.statusbar.StatusBar;

import java.io.IOException;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import workbench.WorkbenchServer;

/**
 * Job 11, start part: launched with wait_for_adb_bridge, the agent connects only once the
 * workbench side (a socket) has connected the command stream, and then through adb reverse.
 */
@RunWith(RobolectricTestRunner.class)
public class UsbBridgeStartTest {
	/** Runs the main looper until the agent is connected (10 s at most) */
	private static void idle(MainActivity main) throws InterruptedException {
		for (int i = 0; i < 200 && main.getStatusBar().getConnectionStatus() != StatusBar.CONNECTED; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void firstConnectionWaitsForTheCommandStreamThenGoesThroughTheReverseProxy() throws Exception {
		WorkbenchServer server = WorkbenchServer.start(0, "user", "pw");
		try {
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("key_login", "user").putString("key_password", "pw").commit();
			// the stand-in listens on 127.0.0.1 only: the device reaches it only through adb reverse
			String url = server.getUrl().replace("127.0.0.1", "[::1]");
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
				.putExtra("workbench_url", url).putExtra("wait_for_adb_bridge", true);
			MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
			assertNull("waits for the command stream", StatusBar.getSharedRemoteModel());

			Socket workbench = null;
			for (int i = 0; i < 200 && workbench == null; i++) {
				try {
					workbench = new Socket("127.0.0.1", ADBSocketServer.PORT);
				} catch (IOException e) {
					Thread.sleep(50);
				}
			}
			try (Socket stream = workbench) {
				idle(main);
				assertEquals(StatusBar.CONNECTED, main.getStatusBar().getConnectionStatus());
			}
		} finally {
			server.stop();
		}
	}
}
