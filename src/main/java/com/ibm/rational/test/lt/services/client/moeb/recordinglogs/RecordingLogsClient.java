/*
 * Uploads a recording log file to the workbench's recording log service as a multipart post, with
 * the application, device and recording ids in the query, and decodes the JSON status it answers.
 */
package com.ibm.rational.test.lt.services.client.moeb.recordinglogs;

import com.ibm.rational.test.lt.core.moeb.model.transfer.status.StatusMessage;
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
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;

/**
 * Client for the recording log service.
 */
public class RecordingLogsClient extends MoebAbstractClient {
	public RecordingLogsClient(MoebServiceConnection rmotConnection) {
		super(rmotConnection);
	}

	/**
	 * Upload the log of a recording made on a device; the workbench makes it a test of the
	 * application.
	 */
	public StatusMessage uploadLog(FileUpload uploadedFile, String autUid, String deviceUid, String recordingUid) throws IOException, MoebServerException, MoebNotLoggedInException, JSONException {
		// The three ids go URI-encoded in the query; the autUid argument is sent as the appUid
		// parameter.
		HttpPost post = new HttpPost(moebConnection.getServerUrlBase() + "/moeb/service/com.ibm.rational.test.lt.core.moeb.services.recordinglogs.IRecordingLogsService/?action=upload"
				+ "&appUid=" + UriUtil.encode(autUid) + "&deviceUid=" + UriUtil.encode(deviceUid) + "&recordingUid=" + UriUtil.encode(recordingUid));
		// The file goes in the part named logfile. With no progress listener, the body is written
		// as a plain MultipartEntity.
		post.setEntity(fromFileUpload(uploadedFile, "logfile", null));
		// Error statuses raise MoebServerException and a 401 raises MoebNotLoggedInException, both
		// before the body is read.
		HttpResponse response = moebConnection.doRequest(post);
		String json = EntityUtils.toString(response.getEntity());
		response.getEntity().consumeContent();
		// Decoded as the type the reply names, with this class's loader. A reply that is not a
		// StatusMessage fails the cast.
		return (StatusMessage) JSONUtils.fromJson(json, getClass().getClassLoader());
	}
}
