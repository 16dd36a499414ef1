/*
 * Exercises passive mode and the options menus of the main, help and application list screens, and
 * the reset action, from a MainActivity that connectedMain() connects to the workbench server
 * started once for the class. Passive mode is followed from entry, through a playback scheduled on
 * the server, which the agent downloads, installs and launches, to leaving it, by watching the
 * device state the workbench records. The menu tests rebuild a menu on each call, so they see
 * which items exist under the current connection and workbench flags. The reset test prepares
 * installed, uninstalled and cached packages before confirming the dialog.
 */
package com.ibm.rational.test.mobile.android.client.ui;

import static com.ibm.rational.test.mobile.android.client.ui.AgentHelper.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;

import com.ibm.rational.test.lt.core.moeb.model.transfer.devices.DeviceAbstract;
import com.ibm.rational.test.lt.services.client.moeb.remotemodel.RemoteModelAccessor;
import com.ibm.rational.test.mobile.android.client.ui.internal.Constants;
import com.ibm.rational.test.mobile.android.client.ui.internal.DeviceTools;
import com.ibm.rational.test.mobile.android.client.ui.internal.FilePersistance;
import com.ibm.rational.test.mobile.android.client.ui.internal.OSUtils;
import com.ibm.rational.test.mobile.android.client.ui.internal.PropertyStorage;
import com.ibm.rational.test.mobile.android.client.ui.internal.debug.DebugActivity;
import com.ibm.rational.test.mobile.android.client.ui.internal.statusbar.StatusBar;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Passive mode and the options menu from a main screen connected to the workbench
 * stand-in; one stand-in for the class, as the agent keeps one connection per process.
 */
@RunWith(RobolectricTestRunner.class)
public class PassiveAndMenuTest {
	@BeforeClass
	public static void start() throws Exception {
		startWorkbench();
	}

	@AfterClass
	public static void stop() {
		stopWorkbench();
	}

	/** @return the main screen, launched with the stand-in's address, connected and registered */
	private static MainActivity connectedMain() throws Exception {
		addInstaller();
		final MainActivity main = launch(new Intent().putExtra("workbench_url", server.getUrl()));
		// the agent connects at its first launch only
		if (main.getStatusBar().getConnectionStatus() == StatusBar.DISCONNECTED) main.getStatusBar().changeConnectionStatus();
		// The disconnect row's text is its label and hint joined by a space, as find() must match
		// it.
		final String disconnectRow = main.getString(R.string.label_main_disconnect) + " " + main.getString(R.string.label_main_disconnect_hint);
		// Both the disconnect row and the registration answer are awaited, so callers start fully
		// registered.
		await(() -> find(main, disconnectRow) != null && RemoteModelAccessor.getDeviceRegisterObservable().getData() != null);
		return main;
	}

	private static Menu menu(Activity activity) {
		// A new menu is filled on every call, so it reflects the activity's current connection
		// state and flags.
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		return menu;
	}

	/** Selects the item of the options menu; @return the activity it started, null when none */
	private static Intent select(Activity activity, int itemId) {
		MenuItem item = menu(activity).findItem(itemId);
		assertNotNull(item);
		// onOptionsItemSelected must report the item as handled.
		assertTrue(activity.onOptionsItemSelected(item));
		// Running the main looper's pending tasks lets any activity start posted by the handler be
		// recorded before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void passiveModePlaysWhatTheWorkbenchSchedulesUntilLeft() throws Exception {
		MainActivity main = connectedMain();
		String appUid = upload("aut");
		// a recording made on the device became a test of the application
		String testUid = recording(appUid, "rec");

		click(main, main.getString(R.string.label_main_switch_passive));
		ActivityController<PassiveModeActivity> controller = open(PassiveModeActivity.class);
		final PassiveModeActivity passive = controller.get();
		// Passive mode is ready only when the workbench sees the device Ready and the uploaded
		// application is in the passive screen's model.
		await(() -> state() == DeviceAbstract.State.Ready && passive.getModelPersistance().getModelIndex(appUid) != -1);

		String playbackUid;
		// The server's schedule endpoint queues a playback of the test on this device and answers
		// with the playback uid.
		try (InputStream in = new URL(server.getUrl() + "/standin/schedule?deviceUid=" + DeviceTools.getDeviceId(main) + "&testUid=" + testUid).openStream()) {
			playbackUid = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		// Advancing the main looper by POLL_DELAY fires the passive screen's next poll, which
		// picks up the scheduled playback.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PassiveModeActivity.POLL_DELAY));
		// the playback-ready application, then its test package, are downloaded and installed
		installer(passive, "playback.apk", "aut", true);
		installer(passive, "testPkg.apk", "aut.test", true);
		Intent run = launched("aut");
		// The launched application's intent carries the scheduled test uid and the playback uid
		// the server returned.
		assertEquals(testUid, run.getStringExtra("test-uid"));
		assertEquals(playbackUid, run.getStringExtra("playback-uid"));
		await(() -> state() == DeviceAbstract.State.Running);

		// back from the application: Ready again, then left
		controller.pause().stop().restart().resume();
		await(() -> state() == DeviceAbstract.State.Ready);
		click(passive, passive.getString(R.string.label_passive_leave));
		assertTrue(passive.isFinishing());
		// The finishing passive screen's result is delivered to main by hand; a cancelled result
		// turns passive mode off and reports Connected.
		shadowOf(main).receiveResult(passive.getIntent(), Activity.RESULT_CANCELED, null);
		assertFalse(main.getModelPersistance().isPassiveMode());
		await(() -> state() == DeviceAbstract.State.Connected);
	}

	@Test
	public void optionsMenuOpensSettingsLogVideosHelpAndDebugWithItsFlag() throws Exception {
		final MainActivity main = connectedMain();
		// The flag map is filled at login, so it is awaited before the menu's flag-dependent items
		// are checked.
		await(() -> PropertyStorage.getRmotFlagMap() != null);
		// Without the RMOT_INSTR_DEBUGMENU flag the debug item is absent, and the main menu has no
		// refresh item either.
		assertNull(menu(main).findItem(R.id.menu_debug));
		assertNull(menu(main).findItem(R.id.menu_refresh));
		assertEquals(SettingsActivity.class.getName(), select(main, R.id.menu_settings).getComponent().getClassName());
		assertEquals(LogActivity.class.getName(), select(main, R.id.menu_log).getComponent().getClassName());
		Intent videos = select(main, R.id.menu_videos);
		assertEquals(Intent.ACTION_VIEW, videos.getAction());
		assertEquals("http", videos.getData().getScheme());

		// The help screen is built from the intent the help item started and loads a page under
		// the server's /moeb/help path.
		final HelpActivity help = Robolectric.buildActivity(HelpActivity.class, select(main, R.id.menu_help)).setup().get();
		await(() -> find(help, server.getUrl() + "/moeb/help/Android/MainActivity.html") != null);
		// The help screen's own menu leaves out help and reset.
		assertNull(menu(help).findItem(R.id.menu_help));
		assertNull(menu(help).findItem(R.id.menu_reset));

		// a flag set at the workbench is read at the next login
		System.setProperty("RMOT_INSTR_DEBUGMENU", "on");
		// The property is cleared in finally, so later tests never see the flag even if the
		// reconnect fails; disconnecting and reconnecting is needed because flags are read only at
		// login.
		try {
			main.getStatusBar().changeConnectionStatus();
			await(() -> main.getStatusBar().getConnectionStatus() == StatusBar.DISCONNECTED);
			main.getStatusBar().changeConnectionStatus();
			await(() -> PropertyStorage.getRmotFlagMap().containsKey("RMOT_INSTR_DEBUGMENU"));
		} finally {
			System.clearProperty("RMOT_INSTR_DEBUGMENU");
		}
		assertEquals(DebugActivity.class.getName(), select(main, R.id.menu_debug).getComponent().getClassName());
	}

	@Test
	public void menuRefreshRenewsTheScreenOnlyWhileConnected() throws Exception {
		final MainActivity main = connectedMain();
		// The current application list data is captured so the wait below can tell that the list
		// screen fetched fresh data on creation.
		final Object listed = RemoteModelAccessor.getApplicationsDetailsObservable().getData();
		final ApplicationListActivity list = Robolectric.buildActivity(ApplicationListActivity.class).setup().get();
		await(() -> RemoteModelAccessor.getApplicationsDetailsObservable().getData() != listed);
		upload("fresh");
		// An upload made after the fetch is not shown until refreshed.
		assertNull(find(list, "fresh"));
		// Refresh starts no activity, so select() returns null, and the list then shows the new
		// application.
		assertNull(select(list, R.id.menu_refresh));
		await(() -> find(list, "fresh") != null);

		main.getStatusBar().changeConnectionStatus();
		await(() -> main.getStatusBar().getConnectionStatus() == StatusBar.DISCONNECTED);
		// Once disconnected, the list's menu has no refresh item.
		assertNull(menu(list).findItem(R.id.menu_refresh));
	}

	@Test
	public void menuResetListsWhatItUninstallsAndReinstallsThenClearsTheCache() throws Exception {
		MainActivity main = connectedMain();
		// an application the agent installed in its recording-ready form
		install("com.example.rec", "Recorder", null);
		// Storing the local RECORD status marks the package as installed by the agent in its
		// recording-ready form, which reset must uninstall.
		OSUtils.storeLocalStatus(main, "com.example.rec", Constants.LocalStatus.RECORD);
		// an application whose original APK was kept at its upload, uninstalled since
		PackageInfo shop = install("com.example.shop", "Shop", file("shop.apk", "PK shop").getPath());
		// The original APK is saved before the package is deleted, so reset finds it missing and
		// lists it for reinstall under its label and version.
		FilePersistance.instance(main).saveOriginalApk(new OSUtils.InstalledApps(shop));
		shadowOf(main.getPackageManager()).deletePackage("com.example.shop");
		final File cached = new File(FilePersistance.instance(main).getCacheDir(), "cached.apk");
		Files.write(cached.toPath(), new byte[] { 'P', 'K' });

		// Reset starts no activity; it shows a confirmation dialog listing the uninstalls and
		// reinstalls.
		assertNull(select(main, R.id.menu_reset));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		String message = shadowOf(dialog).getMessage().toString();
		assertTrue(message, message.contains(main.getString(R.string.label_reset_detail_uninstall_1) + "\n\tRecorder\n"));
		assertTrue(message, message.contains(main.getString(R.string.label_reset_detail_install_1) + "\n\tShop 2.1\n"));
		// Confirming uninstalls the recording-ready package, reinstalls the kept APK, then clears
		// the cache directory.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		installer(main, null, "com.example.rec", true);
		installer(main, "com.example.shop.apk", "com.example.shop", true);
		await(() -> !cached.exists());
	}
}
