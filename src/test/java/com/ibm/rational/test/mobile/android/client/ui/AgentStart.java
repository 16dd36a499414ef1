/*
 * Starts the agent by hand: a WorkbenchServer on the port, user and password taken from system
 * properties (port 0, "user" and "password" when unset), an installer registered, the login
 * stored, and MainActivity launched with the server's URL. It then pumps the main looper until the
 * device registers or 20 s pass, prints the visible text of the main screen and stops the server.
 */
package com.ibm.rational.test.mobile.android.client.ui;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ibm.rational.test.lt.services.client.moeb.remotemodel.RemoteModelAccessor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import workbench.WorkbenchServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The agent's start for a try (README): the workbench stand-in on a loopback port, then
 * MainActivity launched by the host (Robolectric) with workbench_url and a login pointing at it.
 * Prints what the main screen shows once the device has connected and registered. Not part of
 * the test run: start it with -Dtest=AgentStart.
 */
@RunWith(RobolectricTestRunner.class)
public class AgentStart {
	@Test
	public void start() throws Exception {
		String user = System.getProperty("workbench.user", "user");
		String password = System.getProperty("workbench.password", "password");
		// Integer.getInteger reads the system property workbench.port and falls back to 0 when it
		// is unset or not a number.
		WorkbenchServer server = WorkbenchServer.start(Integer.getInteger("workbench.port", 0), user, password);
		System.out.println("Workbench stand-in at " + server.getUrl());
		// the device's system installer, a host part: it answers the APK intent
		AgentHelper.addInstaller();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
			.putString("key_login", user).putString("key_password", password).commit();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
		intent.putExtra("workbench_url", server.getUrl());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		// Waits on the wall clock: each 100 ms sleep lets network threads work, then idle runs
		// what they posted to the main looper. There is no failure on timeout; the screen is
		// printed anyway.
		long end = System.currentTimeMillis() + 20000;
		while (RemoteModelAccessor.getDeviceRegisterObservable().getData() == null && System.currentTimeMillis() < end) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// One more pause and idle, so updates posted just after registration appear in the print.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("Main screen:");
		print(main.getWindow().getDecorView());
		server.stop();
	}

	private static void print(View view) {
		// A hidden view is skipped along with all its children.
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			// Disabled views are marked, so a greyed-out button reads differently from an enabled
			// one.
			System.out.println((view.isEnabled() ? "  " : "  (disabled) ") + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
		}
	}
}
