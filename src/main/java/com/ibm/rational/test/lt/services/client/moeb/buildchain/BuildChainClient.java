/*
 * Client for the server's IBuildChainService, which uploads application files for a build, polls
 * or cancels that build, and downloads built application, browser and icon files. The three
 * shorter uploadFile overloads feed into the ten-argument one, directly or through the
 * three-argument form. That method assembles a multipart POST, adding each optional part only when
 * its argument is set, and decodes the JSON reply through fromIFrameResponse. The other calls are
 * GETs: JSON replies are read, the entity is consumed and the result is cast, while binary replies
 * go to toFileDownload. Only the connection from MoebAbstractClient is shared between calls.
 */
package com.ibm.rational.test.lt.services.client.moeb.buildchain;

import static com.ibm.rational.test.lt.services.client.moeb.MoebServiceConnection.CHARSET_DEFAULT;

import com.ibm.rational.test.lt.core.moeb.model.transfer.buildchain.ApplicationUploadResult;
import com.ibm.rational.test.lt.core.moeb.model.transfer.buildchain.BuildCancellation;
import com.ibm.rational.test.lt.core.moeb.model.transfer.buildchain.BuildProgress;
import com.ibm.rational.test.lt.core.moeb.services.FileDownload;
import com.ibm.rational.test.lt.core.moeb.services.FileUpload;
import com.ibm.rational.test.lt.core.moeb.services.buildchain.ApplicationFileKind;
import com.ibm.rational.test.lt.core.moeb.services.transfer.json.JSONUtils;
import com.ibm.rational.test.lt.core.moeb.services.transfer.json.JSONUtils.JSONException;
import com.ibm.rational.test.lt.core.moeb.services.transfer.utils.UriUtil;
import com.ibm.rational.test.lt.services.client.moeb.CustomMultipartEntity.ProgressListener;
import com.ibm.rational.test.lt.services.client.moeb.MoebAbstractClient;
import com.ibm.rational.test.lt.services.client.moeb.MoebServiceConnection;
import com.ibm.rational.test.lt.services.client.moeb.MoebServiceConnection.MoebNotLoggedInException;
import com.ibm.rational.test.lt.services.client.moeb.MoebServiceConnection.MoebServerException;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.util.EntityUtils;

public class BuildChainClient extends MoebAbstractClient {
	public BuildChainClient(MoebServiceConnection rmotConnection) {
		super(rmotConnection);
	}

	/** Upload a file and get info about the uploaded application*/
	public ApplicationUploadResult uploadFile(FileUpload uploadedFile, String appDescription) throws IOException, MoebServerException, MoebNotLoggedInException, ParseException, JSONException {
		// Delegates with no progress listener.
		return uploadFile(uploadedFile, appDescription, null);
	}
	
	/**
	 * Upload an application to the server
	 */
	public ApplicationUploadResult uploadFile(FileUpload uploadedFile, String appDescription, String workspaceFolder, boolean forceRebuild, FileUpload signingKeystore, String signingKeyStorePassword, String signingAlias, String signingAliasPassword, boolean keepData) throws IOException, MoebServerException, MoebNotLoggedInException, ParseException, JSONException {
		// Same as the full form, with no progress listener.
		return uploadFile(uploadedFile, appDescription, workspaceFolder, forceRebuild, signingKeystore, signingKeyStorePassword, signingAlias, signingAliasPassword, keepData, null);
	}
	
	/** Upload a file and get info about the uploaded application*/
	public ApplicationUploadResult uploadFile(FileUpload uploadedFile, String appDescription, ProgressListener progressListener) throws IOException, MoebServerException, MoebNotLoggedInException, ParseException, JSONException {
		// Defaults: no workspace folder, no forced rebuild, no signing and keepData false. Tracing
		// these through the full overload, only the appfile and appdescription parts are sent.
		return uploadFile(uploadedFile, appDescription, null, false, null, null, null, null, false, progressListener);
	}
	
	/**
	 * Builds the multipart body one part at a time, and the server sees optional fields only when
	 * they are present. For example, forceRebuild=true adds a forcerebuild part holding "true",
	 * while false adds nothing rather than an explicit "false".
	 */
	public ApplicationUploadResult uploadFile(FileUpload uploadedFile, String appDescription, String workspaceFolder, boolean forceRebuild, FileUpload signingKeystore, String signingKeyStorePassword, String signingAlias, String signingAliasPassword, boolean keepData, ProgressListener progressListener) throws IOException, MoebServerException, MoebNotLoggedInException, ParseException, JSONException {
		HttpPost post = new HttpPost(
				moebConnection.getServerUrlBase()
				+ "/moeb/service/com.ibm.rational.test.lt.core.moeb.services.buildchain.IBuildChainService/"
				+ "?action=upload"
			);
		// fromFileUpload creates the entity with the application file under the appfile part and
		// is given the listener, which is null in the overloads without one.
		MultipartEntity upload = fromFileUpload(uploadedFile, "appfile", progressListener);
		upload.addPart("appdescription", new StringBody(appDescription, "text/plain", CHARSET_DEFAULT));
		if(workspaceFolder != null)
			upload.addPart("workspacefolder", new StringBody(workspaceFolder, "text/plain", CHARSET_DEFAULT));
		if(forceRebuild)
			upload.addPart("forcerebuild", new StringBody("true","text/plain", CHARSET_DEFAULT));
		// The four signing parts are added together and only when a keystore is given; the
		// keystore file is sent with its own MIME type from the FileUpload.
		if(signingKeystore != null) {
			upload.addPart("signingkeystore", new FileBody(signingKeystore.file, signingKeystore.mimeType));
			upload.addPart("signingkeystorepassword", new StringBody(signingKeyStorePassword,"text/plain", CHARSET_DEFAULT));
			upload.addPart("signingalias", new StringBody(signingAlias,"text/plain", CHARSET_DEFAULT));
			upload.addPart("signingaliaspassword", new StringBody(signingAliasPassword,"text/plain", CHARSET_DEFAULT));
		}
		if(keepData)
			upload.addPart("keepdata", new StringBody("true","text/plain", CHARSET_DEFAULT));
		post.setEntity(upload);
		HttpResponse resp = moebConnection.doRequest(post);
		// The JSON text is taken from the POST response through fromIFrameResponse, not read
		// straight from the entity with EntityUtils as in the GET calls.
		String json = fromIFrameResponse(resp);
		return (ApplicationUploadResult) JSONUtils.fromJson(json, getClass().getClassLoader());
	}
	
	/**
	 * Asks the server to cancel the build and returns the decoded BuildCancellation reply; the id
	 * is sent as the uid parameter.
	 */
	public BuildCancellation cancelBuild(String buildId) throws IOException, MoebServerException, MoebNotLoggedInException, JSONException {
		HttpGet get = new HttpGet(
			moebConnection.getServerUrlBase()
			+ "/moeb/service/com.ibm.rational.test.lt.core.moeb.services.buildchain.IBuildChainService/"
			+ "?action=buildCancel"
			// Build ID is the application UID
			+ "&uid=" + UriUtil.encode(buildId)
		);
		HttpResponse resp = moebConnection.doRequest(get);
		String json = EntityUtils.toString(resp.getEntity());
		resp.getEntity().consumeContent();
		return (BuildCancellation) JSONUtils.fromJson(json, getClass().getClassLoader());
	}
	
	/**
	 * Get the progress of the build
	 */
	public BuildProgress getBuildProgress(String buildId, int lastKnownProgress) throws IOException, MoebServerException, MoebNotLoggedInException, JSONException {
		// lastKnownProgress is appended as a plain decimal without encoding: an int of 40 becomes
		// "&progress=40" after the encoded uid.
		HttpGet get = new HttpGet(
			moebConnection.getServerUrlBase()
			+ "/moeb/service/com.ibm.rational.test.lt.core.moeb.services.buildchain.IBuildChainService/"
			+ "?action=buildProgress"
			// Build ID is the application UID
			+ "&uid=" + UriUtil.encode(buildId)
			+ "&progress=" + lastKnownProgress
		);
		HttpResponse resp = moebConnection.doRequest(get);
		String json = EntityUtils.toString(resp.getEntity());
		resp.getEntity().consumeContent();
		return (BuildProgress) JSONUtils.fromJson(json, getClass().getClassLoader());
	}
	
	/**
	 * Download the application file of a given kind
	 * @param buildId the id of the build from which to get the application code. Typically the application UID
	 * @param requestedKind the kind of file to get
	 * @return a non-null file download wrapper
	 */
	public FileDownload getApplicationFile(String buildId, ApplicationFileKind requestedKind) throws IOException, MoebServerException, MoebNotLoggedInException {
		// The kind is sent as its enum constant name, so renaming an ApplicationFileKind constant
		// changes the value the server receives.
		HttpGet get = new HttpGet(
				moebConnection.getServerUrlBase()
				+ "/moeb/service/com.ibm.rational.test.lt.core.moeb.services.buildchain.IBuildChainService/"
				+ "?action=getApplicationFile"
				+ "&uid=" + UriUtil.encode(buildId)
				+ "&kind=" + UriUtil.encode(requestedKind.name())
			);
		// Binary downloads use the three-argument doRequest with both flags true and pass the
		// unread response to toFileDownload; getBrowserFile and getApplicationIcon follow the same
		// path.
		HttpResponse resp = moebConnection.doRequest(get, true, true);
		return toFileDownload(resp);
	}
	
	/**
	 * Download the browser file of a given kind
	 * @param requestedKind the kind of file to get
	 * @return a non-null file download wrapper
	 */
	public FileDownload getBrowserFile(ApplicationFileKind requestedKind) throws IOException, MoebServerException, MoebNotLoggedInException{
		// No uid is sent, so the file requested depends only on the kind.
		HttpGet get = new HttpGet(
				moebConnection.getServerUrlBase()
				+ "/moeb/service/com.ibm.rational.test.lt.core.moeb.services.buildchain.IBuildChainService/"
				+ "?action=getBrowserFile"
				+ "&kind=" + UriUtil.encode(requestedKind.name())
			);
		HttpResponse resp = moebConnection.doRequest(get, true, true);
		return toFileDownload(resp);
	}
	
	/**
	 * Download the application icon. 
	 * @param appIconUrl the icon path of the application
	 * @return a non-null file download wrapper
	 */
	public FileDownload getApplicationIcon(String appIconUrl) throws IOException, MoebServerException, MoebNotLoggedInException {
		// Unlike ApplicationsClient.getApplicationIcon, which asks IApplicationService by
		// application uid, this asks the build chain service by the icon path, sent as the appIcon
		// parameter.
		HttpGet get = new HttpGet(
				moebConnection.getServerUrlBase()
				+ "/moeb/service/com.ibm.rational.test.lt.core.moeb.services.buildchain.IBuildChainService/"
				+ "?action=getApplicationIcon"
				+ "&appIcon=" + UriUtil.encode(appIconUrl)
			);
		HttpResponse resp = moebConnection.doRequest(get, true, true);
		return toFileDownload(resp);
	}
	
	/**
	 * Ask the server to close the workbench
	 */
	public void closeWorkbench() throws IOException, MoebServerException, MoebNotLoggedInException {
		HttpGet get = new HttpGet(
				moebConnection.getServerUrlBase()
				+ "/moeb/service/com.ibm.rational.test.lt.core.moeb.services.buildchain.IBuildChainService/"
				+ "?action=closeWorkbench"
			);
		 // Both doRequest flags are false here and the response is discarded, so the caller gets
		 // no confirmation beyond the absence of an exception.
		 moebConnection.doRequest(get, false, false);
	}
}
