/*
 * Wraps the application endpoints of the server's IApplicationService as blocking HTTP GET calls
 * over the connection held by MoebAbstractClient. Each method builds a URL from the server base,
 * the service path and an action parameter, and sends it through moebConnection.doRequest. JSON
 * replies are read into a string, the entity is consumed, and the decoded object is cast to the
 * expected transfer type. The icon download instead hands the whole response to toFileDownload. No
 * state is kept beyond the connection, so the methods can be called in any order.
 */
package com.ibm.rational.test.lt.services.client.moeb.applications;

import com.ibm.rational.test.lt.core.moeb.model.transfer.applications.ApplicationAbstract;
import com.ibm.rational.test.lt.core.moeb.model.transfer.applications.ApplicationDetails;
import com.ibm.rational.test.lt.core.moeb.model.transfer.buildchain.ApplicationUploadResult;
import com.ibm.rational.test.lt.core.moeb.model.transfer.status.StatusMessage;
import com.ibm.rational.test.lt.core.moeb.model.transfer.utils.AbstractPageResponse;
import com.ibm.rational.test.lt.core.moeb.services.FileDownload;
import com.ibm.rational.test.lt.core.moeb.services.applications.IApplicationService;
import com.ibm.rational.test.lt.core.moeb.services.transfer.json.JSONUtils;
import com.ibm.rational.test.lt.core.moeb.services.transfer.json.JSONUtils.JSONException;
import com.ibm.rational.test.lt.core.moeb.services.transfer.utils.UriUtil;
import com.ibm.rational.test.lt.services.client.moeb.MoebAbstractClient;
import com.ibm.rational.test.lt.services.client.moeb.MoebServiceConnection;
import com.ibm.rational.test.lt.services.client.moeb.MoebServiceConnection.ExceptionReason;
import com.ibm.rational.test.lt.services.client.moeb.MoebServiceConnection.MoebNotLoggedInException;
import com.ibm.rational.test.lt.services.client.moeb.MoebServiceConnection.MoebServerException;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

public class ApplicationsClient extends MoebAbstractClient {
	public ApplicationsClient(MoebServiceConnection rmotConnection) {
		super(rmotConnection);
	}
	
	/** Get the application abstract*/
	public ApplicationAbstract getApplicationAbstract(String uid) throws IOException, MoebServerException, MoebNotLoggedInException, JSONException {
		// The uid is passed through UriUtil.encode before being appended, because it is placed
		// directly into the query string after "&uid=".
		HttpGet get = new HttpGet(
				moebConnection.getServerUrlBase()
				+ "/moeb/service/com.ibm.rational.test.lt.core.moeb.services.applications.IApplicationService/"
				+ "?action=abstract"
				+ "&uid=" + UriUtil.encode(uid)
			);
		HttpResponse resp = moebConnection.doRequest(get);
		// The body is read into a string before consumeContent releases the rest of the entity
		// stream; reversing the two would leave nothing to read.
		String json = EntityUtils.toString(resp.getEntity());
		resp.getEntity().consumeContent();
		// JSONUtils returns an untyped object and is given this class's loader; if the server
		// replies with some other transfer type, the cast throws ClassCastException.
		return (ApplicationAbstract) JSONUtils.fromJson(json, getClass().getClassLoader());
	}
	
	/** Get the application details*/
	public ApplicationDetails getApplicationDetails(String uid) throws IOException, MoebServerException, MoebNotLoggedInException, JSONException {
		// Same request shape as getApplicationAbstract, with only the action value changed to
		// details.
		HttpGet get = new HttpGet(
				moebConnection.getServerUrlBase()
				+ "/moeb/service/com.ibm.rational.test.lt.core.moeb.services.applications.IApplicationService/"
				+ "?action=details"
				+ "&uid=" + UriUtil.encode(uid)
			);
		HttpResponse resp = moebConnection.doRequest(get);
		String json = EntityUtils.toString(resp.getEntity());
		resp.getEntity().consumeContent();
		return (ApplicationDetails) JSONUtils.fromJson(json, getClass().getClassLoader());
	}
	
	/**
	 * Download the icon of the given application
	 * @param uid the id of the application from which to get the icon
	 * @return a non-null file download wrapper
	 */
	public FileDownload getApplicationIcon(String uid) throws IOException, MoebServerException, MoebNotLoggedInException, JSONException {
		HttpGet get = new HttpGet(
				moebConnection.getServerUrlBase()
				+ "/moeb/service/com.ibm.rational.test.lt.core.moeb.services.applications.IApplicationService/"
				+ "?action=appIcon"
				+ "&uid=" + UriUtil.encode(uid)
			);
		// Unlike the JSON calls, this uses the three-argument doRequest and does not read the body
		// here; the whole response goes to toFileDownload.
		HttpResponse resp = moebConnection.doRequest(get, true, true);
		return toFileDownload(resp);
	}
	
	/**
	 * Fetch list of applications
	 */
	@SuppressWarnings("unchecked")
	public AbstractPageResponse<ApplicationAbstract> getApplicationList(IApplicationService.GetApplicationListArgs query) throws IOException, MoebServerException, MoebNotLoggedInException, JSONException {
		StringBuilder url = new StringBuilder(
				moebConnection.getServerUrlBase()
				+ "/moeb/service/com.ibm.rational.test.lt.core.moeb.services.applications.IApplicationService/"
				+ "?action=list"
			);
		// A missing or empty query is rejected before any request is sent: query.query = "" throws
		// MoebServerException with BAD_QUERRY, and no network call happens.
		if(query.query == null || query.query.length() == 0)
			throw new MoebServerException(ExceptionReason.BAD_QUERRY, "missing query in GetApplicationListArgs");
		// The parameters built from the query object are appended directly after "?action=list",
		// once the check above has passed.
		url.append(getRequestParametersFromObject(query));
		HttpGet get = new HttpGet(url.toString());
		// This uses the two-argument doRequest, and the body is read through getUncompressedString
		// rather than EntityUtils.toString as in the other JSON calls here.
		HttpResponse resp = moebConnection.doRequest(get, true);
		String json = getUncompressedString(resp);
		resp.getEntity().consumeContent();
		// The unchecked cast checks only the outer AbstractPageResponse type at runtime; a wrong
		// element type shows up later, when items are read.
		return (AbstractPageResponse<ApplicationAbstract>) JSONUtils.fromJson(json, getClass().getClassLoader());
	}
	
	/**
	 * Delete the application with given UID
	 */
	public StatusMessage deleteApplication(String uid) throws IOException, MoebServerException, MoebNotLoggedInException, JSONException {
		// Deletion is requested with a plain GET carrying action=delete, and the outcome is
		// returned as a StatusMessage decoded from the JSON body.
		HttpGet get = new HttpGet(
				moebConnection.getServerUrlBase()
				+ "/moeb/service/com.ibm.rational.test.lt.core.moeb.services.applications.IApplicationService/"
				+ "?action=delete"
				+ "&uid=" + UriUtil.encode(uid)
			);
		HttpResponse resp = moebConnection.doRequest(get);
		String json = EntityUtils.toString(resp.getEntity());
		resp.getEntity().consumeContent();
		return (StatusMessage) JSONUtils.fromJson(json, getClass().getClassLoader());
	}
	
	/** create new web app*/
	public ApplicationUploadResult createWebApp(String webAppUrl) throws IOException, MoebServerException, MoebNotLoggedInException, JSONException {
		// The web app address is sent as the url parameter, encoded like the uids elsewhere; the
		// reply is the same ApplicationUploadResult type that BuildChainClient.uploadFile returns.
		HttpGet get = new HttpGet(
				moebConnection.getServerUrlBase()
				+ "/moeb/service/com.ibm.rational.test.lt.core.moeb.services.applications.IApplicationService/"
				+ "?action=newWebApp"
				+ "&url=" + UriUtil.encode(webAppUrl)
			);
		HttpResponse resp = moebConnection.doRequest(get);
		String json = EntityUtils.toString(resp.getEntity());
		resp.getEntity().consumeContent();
		return (ApplicationUploadResult) JSONUtils.fromJson(json, getClass().getClassLoader());
	}
}
