/*
 * Shared test plumbing for the agent app. startWorkbench starts a WorkbenchServer and logs a
 * MoebServiceConnection into it, and the static server and workbench fields hold both until
 * stopWorkbench, so upload, recording and state need startWorkbench first. The screen helpers
 * drive Robolectric's main looper: launch builds MainActivity, click finds a view by its text and
 * performs the click, and started, open, launched and installer each take the next
 * activity-for-result intent through await. install and addInstaller edit Robolectric's
 * ShadowPackageManager, so the agent sees installed apps and an installer. connectWorkbenchSide
 * opens a loopback socket to ADBSocketServer to play the other end of the USB bridge.
 */
package com.ibm.rational.test.mobile.android.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ibm.rational.test.lt.core.moeb.model.transfer.devices.DeviceAbstract.State;
import com.ibm.rational.test.lt.core.moeb.services.FileUpload;
import com.ibm.rational.test.lt.services.client.moeb.MoebServiceConnection;
import com.ibm.rational.test.lt.services.client.moeb.buildchain.BuildChainClient;
import com.ibm.rational.test.lt.services.client.moeb.devices.DevicesClient;
import com.ibm.rational.test.lt.services.client.moeb.recordinglogs.RecordingLogsClient;
import com.ibm.rational.test.mobile.android.client.ui.internal.DeviceTools;
import com.ibm.rational.test.mobile.android.client.ui.internal.adb.ADBSocketServer;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPackageManager;

import workbench.WorkbenchServer;

/**
 * What the agent app's tests share: the workbench stand-in and its user, the device's packages
 * and installer, the screens.
 */
public class AgentHelper {
	/**
	 * APK is the MIME type the installer's filter answers and that installer() expects on install
	 * requests; USER and PASSWORD are given to the server and stored by launch, so the agent's
	 * login with them succeeds.
	 */
	public static final String USER = "user", PASSWORD = "pw", APK = "application/vnd.android.package-archive";
	/** The workbench stand-in and its user's session, from startWorkbench to stopWorkbench */
	public static WorkbenchServer server;
	/**
	 * Set by startWorkbench; stopWorkbench disposes it but leaves the field set.
	 */
	public static MoebServiceConnection workbench;

	public static void startWorkbench() throws Exception {
		server = WorkbenchServer.start(0, USER, PASSWORD);
		workbench = new MoebServiceConnection(server.getUrl());
		// Fails right here if the credentials are refused, so later client calls don't fail with a
		// less clear error.
		assertTrue(workbench.login(USER, PASSWORD));
	}

	public static void stopWorkbench() {
		workbench.dispose();
		server.stop();
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper, its clock going on, until the condition holds (20 s at most) */
	public static void await(Callable<Boolean> condition) throws Exception {
		// Each round advances the main looper's clock by 50 ms and runs what is due, then checks;
		// the real 50 ms sleep gives background threads time too. The assertion fails when i
		// reaches 400: 400 rounds of 50 ms is the 20 s on the looper's clock. A condition that
		// already holds still costs one idle.
		for (int i = 0; ; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.call()) return;
			assertTrue("waited 20 s", i < 400);
			Thread.sleep(50);
		}
	}

	/** Launches MainActivity with the extras, the user's login stored */
	public static MainActivity launch(Intent extras) {
		// commit writes synchronously, so the stored login is in place before the activity is
		// created.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("key_login", USER).putString("key_password", PASSWORD).commit();
		// setClass keeps the caller's extras but points the intent at MainActivity; setup takes
		// the activity through create, start and resume before it is returned.
		return Robolectric.buildActivity(MainActivity.class, extras.setClass(app(), MainActivity.class)).setup().get();
	}

	/** @return the views of the screen, breadth first */
	public static List<View> views(Activity screen) {
		// The list is also the queue: children are appended while i walks it, so the loop ends
		// when i passes the last leaf. For a decor view with children a and b, where a has child
		// a1, the list grows to [decor, a, b, a1] in that order.
		List<View> views = new ArrayList<View>(Arrays.asList(screen.getWindow().getDecorView()));
		for (int i = 0; i < views.size(); i++) {
			for (int c = 0; views.get(i) instanceof ViewGroup && c < ((ViewGroup) views.get(i)).getChildCount(); c++) views.add(((ViewGroup) views.get(i)).getChildAt(c));
		}
		return views;
	}

	/** @return the first clickable view whose content description, else the first text view whose text, starts with the text */
	public static View find(Activity screen, String text) {
		List<View> views = views(screen);
		// Clickable views matched by description win over any text view. String.valueOf turns a
		// missing description into the text "null", which a normal label doesn't start with.
		for (View view : views) if (view.isClickable() && String.valueOf(view.getContentDescription()).startsWith(text)) return view;
		// Text views match whether or not they are clickable; click then climbs to a clickable
		// ancestor.
		for (View view : views) if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) return view;
		return null;
	}

	/** The user clicks the enabled button or row of the text; @return the screen */
	public static <T extends Activity> T click(T screen, String text) {
		View view = find(screen, text);
		assertNotNull(text, view);
		while (!view.isClickable()) view = (View) view.getParent();
		assertTrue(text + " enabled", view.isEnabled());
		assertTrue(text, view.performClick());
		// Runs what the click posted to the main looper without moving its clock, so handlers that
		// start activities or dialogs have run before click returns.
		shadowOf(Looper.getMainLooper()).idle();
		return screen;
	}

	/** @return the next activity started for a result, awaited */
	public static Intent started() throws Exception {
		// A one-element array lets the lambda hand back what it polled. Each poll takes an entry
		// off Robolectric's queue of activities started for a result, so successive calls return
		// them in start order; activities started without a result request are not seen here.
		IntentForResult[] next = new IntentForResult[1];
		await(() -> (next[0] = shadowOf(app()).getNextStartedActivityForResult()) != null);
		return next[0].intent;
	}

	/** @return the screen started next, created */
	public static <T extends Activity> ActivityController<T> open(Class<T> screen) throws Exception {
		Intent intent = started();
		// Checks the intent's class before building, so a test fails here instead of driving the
		// wrong screen.
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		// Robolectric doesn't start the activity itself; building it from the captured intent
		// gives the new screen its extras.
		return Robolectric.buildActivity(screen, intent).setup();
	}

	/** @return the launch of the package's launcher activity started next */
	public static Intent launched(String pkg) throws Exception {
		Intent launch = started();
		// The launcher is <pkg>.Main, the one install() registers: com.example.aut launches
		// com.example.aut.Main.
		assertEquals(new ComponentName(pkg, pkg + ".Main"), launch.getComponent());
		return launch;
	}

	/** @return the file of the app's files folder holding the content */
	public static File file(String name, String content) throws IOException {
		// Files.write creates the file or truncates an existing one of that name, then writes the
		// UTF-8 bytes.
		File file = new File(app().getFilesDir(), name);
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	private static FileUpload fileUpload(String name, String content, String type) throws IOException {
		FileUpload file = new FileUpload();
		file.file = file(name, content);
		file.mimeType = type;
		return file;
	}

	/** The workbench user uploads an APK, named after its package, and waits for its build; @return its uid */
	public static String upload(String pkg) throws Exception {
		BuildChainClient client = new BuildChainClient(workbench);
		// The file is named <pkg>.apk and holds "PK " plus the package name, e.g. aut.apk holding
		// "PK aut"; the package name also goes along as the upload's second argument.
		String uid = client.uploadFile(fileUpload(pkg + ".apk", "PK " + pkg, APK), pkg).uid;
		// Each call passes the last progress seen; the loop ends once the reported progress is 100
		// or more.
		for (int progress = 0; progress < 100;) progress = client.getBuildProgress(uid, progress).progress;
		return uid;
	}

	/** A recording uploaded for the application becomes a test of it, named after the log; @return its uid */
	public static String recording(String appUid, String name) throws Exception {
		// The log is given the uid name + "-uid" and the same string is returned, so "checkout"
		// gives "checkout-uid". The device id ties the log to this device.
		new RecordingLogsClient(workbench).uploadLog(fileUpload(name + ".zip", "log", "application/zip"), appUid, DeviceTools.getDeviceId(app()), name + "-uid");
		return name + "-uid";
	}

	/** @return the device's state on the workbench, null while unregistered */
	public static State state() throws Exception {
		try {
			return new DevicesClient(workbench).getDeviceAbstract(DeviceTools.getDeviceId(app())).state;
		} catch (MoebServiceConnection.MoebServerException e) {
			return null;
		}
	}

	private static ShadowPackageManager packages() {
		return shadowOf(app().getPackageManager());
	}

	private static void addActivity(ComponentName activity, IntentFilter filter) throws Exception {
		// addActivityIfNotPresent leaves an already known component as it is before the filter is
		// attached.
		packages().addActivityIfNotPresent(activity);
		packages().addIntentFilterForActivity(activity, filter);
	}

	/** Gives the device the system installer: an activity answering the APK intent */
	public static void addInstaller() throws Exception {
		// A VIEW intent typed with the APK MIME type resolves to this component, so the agent
		// finds an installer; without this call, ApplicationsTest expects the native application
		// actions to be disabled.
		addActivity(new ComponentName("com.android.packageinstaller", "Installer"), new IntentFilter(Intent.ACTION_VIEW, APK));
	}

	/** The package is installed (version 2.1), with a launcher activity; @return its info */
	public static PackageInfo install(String pkg, String label, String sourceDir) throws Exception {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.versionName = "2.1";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		// sourceDir may be null, as installer() passes it; the label is stored as the app's
		// non-localized label.
		info.applicationInfo.sourceDir = sourceDir;
		packages().installPackage(info);
		packages().getDeletedPackages().remove(pkg); // else Robolectric keeps it uninstalled
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		// The launcher component matches what launched() expects.
		addActivity(new ComponentName(pkg, pkg + ".Main"), launcher);
		return info;
	}

	/** Plays the installer: checks the request (an uninstall without APK file), does it if accepted */
	public static void installer(Activity activity, String apkFile, String pkg, boolean accept) throws Exception {
		Intent request = started();
		// Expected and actual strings are built the same way: an uninstall reads ACTION_DELETE
		// then " package:<pkg>", an install reads ACTION_VIEW, the APK file's name and the APK
		// type. Only the last path segment of the data is compared, so the folder holding the file
		// doesn't matter.
		assertEquals(apkFile == null ? Intent.ACTION_DELETE + " package:" + pkg : Intent.ACTION_VIEW + " " + apkFile + " " + APK,
				request.getAction() + " " + (apkFile == null ? request.getData() : request.getData().getLastPathSegment() + " " + request.getType()));
		// An accepted request changes the package manager: it deletes the package, or installs it
		// with the package name as label and no source dir.
		if (accept && apkFile == null) packages().deletePackage(pkg);
		else if (accept) install(pkg, pkg, null);
		// The result goes back to the requesting activity as onActivityResult, with
		// RESULT_CANCELED when refused.
		shadowOf(activity).receiveResult(request, accept ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
	}

	/** Plays the workbench side of the USB bridge: connects to the command stream once the device listens */
	public static Socket connectWorkbenchSide() throws Exception {
		// First waits until no command stream is connected, so an earlier connection isn't taken
		// for this one.
		await(() -> !ADBSocketServer.instance().isCommandStreamConnected());
		Socket[] socket = new Socket[1];
		// Connecting is retried until the device side listens on ADBSocketServer.PORT on loopback;
		// a refused connection is an IOException and means try again.
		await(() -> {
			try {
				socket[0] = new Socket("127.0.0.1", ADBSocketServer.PORT);
				return true;
			} catch (IOException e) {
				return false;
			}
		});
		// Then waits until the server has taken the connection, so the caller can write commands
		// at once.
		await(() -> ADBSocketServer.instance().isCommandStreamConnected());
		return socket[0];
	}
}
