/*
 * Fetches a JavaScript source bundle of the requested kind from the server's web GUI service and
 * returns the response as a FileDownload. The one-element webUIPluginVersion array is both input
 * and output: its first element, if set, goes out as a request header, and it is overwritten with
 * the server's header value when the response carries one.
 */
package com.ibm.rational.test.lt.services.client.moeb.webgui;

import com.ibm.rational.test.lt.core.moeb.services.FileDownload;
import com.ibm.rational.test.lt.core.moeb.services.transfer.utils.UriUtil;
import com.ibm.rational.test.lt.services.client.moeb.MoebAbstractClient;
import com.ibm.rational.test.lt.services.client.moeb.MoebServiceConnection;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class WebGuiClient extends MoebAbstractClient {
	private static final String RTW_WEB_UI_PLUGIN_VERSION = "RTW-Web-UI-Plugin-Version";

	
	public WebGuiClient(MoebServiceConnection rmotConnection) {
		super(rmotConnection);
	}
	
	public FileDownload getJavascriptsSource(String source_kind, String[] webUIPluginVersion, long lastFetched) throws IOException, MoebServiceConnection.MoebServerException, MoebServiceConnection.MoebNotLoggedInException {
	    HttpGet request = new HttpGet(moebConnection.getServerUrlBase() + "/moeb/service/com.ibm.rational.test.lt.core.moeb.services.webgui.IWebGuiService/?action=getJavascriptsSource&source_kind=" + UriUtil.encode(source_kind));
		
	    setIfModifiedSince(request, lastFetched);
	
		// The header is sent only when the array exists, is non-empty and has a non-null first
		// element; a null or empty array simply skips it.
		if(webUIPluginVersion!=null && webUIPluginVersion.length > 0 && webUIPluginVersion[0] != null) {
			request.addHeader(RTW_WEB_UI_PLUGIN_VERSION, UriUtil.encode(webUIPluginVersion[0]));
		}
		// execute
		HttpResponse response = moebConnection.doRequest(request, false, true, true);
		// handle response
		if(webUIPluginVersion!=null && webUIPluginVersion.length > 0 ) {
			if(response.containsHeader(RTW_WEB_UI_PLUGIN_VERSION)) {
				webUIPluginVersion[0] = response.getFirstHeader(RTW_WEB_UI_PLUGIN_VERSION).getValue();
			}
		}
		return toFileDownload(response);
	}
	
}
