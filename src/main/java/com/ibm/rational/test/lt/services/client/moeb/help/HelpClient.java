/*
 * Asks the workbench's help service for the address of a topic's page for a device OS, through the
 * shared connection, and returns the reply text as it comes.
 */
package com.ibm.rational.test.lt.services.client.moeb.help;

import com.ibm.rational.test.lt.core.moeb.services.transfer.utils.UriUtil;
import com.ibm.rational.test.lt.services.client.moeb.MoebAbstractClient;
import com.ibm.rational.test.lt.services.client.moeb.MoebServiceConnection;
import com.ibm.rational.test.lt.services.client.moeb.MoebServiceConnection.MoebNotLoggedInException;
import com.ibm.rational.test.lt.services.client.moeb.MoebServiceConnection.MoebServerException;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

/**
 * Client for the help service.
 */
public class HelpClient extends MoebAbstractClient {
	public HelpClient(MoebServiceConnection rmotConnection) {
		super(rmotConnection);
	}

	/**
	 * @param topic the help topic
	 * @param osName the name of the device OS type
	 * @return the absolute address of the help page of the topic
	 */
	public String getTopicAddress(String topic, String osName) throws IOException, MoebServerException, MoebNotLoggedInException {
		// Topic and OS name go URI-encoded as query parameters. Gzip is not asked for, so the
		// reply is read directly as text.
		HttpGet request = new HttpGet(moebConnection.getServerUrlBase() + "/moeb/service/com.ibm.rational.test.lt.core.moeb.services.help.IHelpService/?action=topicAddress"
				+ "&topic=" + UriUtil.encode(topic) + "&os=" + UriUtil.encode(osName));
		HttpResponse response = moebConnection.doRequest(request);
		// doRequest leaves the body to this method, so it is read here. Error statuses and 401
		// have already raised before this point.
		String address = EntityUtils.toString(response.getEntity());
		response.getEntity().consumeContent();
		return address;
	}
}
