/*
 * Gives the service clients one shared MoebServiceConnection and the helpers they use around it:
 * query strings and multipart bodies before a request, and text, unwrapped upload answers or
 * downloads after it. Downloads follow the two settings. With a pending folder, the body is copied
 * to a temp file there and progress is told. Without one, the caller gets the open stream. The
 * setters take effect from the next call that reads them.
 */
package com.ibm.rational.test.lt.services.client.moeb;

import com.ibm.rational.test.lt.core.moeb.services.FileDownload;
import com.ibm.rational.test.lt.core.moeb.services.FileUpload;
import com.ibm.rational.test.lt.core.moeb.services.transfer.utils.UriUtil;
import com.ibm.rational.test.lt.services.client.moeb.CustomMultipartEntity.ProgressListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Date;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.DateUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.message.BasicHeaderValueParser;
import org.apache.http.util.EntityUtils;

/**
 * Base of the clients of the workbench services: the shared connection and the helpers that
 * build requests and read replies.
 */
public abstract class MoebAbstractClient {
	protected MoebServiceConnection moebConnection;
	/** Folder where downloaded files are written; null keeps them as streams */
	private File pendingFolder;
	private IMoebDownloadProgress downloadProgress;

	public MoebAbstractClient(MoebServiceConnection moebConnection) {
		this.moebConnection = moebConnection;
	}

	/** @param pendingFolder folder where downloaded files are written, or null to get streams */
	public void setPendingFolder(File pendingFolder) {
		this.pendingFolder = pendingFolder;
	}

	/** @param downloadProgress told of the files written into the pending folder, may be null */
	public void setDownloadProgress(IMoebDownloadProgress downloadProgress) {
		this.downloadProgress = downloadProgress;
	}

	/** Reads the reply body as text, decompressing it when the workbench gzipped it */
	protected String getUncompressedString(HttpResponse response) throws IOException {
		// The entity is wrapped only when Content-Encoding is gzip, and the bytes are decoded as
		// UTF-8.
		return EntityUtils.toString(MoebServiceConnection.uncompressed(response.getEntity()), MoebServiceConnection.CHARSET_DEFAULT);
	}

	/**
	 * Turns a file reply into a download: written into the pending folder when one is set,
	 * otherwise left in a stream. A reply without body (304 Not Modified) gives a download with
	 * neither file nor stream.
	 */
	protected FileDownload toFileDownload(HttpResponse response) throws IOException {
		FileDownload download = new FileDownload();
		final HttpEntity entity = response.getEntity();
		if(entity == null)
			return download;
		// getLenient gives null instead of failing on a missing or unparsable Content-Type, which
		// leaves mimeType unset.
		ContentType type = ContentType.getLenient(entity);
		if(type != null)
			download.mimeType = type.getMimeType();
		if(pendingFolder == null) {
			// The caller owns this stream and must read and close it, or the pooled connection
			// stays taken.
			download.inputStream = MoebServiceConnection.uncompressed(entity).getContent();
			return download;
		}
		final String fileName = getFileName(response);
		// Read once into a local, so a setter call during the transfer does not change it midway.
		final IMoebDownloadProgress progress = downloadProgress;
		// counts the bytes as sent, before any decompression, to compare with the content length
		InputStream in = new FilterInputStream(entity.getContent()) {
			private long received;
			private int lastPercent = -1;

			@Override
			public int read() throws IOException {
				int b = super.read();
				count(b < 0 ? 0 : 1);
				return b;
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				int n = super.read(b, off, len);
				count(Math.max(n, 0));
				return n;
			}

			private void count(int n) {
				received += n;
				// Nothing is told at end of stream, or when the length is unknown (negative) or
				// zero. For example, with a length of 4000, 1000 bytes received gives 25, and each
				// later percent is told once.
				if(n > 0 && progress != null && entity.getContentLength() > 0) {
					int percent = (int) (received * 100 / entity.getContentLength());
					if(percent != lastPercent) {
						lastPercent = percent;
						progress.transferred(fileName, percent);
					}
				}
			}
		};
		// The gzip layer sits over the counter, so the file gets decompressed bytes while progress
		// follows the compressed ones the content length describes.
		if(MoebServiceConnection.isGzip(entity))
			in = new GZIPInputStream(in);
		// createTempFile adds a unique part after the prefix, so two downloads with the same name
		// do not overwrite each other, and the received name stays at the end after a dash.
		File file = File.createTempFile("download", "-" + fileName, pendingFolder);
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int n;
			while((n = in.read(buffer)) != -1)
				out.write(buffer, 0, n);
		} finally {
			// Closing the input releases the connection, and the finally block runs even when the
			// copy fails partway.
			out.close();
			in.close();
		}
		download.file = file;
		return download;
	}

	/** @return the file name of the Content-Disposition header, "file" without one */
	private static String getFileName(HttpResponse response) {
		if(response.containsHeader("Content-Disposition")) {
			String value = response.getFirstHeader("Content-Disposition").getValue();
			// Only the first header element is read, and its filename parameter is matched
			// ignoring case.
			for(NameValuePair param : BasicHeaderValueParser.parseElements(value, null)[0].getParameters()) {
				if("filename".equalsIgnoreCase(param.getName()))
					return new File(param.getValue()).getName();
			}
		}
		return "file";
	}

	/** Asks the workbench for a reply only when it changed after lastFetched (ms), if set (> 0) */
	protected void setIfModifiedSince(HttpRequestBase request, long lastFetched) {
		// The time is in ms since the epoch. formatDate writes the GMT date form HTTP headers use,
		// which drops the milliseconds.
		if(lastFetched > 0)
			request.setHeader("If-Modified-Since", DateUtils.formatDate(new Date(lastFetched)));
	}

	/** @return a multipart entity holding the file in the given part, telling the progress to the listener (may be null) */
	protected MultipartEntity fromFileUpload(FileUpload uploadedFile, String partName, ProgressListener progressListener) {
		// With a null listener, CustomMultipartEntity writes the body unwatched.
		CustomMultipartEntity entity = new CustomMultipartEntity(progressListener);
		entity.addPart(partName, new FileBody(uploadedFile.file, uploadedFile.mimeType));
		return entity;
	}

	/**
	 * Reads the reply of an upload. The workbench answers uploads as browsers read them in a
	 * hidden frame: an HTML page whose textarea holds the JSON, HTML-escaped. A body without
	 * textarea is taken whole as JSON.
	 */
	protected String fromIFrameResponse(HttpResponse response) throws IOException {
		String text = getUncompressedString(response);
		// The tag is matched exactly: lower case and without attributes.
		int start = text.indexOf("<textarea>");
		if(start < 0)
			return text;
		text = text.substring(start + "<textarea>".length(), text.indexOf("</textarea>", start));
		// &amp; is replaced last, so an escaped &amp;lt; becomes the text &lt; and not <.
		return text.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
	}

	/**
	 * @return "&name=value" for each public field of argsObject that is set (not null), values
	 * URI-encoded, array elements joined by commas
	 */
	protected String getRequestParametersFromObject(Object argsObject) {
		StringBuilder params = new StringBuilder();
		// getFields lists public fields only, inherited ones included. Primitive fields come back
		// boxed, so they are never null and are always sent.
		for(Field field : argsObject.getClass().getFields()) {
			if(Modifier.isStatic(field.getModifiers()))
				continue;
			Object value;
			try {
				value = field.get(argsObject);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
			if(value == null)
				continue;
			String text;
			// Arrays of any element type, primitive ones too, are read through reflection. For
			// example, an int array 1, 2, 3 gives the text 1,2,3 before encoding, and an empty
			// array gives an empty value.
			if(value.getClass().isArray()) {
				StringBuilder joined = new StringBuilder();
				for(int i = 0; i < Array.getLength(value); i++)
					joined.append(i > 0 ? "," : "").append(Array.get(value, i));
				text = joined.toString();
			} else {
				text = String.valueOf(value);
			}
			// Each pair starts with '&', so the result is appended after a query that already has
			// its first parameter. An object with no set field gives an empty string.
			params.append('&').append(field.getName()).append('=').append(UriUtil.encode(text));
		}
		return params.toString();
	}
}
