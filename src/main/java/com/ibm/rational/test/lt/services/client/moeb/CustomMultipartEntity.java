/*
 * Wraps the output stream of a multipart upload so each write counts its bytes and reports the
 * whole-number percentage of the content length to a ProgressListener. The count lives in an
 * anonymous stream made for each writeTo call, so writing the same entity twice starts again from
 * 0.
 */
package com.ibm.rational.test.lt.services.client.moeb;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

/**
 * Multipart entity that tells its listener which percentage of its bytes has been sent.
 */
public class CustomMultipartEntity extends MultipartEntity {

	/** Told of the upload progress */
	public interface ProgressListener {
		/** @param percent part of the entity sent, 0 to 100, each value told once */
		void transferred(int percent);
	}

	private final ProgressListener listener;

	/** @param listener may be null */
	public CustomMultipartEntity(ProgressListener listener) {
		super();
		this.listener = listener;
	}

	@Override
	public void writeTo(OutputStream outstream) throws IOException {
		if(listener == null) {
			super.writeTo(outstream);
			return;
		}
		// Read once before writing. When it is not positive, every count gives 0, so the listener
		// hears 0 once and nothing more.
		final long total = getContentLength();
		super.writeTo(new FilterOutputStream(outstream) {
			private long written;
			private int lastPercent = -1;

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				out.write(b, off, len);
				count(len);
			}

			@Override
			public void write(int b) throws IOException {
				out.write(b);
				count(1);
			}

			private void count(int len) {
				written += len;
				// Integer division rounds down: with 2000 bytes in all, 512 written gives 25, 1999
				// gives 99, and only the last byte gives 100.
				int percent = total > 0 ? (int) (written * 100 / total) : 0;
				if(percent != lastPercent) {
					lastPercent = percent;
					listener.transferred(percent);
				}
			}
		});
	}
}
