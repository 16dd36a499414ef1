package com.ibm.rational.test.mobile.android.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ibm.rational.test.lt.core.moeb.model.transfer.devices.DeviceAbstract;
import com.ibm.rational.test.lt.core.moeb.services.FileUpload;
import com.ibm.rational.test.lt.services.client.moeb.MoebServiceConnection;
import com.ibm.rational.test.lt.services.client.moeb.buildchain.BuildChainClient;
import com.ibm.rational.test.lt.services.client.moeb.devices.DevicesClient;
import com.ibm.rational.test.lt.services.client.moeb.recordinglogs.RecordingLogsClient;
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
import java.nio.file.Files;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

import workbench.WorkbenchServer;

/**
 * Job 7 (passive mode) and job 8 (options menu) from a main screen connected to the workbench
 * stand-in; one stand-in for the class, as the agent keeps one connection per process.
 */
@RunWith(RobolectricTestRunner.class)
public class PassiveAndMenuTest {
	private static WorkbenchServer server;
	/** The workbench user's session */
	private static MoebServiceConnection user;

	@BeforeClass
	public static void start() throws Exception {
		server = WorkbenchServer.start(0, "user", "pw");
		user = new MoebServiceConnection(server.getUrl());
		user.login("user", "pw");
	}

	@AfterClass
	public static void stop() {
		user.dispose();
		server.stop();
	}

	/** Runs the main looper, its clock going on, until the condition holds (10 s at most) */
	private static void await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; !condition.call(); i++) {
			assertTrue(i < 200);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
	}

	/** @return the main screen, launched with the stand-in's address, connected and registered */
	private static MainActivity connectedMain() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// the device's system installer answers the APK intent
		ResolveInfo installer = new ResolveInfo();
		installer.activityInfo = new ActivityInfo();
		installer.activityInfo.packageName = installer.activityInfo.name = "com.android.packageinstaller";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW)
				.setDataAndType(Uri.parse("file:///application.apk"), "application/vnd.android.package-archive"), installer);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("key_login", "user").putString("key_password", "pw").commit();
		final MainActivity main = Robolectric.buildActivity(MainActivity.class,
				new Intent(app, MainActivity.class).putExtra("workbench_url", server.getUrl())).setup().get();
		// the agent connects at its first launch only
		if (main.getStatusBar().getConnectionStatus() == StatusBar.DISCONNECTED) main.getStatusBar().changeConnectionStatus();
		final String disconnectRow = main.getString(R.string.label_main_disconnect) + " " + main.getString(R.string.label_main_disconnect_hint);
		await(() -> find(main.getWindow().getDecorView(), disconnectRow) != null && RemoteModelAccessor.getDeviceRegisterObservable().getData() != null);
		return main;
	}

	private static File file(String name, String content) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
		Files.write(file.toPath(), content.getBytes("UTF-8"));
		return file;
	}

	/** The workbench user uploads an application; @return its uid */
	private static String upload(String name) throws Exception {
		FileUpload apk = new FileUpload();
		apk.file = file(name + ".apk", "PK " + name);
		apk.mimeType = "application/vnd.android.package-archive";
		return new BuildChainClient(user).uploadFile(apk, name).uid;
	}

	private static DeviceAbstract.State state(String deviceUid) throws Exception {
		return new DevicesClient(user).getDeviceAbstract(deviceUid).state;
	}

	/** Clicks the enabled button whose content description starts with the text */
	private static void click(Activity activity, String text) {
		View view = find(activity.getWindow().getDecorView(), text);
		assertNotNull(text, view);
		while (!view.hasOnClickListeners()) view = (View) view.getParent();
		assertTrue(text, view.isEnabled());
		view.performClick();
	}

	/** @return the innermost view whose text or content description starts with the text */
	private static View find(View view, String text) {
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) return found;
		}
		CharSequence shown = (view instanceof TextView) ? ((TextView) view).getText() : view.getContentDescription();
		return (shown != null && shown.toString().startsWith(text)) ? view : null;
	}

	private static Menu menu(Activity activity) {
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		return menu;
	}

	/** Selects the item of the options menu; @return the activity it started, null when none */
	private static Intent select(Activity activity, int itemId) {
		MenuItem item = menu(activity).findItem(itemId);
		assertNotNull(item);
		assertTrue(activity.onOptionsItemSelected(item));
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(activity).getNextStartedActivity();
	}

	/** The package is installed, with a launcher activity */
	private static PackageInfo installed(Activity activity, String pkgName, String label) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkgName;
		info.versionName = "2.1";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkgName;
		info.applicationInfo.nonLocalizedLabel = label;
		shadowOf(activity.getPackageManager()).installPackage(info);
		ComponentName launcher = new ComponentName(pkgName, pkgName + ".Main");
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(launcher);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(launcher, filter);
		return info;
	}

	/** The system installer, asked by the activity, installs the package */
	private static void install(Activity activity, Intent request, String pkgName) {
		assertEquals(Intent.ACTION_VIEW, request.getAction());
		installed(activity, pkgName, pkgName);
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
	}

	private static ShadowActivity.IntentForResult awaitStarted(final Activity activity) throws Exception {
		final ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
		await(() -> (started[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
		return started[0];
	}

	@Test
	public void passiveModePlaysWhatTheWorkbenchSchedulesUntilLeft() throws Exception {
		MainActivity main = connectedMain();
		String deviceUid = DeviceTools.getDeviceId(main);
		String appUid = upload("aut");
		// a recording made on the device became a test of the application
		String testUid = UUID.randomUUID().toString();
		FileUpload recording = new FileUpload();
		recording.file = file("rec.zip", "recording");
		recording.mimeType = "application/zip";
		new RecordingLogsClient(user).uploadLog(recording, appUid, deviceUid, testUid);

		click(main, main.getString(R.string.label_main_switch_passive));
		ShadowActivity.IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(PassiveModeActivity.class.getName(), open.intent.getComponent().getClassName());
		ActivityController<PassiveModeActivity> controller = Robolectric.buildActivity(PassiveModeActivity.class, open.intent).setup();
		final PassiveModeActivity passive = controller.get();
		await(() -> state(deviceUid) == DeviceAbstract.State.Ready && passive.getModelPersistance().getModelIndex(appUid) != -1);

		String playbackUid;
		try (InputStream in = new URL(server.getUrl() + "/standin/schedule?deviceUid=" + deviceUid + "&testUid=" + testUid).openStream()) {
			playbackUid = new String(in.readAllBytes(), "UTF-8");
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PassiveModeActivity.POLL_DELAY));
		// the playback-ready application, then its test package, are downloaded and installed
		install(passive, awaitStarted(passive).intent, "aut");
		install(passive, awaitStarted(passive).intent, "aut.test");
		Intent run = awaitStarted(passive).intent;
		assertEquals(new ComponentName("aut", "aut.Main"), run.getComponent());
		assertEquals(testUid, run.getStringExtra("test-uid"));
		assertEquals(playbackUid, run.getStringExtra("playback-uid"));
		await(() -> state(deviceUid) == DeviceAbstract.State.Running);

		// back from the application: Ready again, then left
		controller.pause().stop().restart().resume();
		await(() -> state(deviceUid) == DeviceAbstract.State.Ready);
		click(passive, passive.getString(R.string.label_passive_leave));
		assertTrue(passive.isFinishing());
		shadowOf(main).receiveResult(open.intent, Activity.RESULT_CANCELED, null);
		assertFalse(main.getModelPersistance().isPassiveMode());
		await(() -> state(deviceUid) == DeviceAbstract.State.Connected);
	}

	@Test
	public void optionsMenuOpensSettingsLogVideosHelpAndDebugWithItsFlag() throws Exception {
		final MainActivity main = connectedMain();
		await(() -> PropertyStorage.getRmotFlagMap() != null);
		assertNull(menu(main).findItem(R.id.menu_debug));
		assertNull(menu(main).findItem(R.id.menu_refresh));
		assertEquals(SettingsActivity.class.getName(), select(main, R.id.menu_settings).getComponent().getClassName());
		assertEquals(LogActivity.class.getName(), select(main, R.id.menu_log).getComponent().getClassName());
		Intent videos = select(main, R.id.menu_videos);
		assertEquals(Intent.ACTION_VIEW, videos.getAction());
		assertEquals("http", videos.getData().getScheme());

		final HelpActivity help = Robolectric.buildActivity(HelpActivity.class, select(main, R.id.menu_help)).setup().get();
		await(() -> find(help.getWindow().getDecorView(), server.getUrl() + "/moeb/help/Android/MainActivity.html") != null);
		assertNull(menu(help).findItem(R.id.menu_help));
		assertNull(menu(help).findItem(R.id.menu_reset));

		// a flag set at the workbench is read at the next login
		System.setProperty("RMOT_INSTR_DEBUGMENU", "on");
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
		final Object listed = RemoteModelAccessor.getApplicationsDetailsObservable().getData();
		final ApplicationListActivity list = Robolectric.buildActivity(ApplicationListActivity.class).setup().get();
		await(() -> RemoteModelAccessor.getApplicationsDetailsObservable().getData() != listed);
		upload("fresh");
		assertNull(find(list.getWindow().getDecorView(), "fresh"));
		assertNull(select(list, R.id.menu_refresh));
		await(() -> find(list.getWindow().getDecorView(), "fresh") != null);

		main.getStatusBar().changeConnectionStatus();
		await(() -> main.getStatusBar().getConnectionStatus() == StatusBar.DISCONNECTED);
		assertNull(menu(list).findItem(R.id.menu_refresh));
	}

	@Test
	public void menuResetListsWhatItUninstallsAndReinstallsThenClearsTheCache() throws Exception {
		MainActivity main = connectedMain();
		// an application the agent installed in its recording-ready form
		installed(main, "com.example.rec", "Recorder");
		OSUtils.storeLocalStatus(main, "com.example.rec", Constants.LocalStatus.RECORD);
		// an application whose original APK was kept at its upload, uninstalled since
		PackageInfo shop = installed(main, "com.example.shop", "Shop");
		shop.applicationInfo.sourceDir = file("shop.apk", "PK shop").getPath();
		FilePersistance.instance(main).saveOriginalApk(new OSUtils.InstalledApps(shop));
		shadowOf(main.getPackageManager()).deletePackage("com.example.shop");
		final File cached = new File(FilePersistance.instance(main).getCacheDir(), "cached.apk");
		Files.write(cached.toPath(), new byte[] { 'P', 'K' });

		assertNull(select(main, R.id.menu_reset));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		String message = shadowOf(dialog).getMessage().toString();
		assertTrue(message, message.contains(main.getString(R.string.label_reset_detail_uninstall_1) + "\n\tRecorder\n"));
		assertTrue(message, message.contains(main.getString(R.string.label_reset_detail_install_1) + "\n\tShop 2.1\n"));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowActivity.IntentForResult uninstall = awaitStarted(main);
		assertEquals(Intent.ACTION_DELETE, uninstall.intent.getAction());
		assertEquals("package:com.example.rec", uninstall.intent.getDataString());
		shadowOf(main.getPackageManager()).deletePackage("com.example.rec");
		shadowOf(main).receiveResult(uninstall.intent, Activity.RESULT_OK, null);
		install(main, awaitStarted(main).intent, "com.example.shop");
		await(() -> !cached.exists());
	}
}
