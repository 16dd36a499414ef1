/*
 * A single end-to-end test. MainActivity connects to a WorkbenchServer and an app is uploaded,
 * then RMOTAgentService is created and its binder is registered with Robolectric, so ServiceUtils
 * binding the service's intent reaches it. Through ServiceUtils the test sends a message, a
 * recording, a playback request, a step result and RM data, awaiting each until the server or the
 * ServiceUtils observables show it. It then toggles the status bar to log out and checks that a
 * message sent meanwhile still arrives. count and logged read the server's environment properties
 * and stored logs.
 */
package com.ibm.rational.test.mobile.android.client.ui;

import static com.ibm.rational.test.mobile.android.client.ui.AgentHelper.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.ibm.rational.test.lt.core.moeb.model.transfer.testscript.DeviceTestScript;
import com.ibm.rational.test.lt.core.moeb.services.transfer.log.EnvProperty;
import com.ibm.rational.test.lt.core.moeb.services.transfer.log.LogLevel;
import com.ibm.rational.test.lt.services.client.moeb.log.LogClient;
import com.ibm.rational.test.lt.services.client.moeb.remotemodel.RemoteModelAccessor;
import com.ibm.rational.test.lt.services.client.moeb.report.ReportClient;
import com.ibm.rational.test.mobile.android.client.ui.internal.statusbar.StatusBar;
import com.ibm.rational.test.mobile.android.runtime.service.ServiceObservableData;
import com.ibm.rational.test.mobile.android.runtime.service.ServiceUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * An instrumented app binds RMOTAgentService through ServiceUtils; what it sends reaches
 * the workbench stand-in, the agent's answers come back, and what it sends while the agent is
 * logged out is sent after the login.
 */
@RunWith(RobolectricTestRunner.class)
public class AgentServiceTest {
	/**
	 * Returns the named counter among the environment properties the server reports, or -1 when it
	 * is absent, so an await on == 1 keeps waiting rather than failing.
	 */
	private int count(String name) throws Exception {
		for (EnvProperty property : new LogClient(workbench).requestEnvironment()) {
			if (property.name.equals(name)) return Integer.parseInt(property.value);
		}
		return -1;
	}

	private boolean logged(String level, String message) {
		for (Map<String, String> log : server.getLogs()) {
			// Both the level name and the exact message text must match.
			if (log.get("logLvl").equals(level) && message.equals(log.get("logMsg"))) return true;
		}
		return false;
	}

	@Test
	public void instrumentedAppTalksToTheWorkbenchThroughTheAgentService() throws Exception {
		startWorkbench();
		try {
			final MainActivity main = launch(new Intent().putExtra("workbench_url", server.getUrl()));
			// Waits until the device registration has been published before anything is sent.
			await(() -> RemoteModelAccessor.getDeviceRegisterObservable().getData() != null);
			String appUid = upload("aut");
			// the system binds the agent service for the instrumented app
			Intent bind = new Intent("com.ibm.rational.test.mobile.android.client.ui.RMOTAgentService").setPackage(app().getPackageName());
			// Robolectric doesn't bind services itself: the service is created by hand and its
			// binder registered for this intent, so a bindService with an equal intent receives
			// it.
			RMOTAgentService service = Robolectric.buildService(RMOTAgentService.class, bind).create().get();
			shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app(), RMOTAgentService.class), service.onBind(bind));

			// the instrumented app, recording then playing back (README example)
			String testUid = UUID.randomUUID().toString(), playbackUid = UUID.randomUUID().toString();
			ServiceUtils agent = ServiceUtils.instance(app());
			agent.sendRecMsg(LogLevel.Warning, "recorded a tap");
			agent.sendRecordingLog(appUid, testUid, file("rec.zip", "recording").getPath());
			// Processing the recording adds one test on the server, which the tests counter shows.
			await(() -> logged("Warning", "recorded a tap") && count("tests") == 1);
			agent.sendMsg(LogLevel.Info, "checkout screen shown");
			final List<DeviceTestScript> scripts = new ArrayList<DeviceTestScript>();
			// The observer is registered before requestStartTestSuite, so the script that comes
			// back is caught.
			ServiceUtils.getDeviceTestReceived().addObserver(new ServiceObservableData.Observer<DeviceTestScript>() {
				public void update(ServiceObservableData<DeviceTestScript> data, DeviceTestScript script) {
					scripts.add(script);
				}
			});
			agent.requestStartTestSuite(testUid, playbackUid);
			await(() -> scripts.size() == 1 && logged("Info", "checkout screen shown"));
			agent.requestNextStep(playbackUid, file("result.zip", "step 1 passed").getPath());
			await(() -> ServiceUtils.getNextStepsReceived().getData() != null);
			// The step result sent just before has produced one report for the test.
			assertEquals(1, new ReportClient(workbench).getAllReports(testUid).length);
			agent.sendRMMsg(playbackUid, file("rm.zip", "counters").getPath());
			await(() -> count("rmLogs") == 1);

			// logged out: the message waits for the login the service starts
			main.getStatusBar().changeConnectionStatus();
			// changeConnectionStatus toggles the login; awaiting DISCONNECTED makes sure the next
			// message goes out while logged out.
			await(() -> main.getStatusBar().getConnectionStatus() == StatusBar.DISCONNECTED);
			agent.sendMsg(LogLevel.Error, "sent while logged out");
			await(() -> logged("Error", "sent while logged out"));
			agent.cleanUp();
			// each log reaches the workbench once, as the app sent it: the agent's own log stays on the device
			assertEquals(1, server.getLogs().stream().filter(log -> log.get("logMsg").contains("checkout screen shown")).count());
		} finally {
			stopWorkbench();
		}
	}
}
