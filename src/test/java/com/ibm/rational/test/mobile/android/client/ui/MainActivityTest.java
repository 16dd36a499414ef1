/*
 * Drives MainActivity under Robolectric against the workbench server that AgentHelper starts once
 * for the class, covering launch extras, connect and disconnect, address entry by scan or
 * settings, network loss and failed logins. The tests share one process and its singletons and run
 * in name order, so test1 must stay first to see the process's first connection attempt. The
 * @After method leaves every test logged out for the next one. An action that should register the
 * device is preceded by registration(), and then awaitRegistered() waits on it. screen() flattens
 * the visible texts into one string that the assertions search.
 */
package com.ibm.rational.test.mobile.android.client.ui;

import static com.ibm.rational.test.mobile.android.client.ui.AgentHelper.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.client.android.CaptureActivity;
import com.ibm.rational.test.lt.core.moeb.model.transfer.devices.DeviceAbstract.State;
import com.ibm.rational.test.lt.services.client.moeb.remotemodel.RemoteModelAccessor;
import com.ibm.rational.test.mobile.android.client.ui.internal.ModelPersistance;
import com.ibm.rational.test.mobile.android.client.ui.internal.log.LogFactory;
import com.ibm.rational.test.mobile.android.client.ui.internal.statusbar.StatusBar;

import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * MainActivity launched by the host against the workbench stand-in.
 * The app's singletons live across the tests (one process): they run in name order, the first
 * being the process's first launch.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The default preferences the agent writes its settings to; assertions read keys such as
	 * key_address and key_sdcard from here.
	 */
	private final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(app);

	@BeforeClass
	public static void start() throws Exception {
		startWorkbench();
	}

	@AfterClass
	public static void stop() {
		stopWorkbench();
	}

	/** The user disconnects: the workbench sees the device Disconnected */
	@After
	public void disconnect() throws Exception {
		// changeConnectionStatus toggles the connection, so it is called only while logged in;
		// called while logged out it would start a connection instead.
		if (loggedIn()) ((StatusBarActivity) StatusBarActivity.getContext()).getStatusBar().changeConnectionStatus();
		// Waiting for the logout to finish keeps the next test from starting in a half-connected
		// state.
		await(() -> !loggedIn());
	}

	@Test
	public void test1_launchExtrasStoredThenFirstConnection() throws Exception {
		// External storage is mounted before the launch that passes use_sd_card, and key_sdcard is
		// then expected to be stored as true.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Every extra is stored before any connection: passive_mode makes MainActivity start
		// PassiveModeActivity first, and reset_and_uninstall starts a second activity whose data
		// is this package's URI.
		MainActivity main = launch(new Intent().putExtra("workbench_url", server.getUrl()).putExtra("wait_for_adb_bridge", true)
			.putExtra("passive_mode", true).putExtra("reset_and_uninstall", true).putExtra("use_sd_card", true)
			.putExtra("playback_instrumented", true).putExtra("debug_settings", true));
		assertEquals(server.getUrl(), pref.getString("key_address", ""));
		assertTrue(pref.getBoolean("key_playback_instrumented", false) && pref.getBoolean("key_sdcard", false));
		assertTrue(ModelPersistance.isDisplayingDebugSettings());
		started(main, PassiveModeActivity.class);
		assertEquals("package:" + app.getPackageName(), String.valueOf(shadowOf(main).getNextStartedActivity().getData())); // the reset
		// Because of wait_for_adb_bridge, no shared remote model exists yet while the wait lasts.
		assertNull("waits for the USB bridge", StatusBar.getSharedRemoteModel());
		// the bridge does not come: the wait ends and the first connection is made
		CountDownLatch registered = registration();
		// The waiting thread is found by its name, which must match the agent's thread name
		// exactly; interrupting it ends the wait the way a missing bridge would.
		for (Thread t : Thread.getAllStackTraces().keySet()) if ("wait for adb bridge".equals(t.getName())) t.interrupt();
		awaitRegistered(registered);
		assertTrue(screen(main).contains("Connected to " + server.getUrl()));
	}

	@Test
	public void test2_invalidAddressOpensSettingsOrScanner() throws Exception {
		// With no address and no camera feature the launch opens SettingsActivity; after
		// rearCamera() the same restart opens the QR scanner instead.
		started(restart(), SettingsActivity.class);
		rearCamera();
		started(restart(), CaptureActivity.class);
	}

	@Test
	public void test3_connectRegistersAndDisconnectPingsDisconnected() throws Exception {
		// The first connection attempt was used up in test1, so this launch stays disconnected
		// until Connect is clicked.
		MainActivity main = launch(new Intent().putExtra("workbench_url", server.getUrl()));
		assertTrue(screen(main).contains("(disabled) Web applications"));
		CountDownLatch registered = registration();
		click(main, "Connect");
		awaitRegistered(registered);
		String screen = screen(main);
		assertTrue(screen, screen.contains("Connected to " + server.getUrl()) && screen.contains("\nDisconnect\n"));
		// Once connected, the web applications and passive mode rows are enabled and lose the
		// "(disabled) " prefix.
		assertFalse(screen, screen.contains("(disabled) Web applications") || screen.contains("(disabled) Passive mode"));
		click(main, "Disconnect");
		await(() -> !loggedIn() && screen(main).contains("Not connected\n"));
		// state() is the device state as the workbench records it, so this checks that the
		// disconnection was reported to the server.
		assertEquals(State.Disconnected, state());
		assertTrue(screen(main).contains("(disabled) Web applications"));
	}

	@Test
	public void test4_scannedOrSetAddressStoredAndReconnects() throws Exception {
		rearCamera();
		MainActivity main = launch(new Intent());
		// With a camera present, clicking Workbench starts the scanner, and the intent returned
		// here is used to send its result back.
		Intent scan = started(click(main, "Workbench"), CaptureActivity.class);
		CountDownLatch registered = registration();
		// The scanned text is the server URL plus "/moeb/qr", yet the stored address is the bare
		// server URL, so the agent strips that suffix before saving.
		shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", server.getUrl() + "/moeb/qr"));
		awaitRegistered(registered);
		assertEquals(server.getUrl(), pref.getString("key_address", ""));
		// The @After method is called mid-test to log out, so that the settings path starts from a
		// disconnected agent.
		disconnect();
		// Without a camera feature, clicking Workbench falls back to SettingsActivity.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
		Intent settings = started(click(main, "Workbench"), SettingsActivity.class);
		registered = registration();
		// A settings result with credential_changed set to true is enough to trigger a new
		// registration.
		shadowOf(main).receiveResult(settings, Activity.RESULT_OK, new Intent().putExtra("credential_changed", true));
		awaitRegistered(registered);
	}

	@Test
	public void test5_networkOfflineLogsOutOnlineLogsIn() throws Exception {
		MainActivity main = launch(new Intent().putExtra("workbench_url", server.getUrl()));
		CountDownLatch registered = registration();
		click(main, "Connect");
		awaitRegistered(registered);
		// Reporting a disconnected Wi-Fi network through the broadcast logs the agent out, and
		// reporting it connected again logs it back in without a click.
		network(false);
		await(() -> !loggedIn() && screen(main).contains("Not connected\n"));
		registered = registration();
		network(true);
		awaitRegistered(registered);
		await(() -> screen(main).contains("Connected to " + server.getUrl()));
	}

	@Test
	public void test6_noAddressWrongPasswordAndVersionMismatch() throws Exception {
		MainActivity main = launch(new Intent());
		// The log is cleared so that the ANDR0090E check below can only match this test's failed
		// login.
		LogFactory.instance(app).clearEntries();
		// With no stored address, Connect opens SettingsActivity rather than trying to connect.
		started(click(main, "Connect"), SettingsActivity.class);
		// commit() writes synchronously, so the next click already reads the wrong password.
		pref.edit().putString("key_address", server.getUrl()).putString("key_password", "wrong").commit();
		click(main, "Connect");
		await(() -> screen(main).contains("Not connected\n"));
		assertTrue(LogFactory.instance(app).getEntries().stream().anyMatch(e -> e.message.contains("ANDR0090E")));
		assertTrue(screen(main).contains("\nConnect\n"));
		// With the right password but the server reporting services version 15, the login ends by
		// starting UpdateActivity.
		server.setServicesVersion(15); // the last test: no need to set it back
		pref.edit().putString("key_password", "pw").commit();
		click(main, "Connect");
		// UpdateActivity is started asynchronously, so the test waits for any started activity
		// before checking which one it is.
		await(() -> shadowOf(main).peekNextStartedActivity() != null);
		started(main, UpdateActivity.class);
	}

	/** A new process without an address: the first connection is tried again. */
	private MainActivity restart() throws Exception {
		// The static connectionTryed field is reset through reflection, with a null target because
		// it is static, so that the next launch tries its first connection again.
		java.lang.reflect.Field tried = MainActivity.class.getDeclaredField("connectionTryed");
		tried.setAccessible(true);
		tried.setBoolean(null, false);
		pref.edit().remove("key_address").commit();
		return launch(new Intent());
	}

	/** A device with a rear camera, no emulator (Robolectric's product is no simulator either) */
	private void rearCamera() {
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		ShadowSystemProperties.override("ro.serialno", "0123456789");
	}

	/** @return the next activity started, checked to be the expected one */
	private static Intent started(Activity activity, Class<?> expected) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// When no activity was started, null is compared with the expected name, so the assertion
		// fails with a message instead of a NullPointerException.
		assertEquals(expected.getName(), intent == null ? null : intent.getComponent().getClassName());
		return intent;
	}

	/** @return the texts shown, one a line, "(disabled) " before those of disabled views */
	private static String screen(Activity activity) {
		// The leading newline makes every text a whole line framed by '\n', so "\nConnect\n"
		// matches only the Connect row and not "Connected to …" or "Disconnect".
		StringBuilder sb = new StringBuilder("\n");
		for (View v : views(activity))
			if (v instanceof TextView) sb.append(v.isEnabled() ? "" : "(disabled) ").append(((TextView) v).getText()).append('\n');
		return sb.toString();
	}

	/** @return a latch that the device's next registration opens once the agent has handled the answer */
	private static CountDownLatch registration() {
		CountDownLatch registered = new CountDownLatch(1);
		// The one-shot observer fires once, on the next registration answer only, so each expected
		// registration needs a fresh latch.
		RemoteModelAccessor.getDeviceRegisterObservable().addOneShotObserver((observable, answer, keys) -> registered.countDown());
		return registered;
	}

	/** Awaits the registration (a disconnection before the agent has handled it races with its ping) */
	private static void awaitRegistered(CountDownLatch registration) throws Exception {
		// Both conditions are required, because the latch alone opens before the workbench has
		// marked the device Connected.
		await(() -> registration.getCount() == 0 && state() == State.Connected);
	}

	private boolean loggedIn() {
		RemoteModelAccessor model = StatusBar.getSharedRemoteModel();
		// The shared model is null until a first connection has been made, which counts as not
		// logged in.
		return model != null && model.isLoggedIn();
	}

	private void network(boolean online) {
		// The active network is replaced by a Wi-Fi network info whose state and connected flag
		// follow online.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
			online ? DetailedState.CONNECTED : DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, online));
		// The broadcast makes the agent notice the change; setting the network info alone would
		// not trigger any receiver.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}
}
