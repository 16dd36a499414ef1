/*
 * Fetches every test report recorded for a test from the server's report service, using the
 * connection inherited from MoebAbstractClient.
 */
package com.ibm.rational.test.lt.services.client.moeb.report;

import com.ibm.rational.test.lt.core.moeb.model.transfer.reports.TestReport;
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

public class ReportClient extends MoebAbstractClient {
	public ReportClient(MoebServiceConnection rmotConnection) {
		super(rmotConnection);
	}

	/**
	 * The test uid is escaped into the testuid parameter. The body is read through the inherited
	 * getUncompressedString helper, decoded with TestReport as the element class, and then cast to
	 * an array.
	 */
	public TestReport[] getAllReports(String testUid) throws IOException, MoebServerException, MoebNotLoggedInException, JSONException {
		HttpGet request = new HttpGet(moebConnection.getServerUrlBase() + "/moeb/service/com.ibm.rational.test.lt.core.moeb.services.reports.IReportService/?action=getTestReports"
				+"&testuid=" + UriUtil.encode(testUid));
		HttpResponse response = moebConnection.doRequest(request,true);	
		String json = getUncompressedString(response);
		// Consuming the entity after the body is read releases the response stream so the
		// connection can be reused.
		response.getEntity().consumeContent();
		return (TestReport[]) JSONUtils.fromJson(json, TestReport.class);
	}
}
