package com.ibm.rational.test.mobile.android.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ibm.rational.test.lt.core.moeb.model.transfer.devices.DeviceAbstract.State;
import com.ibm.rational.test.lt.core.moeb.services.FileUpload;
import com.ibm.rational.test.lt.services.client.moeb.MoebServiceConnection;
import com.ibm.rational.test.lt.services.client.moeb.buildchain.BuildChainClient;
import com.ibm.rational.test.lt.services.client.moeb.devices.DevicesClient;
import com.ibm.rational.test.lt.services.client.moeb.recordinglogs.RecordingLogsClient;
import com.ibm.rational.test.mobile.android.client.ui.internal.Constants.LocalStatus;
import com.ibm.rational.test.mobile.android.client.ui.internal.DeviceTools;
import com.ibm.rational.test.mobile.android.client.ui.internal.FilePersistance;
import com.ibm.rational.test.mobile.android.client.ui.internal.ModelPersistance;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import workbench.WorkbenchServer;

/** Jobs 4 (native applications), 5 (web applications) and 6 (upload) against the workbench stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationsTest {
	private static final String USER = "user", PASSWORD = "pw", APP = "com.example.aut", APK = "application/vnd.android.package-archive";
	private static WorkbenchServer server;
	/** The workbench user's session */
	private static MoebServiceConnection workbench;

	@BeforeClass
	public static void start() throws Exception {
		server = WorkbenchServer.start(0, USER, PASSWORD);
		workbench = new MoebServiceConnection(server.getUrl());
		assertTrue(workbench.login(USER, PASSWORD));
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private static ShadowPackageManager packages() {
		return shadowOf(app().getPackageManager());
	}

	private static void await(String what, BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			Thread.sleep(20);
		}
		fail("no " + what);
	}

	private static FileUpload file(String name, String content, String type) throws Exception {
		FileUpload file = new FileUpload();
		file.file = Files.write(Files.createTempDirectory("apps").resolve(name), content.getBytes()).toFile();
		file.mimeType = type;
		return file;
	}

	/** Uploads an APK, named after its package, and waits for its build; @return its uid */
	private static String upload(String pkg) throws Exception {
		BuildChainClient client = new BuildChainClient(workbench);
		String uid = client.uploadFile(file(pkg + ".apk", "PK", APK), "").uid;
		for (int progress = 0; progress < 100;) progress = client.getBuildProgress(uid, progress).progress;
		return uid;
	}

	/** A recording uploaded for the application becomes a test of it */
	private static void recording(String uid, String name) throws Exception {
		new RecordingLogsClient(workbench).uploadLog(file(name + ".zip", "log", "application/zip"), uid, DeviceTools.getDeviceId(app()), name + "-uid");
	}

	/** @return the device's state on the workbench, null unregistered */
	private static State state() {
		try {
			return new DevicesClient(workbench).getDeviceAbstract(DeviceTools.getDeviceId(app())).state;
		} catch (Exception e) {
			return null;
		}
	}

	/** Starts the agent on the stand-in's address with stored credentials */
	private static MainActivity login() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("key_login", USER).putString("key_password", PASSWORD).commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app(), MainActivity.class).putExtra("workbench_url", server.getUrl())).setup().get();
		await("registration", () -> state() == State.Connected);
		return main;
	}

	private static void addActivity(ComponentName activity, IntentFilter filter) throws Exception {
		packages().addActivityIfNotPresent(activity);
		packages().addIntentFilterForActivity(activity, filter);
	}

	/** Gives the device an installer answering the APK intent */
	private static void addInstaller() throws Exception {
		addActivity(new ComponentName("com.android.packageinstaller", "Installer"), new IntentFilter(Intent.ACTION_VIEW, APK));
	}

	private static void install(String pkg, String sourceDir) throws Exception {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.sourceDir = sourceDir;
		packages().installPackage(info);
		packages().getDeletedPackages().remove(pkg); // else Robolectric keeps it uninstalled
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		addActivity(new ComponentName(pkg, pkg + ".Main"), launcher);
	}

	/** @return the first view of the screen whose text starts with the given one */
	private static View find(Activity screen, String text) {
		List<View> views = new ArrayList<View>(Arrays.asList(screen.getWindow().getDecorView()));
		for (int i = 0; i < views.size(); i++) {
			View view = views.get(i);
			if (view instanceof TextView && ((TextView)view).getText().toString().startsWith(text)) return view;
			for (int c = 0; view instanceof ViewGroup && c < ((ViewGroup)view).getChildCount(); c++) views.add(((ViewGroup)view).getChildAt(c));
		}
		return null;
	}

	/** The user clicks the enabled button or row of the text */
	private static void click(Activity activity, String text) {
		View view = find(activity, text);
		assertNotNull(text, view);
		while (!view.isClickable()) view = (View)view.getParent();
		assertTrue(text + " enabled", view.isEnabled());
		assertTrue(view.performClick());
	}

	private static Intent next() throws InterruptedException {
		IntentForResult[] next = new IntentForResult[1];
		await("activity started", () -> (next[0] = shadowOf(app()).getNextStartedActivityForResult()) != null);
		return next[0].intent;
	}

	private static <T extends Activity> ActivityController<T> open(Class<T> screen) throws InterruptedException {
		Intent intent = next();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup();
	}

	/** Plays the installer: checks the request (an uninstall without APK file), does it if accepted */
	private static void installer(Activity activity, String apkFile, String pkg, boolean accept) throws Exception {
		Intent request = next();
		assertEquals(apkFile == null ? Intent.ACTION_DELETE + " package:" + pkg : Intent.ACTION_VIEW + " " + apkFile + " " + APK,
				request.getAction() + " " + (apkFile == null ? request.getData() : request.getData().getLastPathSegment() + " " + request.getType()));
		if (accept && apkFile == null) packages().deletePackage(pkg);
		else if (accept) install(pkg, null);
		shadowOf(activity).receiveResult(request, accept ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
	}

	private static Intent launched(String pkg) throws InterruptedException {
		Intent launch = next();
		assertEquals(new ComponentName(pkg, pkg + ".Main"), launch.getComponent());
		return launch;
	}

	private static LocalStatus status(String uid) {
		return ModelPersistance.instance((StatusBarActivity)StatusBarActivity.getContext()).getModelDetail(uid).getLocalStatus();
	}

	/** @return the application's details screen, opened through the list */
	private static ActivityController<AppDetailsActivity> details(MainActivity main, String pkg, String test) throws Exception {
		click(main, "Applications");
		ApplicationListActivity list = open(ApplicationListActivity.class).get();
		await("listed application", () -> find(list, pkg) != null);
		click(list, pkg);
		ActivityController<AppDetailsActivity> details = open(AppDetailsActivity.class);
		await("test list", () -> find(details.get(), test) != null);
		return details;
	}

	@Test
	public void job4ManagesNativeApplications() throws Exception {
		String uid = upload(APP);
		addInstaller();
		MainActivity main = login();
		recording(uid, "checkout");
		ActivityController<AppDetailsActivity> screen = details(main, APP, "checkout");
		AppDetailsActivity details = screen.get();
		assertNotNull("icon", details.getModelPersistance().getModelDetail(uid).getIcon());

		click(details, "Install");
		installer(details, "original.apk", APP, true);
		assertEquals(uid, launched(APP).getStringExtra(ModelPersistance.EXTRA_APP_UID));
		assertEquals(LocalStatus.ORIGINAL, status(uid));
		await("running state", () -> state() == State.Running);
		click(details, APP); // default action: run
		launched(APP);
		screen.pause().stop().restart().start().resume(); // the user comes back to the agent

		click(details, "Record");
		installer(details, null, APP, true);
		installer(details, "recording.apk", APP, true);
		launched(APP);
		assertEquals(LocalStatus.RECORD, status(uid));
		await("recording state", () -> state() == State.Recording);

		click(details, "checkout");
		installer(details, null, APP, true);
		installer(details, "playback.apk", APP, true);
		installer(details, "testPkg.apk", APP + ".test", true);
		Intent playback = launched(APP);
		assertEquals("checkout-uid", playback.getStringExtra(ModelPersistance.EXTRA_TEST_UID));
		assertNotNull(playback.getStringExtra(ModelPersistance.EXTRA_PLAYBACK_UID));
		assertEquals(LocalStatus.PLAYBACK, status(uid));

		click(details, "Manage");
		ManageActivity manage = open(ManageActivity.class).get();
		click(manage, "Uninstall");
		installer(manage, null, APP, true);
		installer(manage, null, APP + ".test", true);
		await("uninstall", () -> status(uid) == LocalStatus.NOT_INSTALLED);
		click(manage, "Delete files");
		assertFalse(Arrays.toString(FilePersistance.instance(app()).getCacheDir(uid).list()).contains(".apk"));
	}

	@Test
	public void job5ManagesWebApplications() throws Exception {
		MainActivity main = login();
		click(main, "Web applications");
		AppWebListActivity list = open(AppWebListActivity.class).get();
		click(list, "Add");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText)shadowOf(dialog).getView()).setText("http://127.0.0.1:9/shop");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await("new web application", () -> find(list, "127.0.0.1") != null);
		click(list, "127.0.0.1");
		WebUiActivity web = open(WebUiActivity.class).get();
		assertNotNull(find(web, "Context : /shop"));
		click(web, "127.0.0.1");
		Intent run = next();
		assertEquals(Intent.ACTION_VIEW + " http://127.0.0.1:9/shop", run.getAction() + " " + run.getData());
	}

	@Test
	public void job6UploadsAnInstalledApplication() throws Exception {
		install("com.example.shop", file("base.apk", "PK shop", APK).file.getPath());
		addInstaller();
		MainActivity main = login();
		click(main, "Upload");
		ApplicationUploadActivity upload = open(ApplicationUploadActivity.class).get();
		click(upload, "com.example.shop");
		ProgressDialog dialog = (ProgressDialog)ShadowDialog.getLatestDialog();
		await("progress shown", () -> dialog.getProgress() > 0);
		await("end of the build", () -> !dialog.isShowing());
		assertEquals("PK shop", new String(Files.readAllBytes(FilePersistance.instance(app()).getCacheDir().toPath().resolve("original_apk/com.example.shop.apk"))));
		await("build end logged", () -> server.getLogs().stream().anyMatch(log -> log.get("logMsg").startsWith("ANDR0110I: Application com.example.shop uploaded, its build ended at 100%")));
	}

	@Test
	public void refusedInstallAbortsThePlayback() throws Exception {
		String pkg = "com.example.notes", uid = upload(pkg);
		addInstaller();
		MainActivity main = login();
		recording(uid, "smoke");
		AppDetailsActivity details = details(main, pkg, "smoke").get();
		click(details, "smoke");
		installer(details, "playback.apk", pkg, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull("no test package install, no launch", shadowOf(app()).getNextStartedActivityForResult());
		assertEquals(LocalStatus.NOT_INSTALLED, status(uid));
	}

	@Test
	public void deviceWithoutInstallerManagesWebApplicationsOnly() throws Exception {
		MainActivity main = login();
		assertFalse(find(main, "Applications").isEnabled() || find(main, "Upload").isEnabled());
		assertTrue(find(main, "Web applications").isEnabled());
	}
}
