/*
 * Calls the workbench's playback service for a device. It lists an application's test suites,
 * fetches a test's script, posts each result file to get the next steps, fetches a launch
 * configuration and posts the RM log. Queries are built by hand from URI-encoded values on one
 * service path. Error statuses and 401 raise inside doRequest before any reply is read. JSON
 * replies are decoded by JSONUtils and cast to the type each method returns.
 */
package com.ibm.rational.test.lt.services.client.moeb.playback;

import com.ibm.rational.test.lt.core.moeb.model.transfer.status.StatusMessage;
import com.ibm.rational.test.lt.core.moeb.model.transfer.testscript.DeviceLaunchConfiguration;
import com.ibm.rational.test.lt.core.moeb.model.transfer.testscript.DeviceTestScript;
import com.ibm.rational.test.lt.core.moeb.model.transfer.testscript.DeviceTestSteps;
import com.ibm.rational.test.lt.core.moeb.model.transfer.testsuites.TestSuiteAbstract;
import com.ibm.rational.test.lt.core.moeb.services.FileUpload;
import com.ibm.rational.test.lt.core.moeb.services.transfer.json.JSONUtils;
import com.ibm.rational.test.lt.core.moeb.services.transfer.json.JSONUtils.JSONException;
import com.ibm.rational.test.lt.core.moeb.services.transfer.utils.UriUtil;
import com.ibm.rational.test.lt.services.client.moeb.MoebAbstractClient;
import com.ibm.rational.test.lt.services.client.moeb.MoebServiceConnection;
import com.ibm.rational.test.lt.services.client.moeb.MoebServiceConnection.MoebNotLoggedInException;
import com.ibm.rational.test.lt.services.client.moeb.MoebServiceConnection.MoebServerException;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;

/**
 * Client for the playback service: the tests of an application, the script and the steps of a
 * playback, and what the workbench asks a device to play.
 */
public class PlaybackClient extends MoebAbstractClient {
	/**
	 * Every action is a query on this one path, chosen by the action parameter.
	 */
	private static final String SERVICE_URL = "/moeb/service/com.ibm.rational.test.lt.core.moeb.services.playback.IPlaybackService/";

	public PlaybackClient(MoebServiceConnection rmotConnection) {
		super(rmotConnection);
	}

	/** Get the test suites of an application that can be played on a device */
	public TestSuiteAbstract[] getTestSuites(String appUid, String deviceUid) throws IOException, MoebServerException, MoebNotLoggedInException, JSONException {
		HttpGet request = new HttpGet(moebConnection.getServerUrlBase() + SERVICE_URL + "?action=testSuites"
				+ "&appUid=" + UriUtil.encode(appUid) + "&deviceUid=" + UriUtil.encode(deviceUid));
		// Only this call asks for gzip, so its reply goes through getUncompressedString. The
		// others read the raw entity as text.
		HttpResponse response = moebConnection.doRequest(request, true);
		String json = getUncompressedString(response);
		response.getEntity().consumeContent();
		// Decoded with the element class; the cast expects JSONUtils to give back an array of that
		// type.
		return (TestSuiteAbstract[]) JSONUtils.fromJson(json, TestSuiteAbstract.class);
	}

	/** Get the script of a test to play on a device */
	public DeviceTestScript getTestSuiteToStart(String testUid, String deviceUid, String playbackUid) throws IOException, MoebServerException, MoebNotLoggedInException, JSONException {
		HttpGet request = new HttpGet(moebConnection.getServerUrlBase() + SERVICE_URL + "?action=testScript"
				+ "&testUid=" + UriUtil.encode(testUid) + "&deviceUid=" + UriUtil.encode(deviceUid) + "&playbackUid=" + UriUtil.encode(playbackUid));
		HttpResponse response = moebConnection.doRequest(request);
		String json = EntityUtils.toString(response.getEntity());
		response.getEntity().consumeContent();
		// Decoded as the type the reply names, with this class's loader. A reply of another type
		// fails here with ClassCastException.
		return (DeviceTestScript) JSONUtils.fromJson(json, getClass().getClassLoader());
	}

	/** Send the result file of the last steps of a playback and get the next steps */
	public DeviceTestSteps getNextTestSteps(String playbackUid, FileUpload resultFile) throws IOException, MoebServerException, MoebNotLoggedInException, JSONException {
		// The result file goes in the part named resultfile, and the decoded reply is cast to the
		// next steps.
		return (DeviceTestSteps) postFile("nextSteps", playbackUid, resultFile, "resultfile");
	}

	/**
	 * Send the RM log of a playback. A failure is printed, not thrown.
	 * @return the workbench's status, null on failure
	 */
	public StatusMessage sendRMLog(String playbackUid, FileUpload rmLog) {
		try {
			// Any failure, including error statuses, 401 and JSON errors, is printed and turned
			// into null, so callers must check for null.
			return (StatusMessage) postFile("rmLog", playbackUid, rmLog, "rmlog");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** Get the launch configuration the workbench holds for a device among the given applications */
	public DeviceLaunchConfiguration gatherTestToPlayback(String deviceUid, String[] appUids) throws IOException, MoebServerException, MoebNotLoggedInException, JSONException {
		// Each uid is encoded on its own, then joined with commas: a and b give a,b. An empty
		// array sends appUids with an empty value.
		StringBuilder uids = new StringBuilder();
		for(String appUid : appUids) {
			if(uids.length() > 0)
				uids.append(',');
			uids.append(UriUtil.encode(appUid));
		}
		HttpGet request = new HttpGet(moebConnection.getServerUrlBase() + SERVICE_URL + "?action=launchConfiguration"
				+ "&deviceUid=" + UriUtil.encode(deviceUid) + "&appUids=" + uids);
		HttpResponse response = moebConnection.doRequest(request);
		String json = EntityUtils.toString(response.getEntity());
		response.getEntity().consumeContent();
		return (DeviceLaunchConfiguration) JSONUtils.fromJson(json, getClass().getClassLoader());
	}

	/** Posts a file of a playback in the given part; @return the JSON reply, decoded */
	private Object postFile(String action, String playbackUid, FileUpload file, String partName) throws IOException, MoebServerException, MoebNotLoggedInException, JSONException {
		HttpPost post = new HttpPost(moebConnection.getServerUrlBase() + SERVICE_URL + "?action=" + action
				+ "&playbackUid=" + UriUtil.encode(playbackUid));
		// With a null listener, the body is written without progress.
		post.setEntity(fromFileUpload(file, partName, null));
		// An error status or 401 raises before the body is read; otherwise the body must be read
		// below to free the connection.
		HttpResponse response = moebConnection.doRequest(post);
		String json = EntityUtils.toString(response.getEntity());
		response.getEntity().consumeContent();
		return JSONUtils.fromJson(json, getClass().getClassLoader());
	}
}
