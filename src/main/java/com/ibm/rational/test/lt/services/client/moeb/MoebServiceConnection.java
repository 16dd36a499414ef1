/*
 * Wraps one HttpClient that all service clients share. Cookie handling is off in that client, so
 * the session cookie from login is kept here and added by hand to each request. Calls go in order:
 * login stores the cookie, doRequest sends each request with it and turns error statuses into
 * exceptions, and logout or dispose drop it. A 401 on any request also drops it, so isLoggedIn is
 * false until the next login. Gzip is asked for only when the caller chooses, and the static
 * helpers decompress replies.
 */
package com.ibm.rational.test.lt.services.client.moeb;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.entity.GzipDecompressingEntity;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Connection to the workbench. It holds one HTTP client and the session cookie given at login,
 * which every request then carries. The clients of each service share one connection.
 */
public class MoebServiceConnection {
	/** Charset of the text sent to the workbench */
	public static final Charset CHARSET_DEFAULT = StandardCharsets.UTF_8;

	public static enum ExceptionReason { BAD_QUERRY, NOT_FOUND, SERVER_ERROR };

	/** The workbench refused the request because no session is open */
	public static class MoebNotLoggedInException extends Exception {
		private static final long serialVersionUID = 1L;

		public MoebNotLoggedInException(String message) {
			super(message);
		}
	}

	/** The workbench answered with an error status; the message is the text of its reply */
	public static class MoebServerException extends Exception {
		private static final long serialVersionUID = 1L;
		/**
		 * Set by toReason from the status code, so callers can tell a bad query or a missing
		 * resource from other failures.
		 */
		private final ExceptionReason reason;

		public MoebServerException(ExceptionReason reason, String message) {
			super(message);
			this.reason = reason;
		}

		public ExceptionReason getReason() {
			return reason;
		}
	}

	private final String serverUrlBase;
	/**
	 * Compression and cookies are handled here, not by the client. Only the http scheme is
	 * registered: on Android the platform's own org.apache.http.conn.ssl classes shadow those of
	 * HttpClient, which then cannot set up its TLS socket factory.
	 */
	private final CloseableHttpClient httpClient = HttpClients.custom().disableContentCompression().disableCookieManagement()
			.setConnectionManager(new PoolingHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create().register("http", PlainConnectionSocketFactory.getSocketFactory()).build()))
			.build();
	/** "MOEBSESSION=token" while logged in, null otherwise */
	private volatile String sessionCookie;

	public MoebServiceConnection(String serverUrl) {
		// Only one trailing slash is removed, so appending paths such as /moeb/login gives no
		// double slash.
		this.serverUrlBase = serverUrl.endsWith("/") ? serverUrl.substring(0, serverUrl.length() - 1) : serverUrl;
	}

	/** @return the workbench URL, without trailing slash */
	public String getServerUrlBase() {
		return serverUrlBase;
	}

	/**
	 * Opens a session on the workbench.
	 * @return false when the workbench refuses the credentials
	 */
	public boolean login(String user, String password) throws IOException, MoebServerException {
		HttpPost post = new HttpPost(serverUrlBase + "/moeb/login");
		// Credentials go as a URL-encoded form in UTF-8.
		post.setEntity(new UrlEncodedFormEntity(Arrays.asList(new BasicNameValuePair("username", user), new BasicNameValuePair("password", password)), CHARSET_DEFAULT));
		HttpResponse response = httpClient.execute(post);
		int code = response.getStatusLine().getStatusCode();
		// The body is read before the status checks so the connection is freed whichever way the
		// method leaves; its text becomes the exception message.
		String text = EntityUtils.toString(response.getEntity());
		// Refused credentials are an answer, not an error: the caller gets false and the stored
		// cookie is left as it was.
		if(code == HttpStatus.SC_UNAUTHORIZED)
			return false;
		if(code != HttpStatus.SC_OK)
			throw new MoebServerException(toReason(code), text);
		// keep "name=value" of the cookie, without its attributes
		sessionCookie = response.getFirstHeader("Set-Cookie").getValue().split(";")[0].trim();
		return true;
	}

	/** Closes the session; it is dropped here whatever the workbench answers */
	public void logout() throws IOException {
		HttpGet get = new HttpGet(serverUrlBase + "/moeb/logout");
		// The current cookie is sent so the workbench can end that session.
		addSession(get);
		try {
			EntityUtils.consume(httpClient.execute(get).getEntity());
		} finally {
			// In finally, so a failed call still leaves the connection logged out here.
			sessionCookie = null;
		}
	}

	public boolean isLoggedIn() {
		return sessionCookie != null;
	}

	/** Closes the HTTP client; the connection cannot be used afterwards */
	public void dispose() {
		// Cleared first, so isLoggedIn is false even if closing fails.
		sessionCookie = null;
		try {
			httpClient.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Sends a request whose reply body the caller reads as plain text */
	public HttpResponse doRequest(HttpUriRequest request) throws IOException, MoebServerException, MoebNotLoggedInException {
		// No gzip, the body is left for the caller, and error statuses raise.
		return doRequest(request, false, true, false);
	}

	/**
	 * @param acceptGzip the workbench may compress the reply, which the caller then reads with
	 * MoebAbstractClient.getUncompressedString or toFileDownload
	 */
	public HttpResponse doRequest(HttpUriRequest request, boolean acceptGzip) throws IOException, MoebServerException, MoebNotLoggedInException {
		return doRequest(request, acceptGzip, true, false);
	}

	/**
	 * @param readEntity false when the caller reads nothing: the reply body is consumed here
	 */
	public HttpResponse doRequest(HttpUriRequest request, boolean acceptGzip, boolean readEntity) throws IOException, MoebServerException, MoebNotLoggedInException {
		return doRequest(request, acceptGzip, readEntity, false);
	}

	/**
	 * Sends a request in the session.
	 * @param acceptGzip the workbench may compress the reply (Content-Encoding: gzip)
	 * @param readEntity false when the caller reads nothing: the reply body is consumed here
	 * @param readStatus the caller reads the status itself (e.g. 304 after If-Modified-Since): an
	 * error status is returned instead of raising MoebServerException
	 * @throws MoebNotLoggedInException when the workbench knows no session for this connection
	 * @throws MoebServerException when the workbench answers an error status
	 */
	public HttpResponse doRequest(HttpUriRequest request, boolean acceptGzip, boolean readEntity, boolean readStatus) throws IOException, MoebServerException, MoebNotLoggedInException {
		// With no session, the request goes without a Cookie header.
		addSession(request);
		if(acceptGzip)
			request.setHeader("Accept-Encoding", "gzip");
		HttpResponse response = httpClient.execute(request);
		int code = response.getStatusLine().getStatusCode();
		// 401 is checked before readStatus, so even a caller that reads statuses itself gets the
		// exception and loses the cookie.
		if(code == HttpStatus.SC_UNAUTHORIZED) {
			sessionCookie = null;
			throw new MoebNotLoggedInException(readError(response));
		}
		// Only statuses of 400 and above raise; 3xx such as 304 reach the caller. readError reads
		// the body, which frees the connection.
		if(code >= HttpStatus.SC_BAD_REQUEST && !readStatus)
			throw new MoebServerException(toReason(code), readError(response));
		// Consuming the body returns the connection to the pool. A caller passing true must read
		// the entity itself, or the connection stays taken.
		if(!readEntity)
			EntityUtils.consume(response.getEntity());
		return response;
	}

	private void addSession(HttpUriRequest request) {
		// Read once into a local, since another thread may clear the volatile field between the
		// check and the use.
		String cookie = sessionCookie;
		if(cookie != null)
			request.setHeader("Cookie", cookie);
	}

	/**
	 * 400 gives BAD_QUERRY and 404 gives NOT_FOUND; any other error status, such as 403 or 500,
	 * gives SERVER_ERROR.
	 */
	private static ExceptionReason toReason(int code) {
		switch(code) {
		case HttpStatus.SC_BAD_REQUEST: return ExceptionReason.BAD_QUERRY;
		case HttpStatus.SC_NOT_FOUND: return ExceptionReason.NOT_FOUND;
		default: return ExceptionReason.SERVER_ERROR;
		}
	}

	private static String readError(HttpResponse response) throws IOException {
		HttpEntity entity = response.getEntity();
		// With no body, the message is the status line, such as HTTP/1.1 404 Not Found. Otherwise
		// it is the body in UTF-8, decompressed when gzipped.
		return entity == null ? response.getStatusLine().toString() : EntityUtils.toString(uncompressed(entity), CHARSET_DEFAULT);
	}

	/** @return the entity, decompressed when the workbench gzipped it */
	static HttpEntity uncompressed(HttpEntity entity) {
		// GzipDecompressingEntity inflates the content as it is read.
		return isGzip(entity) ? new GzipDecompressingEntity(entity) : entity;
	}

	static boolean isGzip(HttpEntity entity) {
		Header encoding = entity.getContentEncoding();
		// A missing Content-Encoding means not compressed; the value is compared ignoring case, so
		// GZIP also counts.
		return encoding != null && "gzip".equalsIgnoreCase(encoding.getValue());
	}
}
