/*
 * Sends device-management requests to the server's device service and decodes each JSON reply into
 * a transfer object. Each method builds a URL from the connection's base address, the device
 * service path and an action parameter, then sends it through the connection inherited from
 * MoebAbstractClient. It reads the body, releases the entity and casts the decoded result. Only
 * registerDevice posts a JSON body; the other calls pass their arguments in the query string.
 * getDeviceList also checks its query locally and reads the body through the inherited
 * getUncompressedString helper.
 */
package com.ibm.rational.test.lt.services.client.moeb.devices;

import com.ibm.rational.test.lt.core.moeb.model.transfer.devices.ChangeOwnershipResponse;
import com.ibm.rational.test.lt.core.moeb.model.transfer.devices.DeviceAbstract;
import com.ibm.rational.test.lt.core.moeb.model.transfer.devices.DeviceDetails;
import com.ibm.rational.test.lt.core.moeb.model.transfer.status.StatusMessage;
import com.ibm.rational.test.lt.core.moeb.model.transfer.utils.AbstractPageResponse;
import com.ibm.rational.test.lt.core.moeb.model.transfer.utils.RegisterResponse;
import com.ibm.rational.test.lt.core.moeb.services.devices.IDeviceService;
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
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

/**
 * Holds no state of its own; every call goes through the moebConnection field set by the
 * superclass constructor.
 */
public class DevicesClient extends MoebAbstractClient {
	
	public DevicesClient(MoebServiceConnection rmotConnection) {
		super(rmotConnection);
	}

	/**
	 * Requests the delete action for the given device uid and returns the server's status reply.
	 * The uid is escaped with UriUtil.encode so that characters such as & or spaces cannot split
	 * the query string.
	 */
	public StatusMessage deleteDevice( String uid) throws IOException, MoebServerException, MoebNotLoggedInException, JSONException {
		HttpGet request = new HttpGet(moebConnection.getServerUrlBase() + "/moeb/service/com.ibm.rational.test.lt.core.moeb.services.devices.IDeviceService/?action=delete" + "&uid=" + UriUtil.encode(uid));
		HttpResponse response = moebConnection.doRequest(request);		
		String json = EntityUtils.toString(response.getEntity());
		// The body is already copied into json, so consuming the entity here only releases the
		// response stream so the connection can be reused. It must come after toString, because
		// the content stream can be read only once.
		response.getEntity().consumeContent();
		
		// The cast is not checked against the JSON content: a reply that decodes to another type
		// throws ClassCastException here.
		return (StatusMessage) JSONUtils.fromJson(json, getClass().getClassLoader());
	}
	
	/**
	 * Sends the device details as a UTF-8 JSON request body rather than as query parameters, and
	 * returns the server's registration reply.
	 */
	public RegisterResponse registerDevice(DeviceDetails device) throws IOException, MoebServerException, MoebNotLoggedInException, JSONException {
		HttpPost request = new HttpPost(moebConnection.getServerUrlBase() + "/moeb/service/com.ibm.rational.test.lt.core.moeb.services.devices.IDeviceService/?action=register");
		
		String json = JSONUtils.toJson(device);
		final StringEntity entity = new StringEntity(json, "UTF-8"); 
		entity.setContentType("application/json"); 
		request.setEntity(entity);
		// The header carries the client's current clock as epoch milliseconds in decimal text;
		// pingDevice sends the same header.
		request.addHeader("Moeb-Device-Timestamp",Long.toString(System.currentTimeMillis()));
		
		HttpResponse response = moebConnection.doRequest(request);		
		json = EntityUtils.toString(response.getEntity());
		response.getEntity().consumeContent();
		
		return (RegisterResponse) JSONUtils.fromJson(json, getClass().getClassLoader());
	}
	
	/**
	 * A null state leaves out the state parameter entirely, so only ?action=ping&uid=X is sent. A
	 * non-null state appends &state= followed by the enum constant's name.
	 */
	public StatusMessage pingDevice(String uid, DeviceAbstract.State state) throws IOException, MoebServerException, MoebNotLoggedInException, JSONException {
		HttpGet request = new HttpGet(moebConnection.getServerUrlBase() + "/moeb/service/com.ibm.rational.test.lt.core.moeb.services.devices.IDeviceService/?action=ping" + "&uid=" + UriUtil.encode(uid)+(state!=null?"&state="+state.name():""));
		request.addHeader("Moeb-Device-Timestamp",Long.toString(System.currentTimeMillis()));
		HttpResponse response = moebConnection.doRequest(request);		
		String json = EntityUtils.toString(response.getEntity());		 
		response.getEntity().consumeContent();
		return (StatusMessage) JSONUtils.fromJson(json, getClass().getClassLoader());
	}
	
	/**
	 * Requests the takeOwnership action for the device uid and decodes the ownership-change reply.
	 */
	public ChangeOwnershipResponse takeOwnerShipOfDevice(String uid,String owner) throws IOException, MoebServerException, MoebNotLoggedInException, JSONException {
		HttpGet request = new HttpGet(moebConnection.getServerUrlBase() + "/moeb/service/com.ibm.rational.test.lt.core.moeb.services.devices.IDeviceService/?action=takeOwnership" + "&uid=" + UriUtil.encode(uid));
		HttpResponse response = moebConnection.doRequest(request);		
		String json = EntityUtils.toString(response.getEntity());
		response.getEntity().consumeContent();
		
		return (ChangeOwnershipResponse) JSONUtils.fromJson(json, getClass().getClassLoader());
	}
	
	/**
	 * Mirrors takeOwnerShipOfDevice but requests the releaseOwnership action; the reply has the
	 * same type.
	 */
	public ChangeOwnershipResponse releaseOwnerShipOfDevice(String uid,String owner) throws IOException, MoebServerException, MoebNotLoggedInException, JSONException {
		HttpGet request = new HttpGet(moebConnection.getServerUrlBase() + "/moeb/service/com.ibm.rational.test.lt.core.moeb.services.devices.IDeviceService/?action=releaseOwnership" + "&uid=" + UriUtil.encode(uid));
		HttpResponse response = moebConnection.doRequest(request);		
		String json = EntityUtils.toString(response.getEntity());
		response.getEntity().consumeContent();
		
		return (ChangeOwnershipResponse) JSONUtils.fromJson(json, getClass().getClassLoader());
	}
	
	/**
	 * Fetches the summary object for one device by uid and casts the decoded reply to
	 * DeviceAbstract.
	 */
	public DeviceAbstract getDeviceAbstract(String uid) throws IOException, MoebServerException, MoebNotLoggedInException, JSONException {
		HttpGet request = new HttpGet(moebConnection.getServerUrlBase() + "/moeb/service/com.ibm.rational.test.lt.core.moeb.services.devices.IDeviceService/?action=abstract" + "&uid=" + UriUtil.encode(uid));
		HttpResponse response = moebConnection.doRequest(request);		
		String json = EntityUtils.toString(response.getEntity());
		response.getEntity().consumeContent();
		
		return (DeviceAbstract) JSONUtils.fromJson(json, getClass().getClassLoader());
	}

	/**
	 * Returns the decoded AbstractPageResponse of DeviceDetails for the devices selected by
	 * argsObject.
	 */
	public AbstractPageResponse<DeviceDetails> getDeviceList(IDeviceService.GetDeviceListArgs argsObject ) throws IOException, MoebServerException, MoebNotLoggedInException, JSONException {
		StringBuilder url = new StringBuilder(moebConnection.getServerUrlBase() + "/moeb/service/com.ibm.rational.test.lt.core.moeb.services.devices.IDeviceService/?action=list");
		// A null or empty query is rejected locally with BAD_QUERRY before any request is built,
		// so the server never receives a list request without one.
		if(argsObject.query==null || argsObject.query.length()==0)
			throw new MoebServerException(ExceptionReason.BAD_QUERRY,"missing query in GetDeviceListArgs");
		// The inherited helper turns argsObject's fields into query parameters, which are appended
		// after action=list.
		url.append(getRequestParametersFromObject(argsObject));
		HttpGet request = new HttpGet(url.toString());		
		// Unlike the single-device calls, doRequest gets an extra true flag and the body is read
		// through the inherited getUncompressedString.
		HttpResponse response = moebConnection.doRequest(request,true);		
		String json = getUncompressedString(response);
		response.getEntity().consumeContent();		
		// The generic cast is unchecked: the element type DeviceDetails is not verified at
		// runtime.
		return (AbstractPageResponse<DeviceDetails>) JSONUtils.fromJson(json, getClass().getClassLoader());		
	}
}
