package com.ibm.rational.test.mobile.android.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.ibm.rational.test.lt.core.moeb.model.transfer.testscript.DeviceTestScript;
import com.ibm.rational.test.lt.core.moeb.services.FileUpload;
import com.ibm.rational.test.lt.core.moeb.services.transfer.log.EnvProperty;
import com.ibm.rational.test.lt.core.moeb.services.transfer.log.LogLevel;
import com.ibm.rational.test.lt.services.client.moeb.MoebServiceConnection;
import com.ibm.rational.test.lt.services.client.moeb.buildchain.BuildChainClient;
import com.ibm.rational.test.lt.services.client.moeb.log.LogClient;
import com.ibm.rational.test.lt.services.client.moeb.remotemodel.RemoteModelAccessor;
import com.ibm.rational.test.lt.services.client.moeb.report.ReportClient;
import com.ibm.rational.test.mobile.android.client.ui.internal.statusbar.StatusBar;
import com.ibm.rational.test.mobile.android.runtime.service.ServiceObservableData;
import com.ibm.rational.test.mobile.android.runtime.service.ServiceUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import workbench.WorkbenchServer;

/**
 * Job 9: an instrumented app binds RMOTAgentService through ServiceUtils; what it sends reaches
 * the workbench stand-in, the agent's answers come back, and what it sends while the agent is
 * logged out is sent after the login.
 */
@RunWith(RobolectricTestRunner.class)
public class AgentServiceTest {
	private WorkbenchServer server;
	private MoebServiceConnection user;

	/** Runs the main looper until the condition holds (10 s at most) */
	private static void await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; !condition.call(); i++) {
			assertTrue(i < 200);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	private int count(String name) throws Exception {
		for (EnvProperty property : new LogClient(user).requestEnvironment()) {
			if (property.name.equals(name)) return Integer.parseInt(property.value);
		}
		return -1;
	}

	private boolean logged(String level, String message) {
		for (Map<String, String> log : server.getLogs()) {
			if (log.get("logLvl").equals(level) && message.equals(log.get("logMsg"))) return true;
		}
		return false;
	}

	private static String file(String name, String content) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
		Files.write(file.toPath(), content.getBytes("UTF-8"));
		return file.getPath();
	}

	@Test
	public void instrumentedAppTalksToTheWorkbenchThroughTheAgentService() throws Exception {
		server = WorkbenchServer.start(0, "user", "pw");
		try {
			Application app = RuntimeEnvironment.getApplication();
			PreferenceManager.getDefaultSharedPreferences(app).edit().putString("key_login", "user").putString("key_password", "pw").commit();
			final MainActivity main = Robolectric.buildActivity(MainActivity.class,
					new Intent(app, MainActivity.class).putExtra("workbench_url", server.getUrl())).setup().get();
			await(() -> RemoteModelAccessor.getDeviceRegisterObservable().getData() != null);
			// the workbench user uploads the application under test
			user = new MoebServiceConnection(server.getUrl());
			user.login("user", "pw");
			FileUpload apk = new FileUpload();
			apk.file = new File(file("aut.apk", "PK"));
			apk.mimeType = "application/vnd.android.package-archive";
			String appUid = new BuildChainClient(user).uploadFile(apk, "under test").uid;
			// the system binds the agent service for the instrumented app
			Intent bind = new Intent("com.ibm.rational.test.mobile.android.client.ui.RMOTAgentService").setPackage(app.getPackageName());
			RMOTAgentService service = Robolectric.buildService(RMOTAgentService.class, bind).create().get();
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, RMOTAgentService.class), service.onBind(bind));

			// the instrumented app, recording then playing back (README example)
			String testUid = UUID.randomUUID().toString(), playbackUid = UUID.randomUUID().toString();
			ServiceUtils agent = ServiceUtils.instance(app);
			agent.sendRecMsg(LogLevel.Warning, "recorded a tap");
			agent.sendRecordingLog(appUid, testUid, file("rec.zip", "recording"));
			await(() -> logged("Warning", "recorded a tap") && count("tests") == 1);
			agent.sendMsg(LogLevel.Info, "checkout screen shown");
			final List<DeviceTestScript> scripts = new ArrayList<DeviceTestScript>();
			ServiceUtils.getDeviceTestReceived().addObserver(new ServiceObservableData.Observer<DeviceTestScript>() {
				public void update(ServiceObservableData<DeviceTestScript> data, DeviceTestScript script) {
					scripts.add(script);
				}
			});
			agent.requestStartTestSuite(testUid, playbackUid);
			await(() -> scripts.size() == 1 && logged("Info", "checkout screen shown"));
			agent.requestNextStep(playbackUid, file("result.zip", "step 1 passed"));
			await(() -> ServiceUtils.getNextStepsReceived().getData() != null);
			assertEquals(1, new ReportClient(user).getAllReports(testUid).length);
			agent.sendRMMsg(playbackUid, file("rm.zip", "counters"));
			await(() -> count("rmLogs") == 1);

			// logged out: the message waits for the login the service starts
			main.getStatusBar().changeConnectionStatus();
			await(() -> main.getStatusBar().getConnectionStatus() == StatusBar.DISCONNECTED);
			agent.sendMsg(LogLevel.Error, "sent while logged out");
			await(() -> logged("Error", "sent while logged out"));
			agent.cleanUp();
			user.dispose();
		} finally {
			server.stop();
		}
	}
}
