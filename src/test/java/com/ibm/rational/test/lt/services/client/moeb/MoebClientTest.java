/*
 * Runs the client library end to end against a WorkbenchServer started for each test. start logs
 * an accessor in and opens a second MoebServiceConnection; stop disposes both and stops the
 * server. Accessor calls return a Thread and publish results on static ObservableData instances,
 * so await joins the thread and reads the matching observable, failing on any published error. The
 * tests cover login, applications, devices, logs and help, playback and recording, and the
 * accessor's life cycle.
 */
package com.ibm.rational.test.lt.services.client.moeb;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.rational.test.lt.core.moeb.model.transfer.applications.ApplicationAbstract;
import com.ibm.rational.test.lt.core.moeb.model.transfer.applications.ApplicationDetails;
import com.ibm.rational.test.lt.core.moeb.model.transfer.devices.DeviceAbstract;
import com.ibm.rational.test.lt.core.moeb.model.transfer.devices.DeviceDetails;
import com.ibm.rational.test.lt.core.moeb.model.transfer.status.StatusLevel;
import com.ibm.rational.test.lt.core.moeb.model.transfer.testscript.DeviceLaunchConfiguration;
import com.ibm.rational.test.lt.core.moeb.model.transfer.testsuites.TestSuiteAbstract;
import com.ibm.rational.test.lt.core.moeb.model.transfer.utils.OsType;
import com.ibm.rational.test.lt.core.moeb.services.FileDownload;
import com.ibm.rational.test.lt.core.moeb.services.applications.IApplicationService;
import com.ibm.rational.test.lt.core.moeb.services.buildchain.ApplicationFileKind;
import com.ibm.rational.test.lt.core.moeb.services.devices.IDeviceService;
import com.ibm.rational.test.lt.core.moeb.services.transfer.log.EnvProperty;
import com.ibm.rational.test.lt.services.client.moeb.MoebServiceConnection.ExceptionReason;
import com.ibm.rational.test.lt.services.client.moeb.MoebServiceConnection.MoebNotLoggedInException;
import com.ibm.rational.test.lt.services.client.moeb.MoebServiceConnection.MoebServerException;
import com.ibm.rational.test.lt.services.client.moeb.applications.ApplicationsClient;
import com.ibm.rational.test.lt.services.client.moeb.buildchain.BuildChainClient;
import com.ibm.rational.test.lt.services.client.moeb.devices.DevicesClient;
import com.ibm.rational.test.lt.services.client.moeb.log.LogClient;
import com.ibm.rational.test.lt.services.client.moeb.remotemodel.ConnectionInformation;
import com.ibm.rational.test.lt.services.client.moeb.remotemodel.ObservableData;
import com.ibm.rational.test.lt.services.client.moeb.remotemodel.RemoteModelAccessor;
import com.ibm.rational.test.lt.services.client.moeb.webgui.WebGuiClient;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipInputStream;

import org.apache.http.auth.AuthenticationException;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import workbench.WorkbenchServer;

/**
 * The workbench client library, through RemoteModelAccessor as the agent app calls it
 * and through the clients for what the accessor does not offer, against the workbench stand-in.
 */
public class MoebClientTest {
	/**
	 * The server is started with these credentials, and both sessions log in with them.
	 */
	private static final String USER = "tester";
	private static final String PASSWORD = "secret";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private WorkbenchServer server;
	private RemoteModelAccessor accessor;
	/** A second session, for the services the accessor does not call */
	private MoebServiceConnection connection;

	@Before
	public void start() throws Exception {
		// Port 0 is passed to start; the URL used afterwards is read back from the server.
		server = WorkbenchServer.start(0, USER, PASSWORD);
		// login returns a thread, which is joined so every test starts logged in.
		accessor = RemoteModelAccessor.getInstance(new ConnectionInformation(server.getUrl(), USER, PASSWORD));
		accessor.login().join();
		assertTrue(accessor.isLoggedIn());
		connection = new MoebServiceConnection(server.getUrl() + "/");
		assertTrue(connection.login(USER, PASSWORD));
	}

	@After
	public void stop() {
		// The accessor is disposed so the next getInstance builds a fresh one, as
		// accessorLifecycle shows after dispose.
		accessor.dispose();
		connection.dispose();
		server.stop();
	}

	/** Joins the request and gives what it set, failing with the error it published */
	private static <T> T await(Thread request, ObservableData<T> observable) throws Exception {
		// Waits at most 10 s. A request still running then leaves the observable with whatever
		// value it held before.
		request.join(10000);
		// The error observable is static, so any error it still holds fails the call, whichever
		// request published it.
		Throwable error = RemoteModelAccessor.getErrorHandlingObservable().getData();
		if(error != null)
			throw new AssertionError(error);
		return observable.getData();
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 200 times at 25 ms, about 5 s, then asserts once more so a condition that
		// turns true late still passes.
		for(int i = 0; i < 200 && !condition.getAsBoolean(); i++)
			Thread.sleep(25);
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * Only a MoebServerException with the given reason passes. The AssertionError from fail and
	 * any other exception propagate and fail the test.
	 */
	private static void assertRefused(ExceptionReason reason, Callable<?> call) throws Exception {
		try {
			call.call();
			fail("refusal expected");
		} catch (MoebServerException e) {
			assertEquals(reason, e.getReason());
		}
	}

	private File file(String suffix, byte[] content) throws Exception {
		// A random name without dashes keeps files unique within the temporary folder; the suffix
		// sets the extension.
		File file = tmp.newFile("f" + UUID.randomUUID().toString().replace("-", "") + suffix);
		Files.write(file.toPath(), content);
		return file;
	}

	/** Uploads an APK through the accessor; @return its details, once built */
	private ApplicationDetails upload(File apk, List<Integer> percents) throws Exception {
		// Records keys[0] as the percent. The observer is added to a static observable and never
		// removed here, so later uploads in the same test also add to this list.
		ObservableData.Observer<String> progress = (o, fileName, keys) -> percents.add((Integer) keys[0]);
		RemoteModelAccessor.getPutFileProgressObservable().addObserver(progress);
		// The put-file observable gives back the uploaded path.
		assertEquals(apk.getPath(), await(accessor.pushApplicationApk(apk.getPath(), "an app", null), RemoteModelAccessor.getPutFileObservable()));
		// The test expects the app to be named after the file without ".apk"; otherwise it fails
		// with "not listed".
		for(ApplicationDetails app : await(accessor.refreshApplicationsDetails(OsType.Android), RemoteModelAccessor.getApplicationsDetailsObservable()))
			if(apk.getName().equals(app.name + ".apk"))
				return app;
		throw new AssertionError("not listed");
	}

	private DeviceDetails register() throws Exception {
		DeviceDetails device = new DeviceDetails();
		// A random uid makes each call register a new device.
		device.uid = UUID.randomUUID().toString();
		device.type = OsType.Android;
		device.description = "phone";
		await(accessor.registerDevice(device), RemoteModelAccessor.getDeviceRegisterObservable());
		return device;
	}

	@Test
	public void loginWrongPasswordAndLogout() throws Exception {
		RemoteModelAccessor wrong = RemoteModelAccessor.getInstance(new ConnectionInformation(server.getUrl(), USER, "bad"));
		// Information with a different password gives a different accessor from the logged-in one.
		assertNotSame(accessor, wrong);
		wrong.login().join();
		// A failed login publishes an AuthenticationException and leaves that accessor logged out.
		assertTrue(RemoteModelAccessor.getErrorHandlingObservable().getData() instanceof AuthenticationException);
		assertFalse(wrong.isLoggedIn());

		accessor = RemoteModelAccessor.getInstance(new ConnectionInformation(server.getUrl(), USER, PASSWORD));
		// login, then logout, publish TRUE, then FALSE, on the login/logout observable.
		assertEquals(Boolean.TRUE, await(accessor.login(), RemoteModelAccessor.getLoginLogoutObservable()));
		assertEquals(Boolean.FALSE, await(accessor.logout(), RemoteModelAccessor.getLoginLogoutObservable()));
		assertFalse(accessor.isLoggedIn());
		// without a session the workbench refuses
		try {
			// A fresh connection that never logged in is refused with MoebNotLoggedInException.
			new LogClient(new MoebServiceConnection(server.getUrl())).requestEnvironment();
			fail();
		} catch (MoebNotLoggedInException e) {
		}
	}

	@Test
	public void applications() throws Exception {
		byte[] content = new byte[100000];
		content[0] = 'P';
		File apk = file(".apk", content);
		List<Integer> percents = new ArrayList<>();
		ApplicationDetails app = upload(apk, percents);
		// Only the final progress value is checked, which must be 100.
		assertEquals(Integer.valueOf(100), percents.get(percents.size() - 1));
		assertNotNull(await(accessor.getBuildProgress(app.uid, 0), RemoteModelAccessor.getBuildProgressObservable()));

		ApplicationsClient applications = new ApplicationsClient(connection);
		IApplicationService.GetApplicationListArgs args = new IApplicationService.GetApplicationListArgs();
		// The argument object without a query set is refused with BAD_QUERRY. Setting the app name
		// makes the list return it first.
		assertRefused(ExceptionReason.BAD_QUERRY, () -> applications.getApplicationList(args));
		args.query = app.name;
		assertEquals(app.uid, applications.getApplicationList(args).page[0].uid);
		assertEquals(app.name, applications.getApplicationAbstract(app.uid).name);
		assertEquals("an app", applications.getApplicationDetails(app.uid).description);
		// The icon comes as a stream with a PNG mime type. One byte is read and checked, then the
		// stream is closed.
		FileDownload icon = await(accessor.getApplicationIcon(app.uid), RemoteModelAccessor.getGetIconObservable());
		assertEquals("image/png", icon.mimeType);
		assertEquals(0x89, icon.inputStream.read());
		icon.inputStream.close();

		// into the pending folder, with download progress
		List<Integer> downloaded = new ArrayList<>();
		// With a pending folder set, the APK is saved as a file, and download progress ends at
		// 100.
		accessor.setPendingFolderAndDownloadProgress(tmp.getRoot(), (fileName, percent) -> downloaded.add(percent));
		FileDownload file = await(accessor.getApplicationApk(new DeviceLaunchConfiguration(app.uid, null), ApplicationFileKind.Original, ApplicationFileKind.Original), RemoteModelAccessor.getGetApkObservable());
		assertArrayEquals(content, Files.readAllBytes(file.file.toPath()));
		assertEquals(Integer.valueOf(100), downloaded.get(downloaded.size() - 1));
		// as a stream: the browser of web applications
		accessor.setPendingFolder(null);
		DeviceLaunchConfiguration web = new DeviceLaunchConfiguration(app.uid, null);
		web.isWebUiApp = true;
		// For a web UI app, the PlaybackReady download is a zip whose first entry must mention
		// RecordingReady.
		file = await(accessor.getApplicationApk(web, ApplicationFileKind.PlaybackReady, ApplicationFileKind.PlaybackReady), RemoteModelAccessor.getGetApkObservable());
		ZipInputStream zip = new ZipInputStream(file.inputStream);
		zip.getNextEntry();
		assertTrue(new String(zip.readAllBytes(), UTF_8).contains("RecordingReady"));
		zip.close();

		// a cancelled build leaves no playback file
		BuildChainClient buildChain = new BuildChainClient(connection);
		ApplicationDetails cancelled = upload(file(".apk", content), new ArrayList<>());
		// Cancelling the build marks the app Error, and its PlaybackReady file is then NOT_FOUND.
		buildChain.cancelBuild(cancelled.uid);
		assertEquals(ApplicationAbstract.Status.Error, applications.getApplicationDetails(cancelled.uid).status);
		assertRefused(ExceptionReason.NOT_FOUND, () -> buildChain.getApplicationFile(cancelled.uid, ApplicationFileKind.PlaybackReady));

		// createWebApp publishes the given URL on the put-file observable.
		assertEquals("http://127.0.0.1:9/shop", await(accessor.createWebApp("http://127.0.0.1:9/shop"), RemoteModelAccessor.getPutFileObservable()));
		applications.deleteApplication(app.uid);
		assertRefused(ExceptionReason.NOT_FOUND, () -> applications.getApplicationAbstract(app.uid));
		// After the first app is deleted, the listing with a null OsType holds two entries: the
		// cancelled upload and the web app.
		assertEquals(2, await(accessor.refreshApplicationsDetails(null), RemoteModelAccessor.getApplicationsDetailsObservable()).length);
	}

	@Test
	public void devices() throws Exception {
		// The services version set on the server must come back in the registration result.
		server.setServicesVersion(42);
		DeviceDetails device = register();
		assertEquals(42, RemoteModelAccessor.getDeviceRegisterObservable().getData().servicesVersion);
		// Pinging a registered device gives a status with no level, and the device then reads
		// Running.
		assertNull(await(accessor.pingDevice(device.uid, DeviceAbstract.State.Running), RemoteModelAccessor.getPingObservable()).level);
		DevicesClient devices = new DevicesClient(connection);
		assertEquals(DeviceAbstract.State.Running, devices.getDeviceAbstract(device.uid).state);
		IDeviceService.GetDeviceListArgs args = new IDeviceService.GetDeviceListArgs();
		assertRefused(ExceptionReason.BAD_QUERRY, () -> devices.getDeviceList(args));
		args.query = "phone";
		assertEquals(device.uid, devices.getDeviceList(args).page[0].uid);

		// a device owned by a session cannot be taken by another before it is released
		devices.takeOwnerShipOfDevice(device.uid, USER);
		MoebServiceConnection other = new MoebServiceConnection(server.getUrl());
		other.login(USER, PASSWORD);
		// A second session trying to take an owned device is refused with SERVER_ERROR. After the
		// release, the same call succeeds.
		assertRefused(ExceptionReason.SERVER_ERROR, () -> new DevicesClient(other).takeOwnerShipOfDevice(device.uid, USER));
		devices.releaseOwnerShipOfDevice(device.uid, USER);
		new DevicesClient(other).takeOwnerShipOfDevice(device.uid, USER);
		other.dispose();

		devices.deleteDevice(device.uid);
		// Once deleted, the device lookup fails with NOT_FOUND.
		assertRefused(ExceptionReason.NOT_FOUND, () -> devices.getDeviceAbstract(device.uid));
		// an unknown device is told to register again
		assertEquals(StatusLevel.Error, await(accessor.pingDevice(device.uid, null), RemoteModelAccessor.getPingObservable()).level);
	}

	@Test
	public void logsHelpAndWebUiSources() throws Exception {
		// A message containing "&" must reach the server unchanged as its first log entry.
		accessor.sendLog("Info", "Core", "dev1", 5, "hello & bye").join();
		assertEquals("hello & bye", server.getLogs().get(0).get("logMsg"));
		EnvProperty[] env = await(accessor.requestEnvironment(), RemoteModelAccessor.getEnvObservable());
		// After one sent log, the environment's "logs" property reads "1".
		assertEquals("1", value(env, "logs"));

		String address = await(accessor.requestHelpPage("settings", OsType.Android), RemoteModelAccessor.getHelpObservable());
		// The help address must lie under the server URL, and the page must mention the requested
		// topic.
		assertTrue(address.startsWith(server.getUrl()));
		try(InputStream page = new URL(address).openStream()) {
			assertTrue(new String(page.readAllBytes(), UTF_8).contains("settings"));
		}

		WebGuiClient webGui = new WebGuiClient(connection);
		// The version array is in and out: the client replaces its element with the server's
		// plugin version.
		String[] version = { "0.1" };
		FileDownload source = webGui.getJavascriptsSource("recorder", version, 0);
		assertEquals(WorkbenchServer.WEB_UI_PLUGIN_VERSION, version[0]);
		assertTrue(new String(source.inputStream.readAllBytes(), UTF_8).contains("recorder"));
		// unchanged since: 304, nothing downloaded
		source = webGui.getJavascriptsSource("recorder", version, System.currentTimeMillis() + 1000);
		assertNull(source.inputStream);
		assertNull(source.file);
	}

	/**
	 * Linear search by name. It returns null when the name is absent, which then fails the
	 * assertEquals.
	 */
	private static String value(EnvProperty[] env, String name) {
		for(EnvProperty property : env)
			if(property.name.equals(name))
				return property.value;
		return null;
	}

	@Test
	public void playbackAndRecording() throws Exception {
		ApplicationDetails app = upload(file(".apk", new byte[10]), new ArrayList<>());
		DeviceDetails device = register();
		String recording = UUID.randomUUID().toString();
		File log = file(".zip", "recorded".getBytes(UTF_8));
		// The recorder upload publishes the path of the uploaded log file.
		assertEquals(log.getPath(), await(accessor.uploadRecordFileToServer(app.uid, recording, device.uid, log.getPath()), RemoteModelAccessor.getPutRecorderLogObservable()));
		TestSuiteAbstract[] tests = await(accessor.getApplicationTests(app.uid, device.uid), RemoteModelAccessor.getTestListObservable());
		// The recording uid passed to the upload becomes the uid of the first test listed for that
		// app and device.
		assertEquals(recording, tests[0].uid);

		String playback;
		// A playback is scheduled through a plain HTTP request, and its uid is read from the
		// response. The launch configuration below must point at it.
		try(InputStream in = new URL(server.getUrl() + "/standin/schedule?deviceUid=" + device.uid + "&testUid=" + recording).openStream()) {
			playback = new String(in.readAllBytes(), UTF_8);
		}
		// The app uid is second in the list, after an unknown uid, and the configuration must
		// still name the recording and its playback.
		DeviceLaunchConfiguration launch = await(accessor.requestLaunchConfiguration(device.uid, new String[] { "other", app.uid }), RemoteModelAccessor.getLaunchConfigObservable());
		assertEquals(recording, launch.test_uid);
		assertEquals(playback, launch.playback_uid);
		assertNotNull(await(accessor.getTestSuiteToStart(recording, device.uid, playback, null), RemoteModelAccessor.getStartTestSuiteObservable()));
		assertNotNull(await(accessor.getNextStep(playback, file(".zip", new byte[5]).getPath(), null), RemoteModelAccessor.getNextStepObservable()));
		accessor.sendRMLog(playback, file(".zip", new byte[5]).getPath());
		// After sendRMLog, the environment's "rmLogs" property reads "1".
		assertEquals("1", value(await(accessor.requestEnvironment(), RemoteModelAccessor.getEnvObservable()), "rmLogs"));
		// Exactly one report is expected for the recording.
		assertEquals(1, await(accessor.requestReports(recording), RemoteModelAccessor.getTestReportsObservable()).length);
	}

	@Test
	public void accessorLifecycle() throws Exception {
		// The test expects a leading space in the address still to give the same accessor.
		assertSame(accessor, RemoteModelAccessor.getInstance(new ConnectionInformation(" " + server.getUrl(), USER, PASSWORD)));
		// an error logs out and removes the request's one-shot observers
		List<Object> oneShot = new ArrayList<>();
		RemoteModelAccessor.getTestListObservable().addOneShotObserver((o, tests, keys) -> oneShot.add(tests));
		accessor.getApplicationTests("none", "none").join();
		// The failed lookup publishes a MoebServerException with reason NOT_FOUND.
		assertEquals(ExceptionReason.NOT_FOUND, ((MoebServerException) RemoteModelAccessor.getErrorHandlingObservable().getData()).getReason());
		RemoteModelAccessor.getTestListObservable().setData(new TestSuiteAbstract[0]);
		assertTrue(oneShot.isEmpty());
		// The logout after the error may come later, so it is polled for.
		waitFor(() -> !accessor.isLoggedIn());

		// The static online and offline calls log the accessor back in and out, each observed by
		// polling.
		RemoteModelAccessor.online();
		waitFor(() -> accessor.isLoggedIn());
		RemoteModelAccessor.offline();
		waitFor(() -> !accessor.isLoggedIn());

		accessor.dispose();
		assertTrue(accessor.isDisposed());
		try {
			// A disposed accessor refuses login with UnsupportedOperationException.
			accessor.login();
			fail();
		} catch (UnsupportedOperationException e) {
		}
		// The assignment inside the assert swaps the field for a new accessor, so stop disposes
		// the live one.
		assertNotSame(accessor, accessor = RemoteModelAccessor.getInstance(new ConnectionInformation(server.getUrl(), USER, PASSWORD)));

		// a server address needs an explicit port
		assertFalse(new ConnectionInformation("http://127.0.0.1/", USER, PASSWORD).isValid());
		try {
			// getInstance refuses invalid information by throwing UnsupportedOperationException
			// rather than returning an accessor.
			RemoteModelAccessor.getInstance(new ConnectionInformation("http://127.0.0.1", USER, PASSWORD));
			fail();
		} catch (UnsupportedOperationException e) {
		}
	}
}
