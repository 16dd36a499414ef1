/*
 * Sends log messages to the server's log service and fetches environment properties from it. Both
 * methods use the connection inherited from MoebAbstractClient. sendLog passes every field as a
 * query parameter and always decodes the reply. requestEnvironment checks the status and the
 * entity, and returns null when either check fails.
 */
package com.ibm.rational.test.lt.services.client.moeb.log;

import com.ibm.rational.test.lt.core.moeb.model.transfer.status.StatusMessage;
import com.ibm.rational.test.lt.core.moeb.services.transfer.json.JSONUtils;
import com.ibm.rational.test.lt.core.moeb.services.transfer.json.JSONUtils.JSONException;
import com.ibm.rational.test.lt.core.moeb.services.transfer.log.EnvProperty;
import com.ibm.rational.test.lt.core.moeb.services.transfer.utils.UriUtil;
import com.ibm.rational.test.lt.services.client.moeb.MoebAbstractClient;
import com.ibm.rational.test.lt.services.client.moeb.MoebServiceConnection;
import com.ibm.rational.test.lt.services.client.moeb.MoebServiceConnection.MoebNotLoggedInException;
import com.ibm.rational.test.lt.services.client.moeb.MoebServiceConnection.MoebServerException;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

public class LogClient extends MoebAbstractClient {
	public LogClient(MoebServiceConnection rmotConnection) {
		super(rmotConnection);
	}

	/**
	 * The string arguments are escaped with UriUtil.encode. The date is appended as its plain
	 * decimal value, since a long prints only digits and a minus sign.
	 */
	public StatusMessage sendLog(String loglvl, String component, String deviceUID, long date, String msg) throws IOException, MoebServerException, MoebNotLoggedInException, JSONException {
		HttpGet request = new HttpGet(moebConnection.getServerUrlBase() + "/moeb/service/com.ibm.rational.test.lt.core.moeb.services.log.ILogService/?action=log" + 
				"&logLvl=" + UriUtil.encode(loglvl) + "&logCmp=" + UriUtil.encode(component) + "&devUID=" + UriUtil.encode(deviceUID) +
				"&dateMsg=" + date + "&logMsg=" + UriUtil.encode(msg));
		HttpResponse response = moebConnection.doRequest(request);	
		
		String json = EntityUtils.toString(response.getEntity());
		response.getEntity().consumeContent();
		
		return (StatusMessage) JSONUtils.fromJson(json, getClass().getClassLoader());
	}

	public EnvProperty[] requestEnvironment() throws IOException, MoebServerException, MoebNotLoggedInException, JSONException {
		// This stays null unless the reply has status 200 and a non-null entity, so callers must
		// handle a null result.
		EnvProperty[] propertys=null;
		HttpGet request = new HttpGet(moebConnection.getServerUrlBase() + "/moeb/service/com.ibm.rational.test.lt.core.moeb.services.log.ILogService/?action=env");
		HttpResponse response = moebConnection.doRequest(request,true,true,true);
		int code = response.getStatusLine().getStatusCode();
		if(code==HttpStatus.SC_OK) {
			HttpEntity entity =response.getEntity();
			if(entity!=null) {
				String json = getUncompressedString(response);
				response.getEntity().consumeContent();		
				// Decoding is given the element class EnvProperty rather than a class loader, and
				// the result is cast to an EnvProperty array.
				propertys=(EnvProperty[]) JSONUtils.fromJson(json, EnvProperty.class);
			}			
		}		
		return  propertys; 
	}
}
