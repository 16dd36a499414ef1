/*
 * Drives the agent through its screens against one WorkbenchServer shared by the whole class.
 * login() launches MainActivity and waits until the server reports the device Connected, and
 * details() walks from the main screen through the application list to an app's details. The
 * native-app test uploads an app and a recording for it, then installs, runs, records, plays back
 * and uninstalls, playing the installer each time and checking the local status and the device
 * state. The other tests cover the local cache, web applications, uploading an installed app, a
 * refused install and a device without an installer.
 */
package com.ibm.rational.test.mobile.android.client.ui;

import static com.ibm.rational.test.mobile.android.client.ui.AgentHelper.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.ibm.rational.test.lt.core.moeb.model.transfer.devices.DeviceAbstract.State;
import com.ibm.rational.test.lt.core.moeb.model.transfer.testsuites.TestSuiteAbstract;
import com.ibm.rational.test.lt.core.moeb.services.FileDownload;
import com.ibm.rational.test.lt.core.moeb.services.buildchain.ApplicationFileKind;
import com.ibm.rational.test.mobile.android.client.ui.internal.Constants.LocalStatus;
import com.ibm.rational.test.mobile.android.client.ui.internal.FilePersistance;
import com.ibm.rational.test.mobile.android.client.ui.internal.ModelPersistance;
import com.ibm.rational.test.mobile.android.client.ui.internal.log.LogFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Native applications, web applications and upload against the workbench stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationsTest {
	private static final String APP = "com.example.aut";

	@BeforeClass
	public static void start() throws Exception {
		// Started once before the first test and stopped after the last, so uploads from one test
		// remain on the same server.
		startWorkbench();
	}

	@AfterClass
	public static void stop() {
		stopWorkbench();
	}

	/** Starts the agent on the stand-in's address with stored credentials */
	private static MainActivity login() throws Exception {
		MainActivity main = launch(new Intent().putExtra("workbench_url", server.getUrl()));
		// The state is read from the server, so this waits until the agent has logged in and
		// registered.
		await(() -> state() == State.Connected);
		return main;
	}

	private static LocalStatus status(String uid) {
		// Reads the local status the agent keeps for the app uid, through the ModelPersistance of
		// the StatusBarActivity that getContext returns.
		return ModelPersistance.instance((StatusBarActivity)StatusBarActivity.getContext()).getModelDetail(uid).getLocalStatus();
	}

	/** @return the application's details screen, opened through the list */
	private static ActivityController<AppDetailsActivity> details(MainActivity main, String pkg, String test) throws Exception {
		click(main, "Applications");
		ApplicationListActivity list = open(ApplicationListActivity.class).get();
		// The list fills in from the server after it opens, so the row is awaited before the
		// click.
		await(() -> find(list, pkg) != null);
		click(list, pkg);
		ActivityController<AppDetailsActivity> details = open(AppDetailsActivity.class);
		// Waits for the row of the test, which is named after the recording.
		await(() -> find(details.get(), test) != null);
		return details;
	}

	@Test
	public void managesNativeApplicationsFromInstallToUninstall() throws Exception {
		String uid = upload(APP);
		addInstaller();
		MainActivity main = login();
		recording(uid, "checkout");
		ActivityController<AppDetailsActivity> screen = details(main, APP, "checkout");
		AppDetailsActivity details = screen.get();
		assertNotNull("icon", details.getModelPersistance().getModelDetail(uid).getIcon());

		click(details, "Install");
		// Install asks for original.apk; once it is accepted, the agent launches APP with the app
		// uid as an extra.
		installer(details, "original.apk", APP, true);
		assertEquals(uid, launched(APP).getStringExtra(ModelPersistance.EXTRA_APP_UID));
		assertEquals(LocalStatus.ORIGINAL, status(uid));
		await(() -> state() == State.Running);
		// The row named after the package runs the app.
		click(details, APP); // default action: run
		launched(APP);
		screen.pause().stop().restart().start().resume(); // the user comes back to the agent

		click(details, "Record");
		// Recording first asks to uninstall the installed app, then to install recording.apk.
		installer(details, null, APP, true);
		installer(details, "recording.apk", APP, true);
		launched(APP);
		assertEquals(LocalStatus.RECORD, status(uid));
		await(() -> state() == State.Recording);

		click(details, "checkout");
		// Playback likewise uninstalls, installs playback.apk, then installs the test package APP
		// + ".test" from testPkg.apk, and launches the app with the test uid and a playback uid.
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
		// Uninstall asks for the app first, then its test package; the local status then drops to
		// NOT_INSTALLED.
		installer(manage, null, APP, true);
		installer(manage, null, APP + ".test", true);
		await(() -> status(uid) == LocalStatus.NOT_INSTALLED);
		click(manage, "Delete files");
		// No .apk must remain in the app's cache folder; list() gives null for a missing folder,
		// which also prints without ".apk".
		assertFalse(Arrays.toString(FilePersistance.instance(app()).getCacheDir(uid).list()).contains(".apk"));
	}

	@Test
	public void cacheReadsTestsBackAndKeepsNoBrokenDownload() throws Exception {
		FilePersistance files = FilePersistance.instance(app());
		TestSuiteAbstract test = new TestSuiteAbstract();
		// The uid holds a space and a '#', so storing and reading back must keep such characters.
		test.uid = "smoke test#1";
		files.storeTest("notes-uid", test);
		TestSuiteAbstract[] tests = files.retrieveLocalTests().get("notes-uid");
		assertEquals(1, tests.length);
		assertEquals("smoke test#1", tests[0].uid);

		FileDownload broken = new FileDownload();
		// The stream yields "PK no" and then throws, like a connection dropped mid-download;
		// retrieveApk must return null. A later complete download for the same uid and kind must
		// then hold exactly its own bytes.
		broken.inputStream = new SequenceInputStream(new ByteArrayInputStream("PK no".getBytes()), new InputStream() {
			public int read() throws IOException {
				throw new IOException("connection reset");
			}
		});
		assertNull(files.retrieveApk(broken, "notes-uid", ApplicationFileKind.PlaybackReady));
		FileDownload whole = new FileDownload();
		whole.inputStream = new ByteArrayInputStream("PK notes".getBytes());
		String apk = files.retrieveApk(whole, "notes-uid", ApplicationFileKind.PlaybackReady);
		assertEquals("PK notes", new String(Files.readAllBytes(Paths.get(apk))));
	}

	@Test
	public void managesWebApplications() throws Exception {
		MainActivity main = login();
		click(main, "Web applications");
		AppWebListActivity list = open(AppWebListActivity.class).get();
		click(list, "Add");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText)shadowOf(dialog).getView()).setText("http://127.0.0.1:9/shop");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await(() -> find(list, "127.0.0.1") != null);
		click(list, "127.0.0.1");
		WebUiActivity web = open(WebUiActivity.class).get();
		// The web screen shows the URL's path as its context.
		assertNotNull(find(web, "Context : /shop"));
		click(web, "127.0.0.1");
		Intent run = started();
		// Running a web app opens its URL with ACTION_VIEW.
		assertEquals(Intent.ACTION_VIEW + " http://127.0.0.1:9/shop", run.getAction() + " " + run.getData());
	}

	@Test
	public void installedApplicationIsUploaded() throws Exception {
		// base.apk in the files folder is the installed app's source file, the one the upload
		// reads.
		install("com.example.shop", "com.example.shop", file("base.apk", "PK shop").getPath());
		addInstaller();
		MainActivity main = login();
		click(main, "Upload");
		ApplicationUploadActivity upload = open(ApplicationUploadActivity.class).get();
		click(upload, "com.example.shop");
		ProgressDialog dialog = (ProgressDialog)ShadowDialog.getLatestDialog();
		// Progress above 0 shows the upload started; the dialog closing shows it ended.
		await(() -> dialog.getProgress() > 0);
		await(() -> !dialog.isShowing());
		// The uploaded file is first copied into the cache under original_apk, named after the
		// package.
		assertEquals("PK shop", new String(Files.readAllBytes(FilePersistance.instance(app()).getCacheDir().toPath().resolve("original_apk/com.example.shop.apk"))));
		await(() -> LogFactory.instance(app()).getEntries().stream().anyMatch(e -> e.message.startsWith("ANDR0110I: Application com.example.shop uploaded, its build ended at 100%")));
	}

	@Test
	public void refusedInstallAbortsThePlayback() throws Exception {
		String pkg = "com.example.notes", uid = upload(pkg);
		addInstaller();
		MainActivity main = login();
		recording(uid, "smoke");
		AppDetailsActivity details = details(main, pkg, "smoke").get();
		click(details, "smoke");
		// The refused install is for playback.apk, with no uninstall request first, since the app
		// isn't installed.
		installer(details, "playback.apk", pkg, false);
		shadowOf(Looper.getMainLooper()).idle();
		// After idling, neither the test package install nor a launch may be queued.
		assertNull("no test package install, no launch", shadowOf(app()).getNextStartedActivityForResult());
		assertEquals(LocalStatus.NOT_INSTALLED, status(uid));
	}

	@Test
	public void deviceWithoutInstallerManagesWebApplicationsOnly() throws Exception {
		MainActivity main = login();
		// Without addInstaller, both Applications and Upload are disabled while web applications
		// stay available.
		assertFalse(find(main, "Applications").isEnabled() || find(main, "Upload").isEnabled());
		assertTrue(find(main, "Web applications").isEnabled());
	}
}
