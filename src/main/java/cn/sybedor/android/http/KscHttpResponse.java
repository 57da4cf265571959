/*
 * Wraps an Apache response together with its request address. The entity's body is read fully into
 * memory on the first getContent call, and the same bytes are returned after that.
 * getContentString and dump build on this cached copy, so the stream is read only once.
 */
package cn.sybedor.android.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

import cn.sybedor.android.utils.FileUtils;

/**
 * An answer: its status, the Apache response and the body, read once on first use.
 */
public class KscHttpResponse {
	private final HttpResponse mResponse;
	private final String mUrl;
	private byte[] mContent;

	public KscHttpResponse(String url, HttpResponse response) {
		mUrl = url;
		mResponse = response;
	}

	public int getStatusCode() {
		return mResponse.getStatusLine().getStatusCode();
	}

	public HttpResponse getResponse() {
		return mResponse;
	}

	/**
	 * Synchronized so that two threads cannot both read the stream. A response without an entity
	 * gives an empty array.
	 */
	public synchronized byte[] getContent() throws IOException {
		if (mContent == null) {
			HttpEntity entity = mResponse.getEntity();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (entity != null) {
				InputStream in = entity.getContent();
				try {
					FileUtils.copy(in, out);
				} finally {
					// The stream is closed even when the copy fails; mContent then stays null, so
					// a later call reads again.
					in.close();
				}
			}
			mContent = out.toByteArray();
		}
		return mContent;
	}

	public String getContentString() throws IOException {
		return new String(getContent(), "UTF-8");
	}

	/** Status line, address and body, for error messages. */
	public String dump() {
		String body;
		try {
			body = getContentString();
		} catch (IOException e) {
			// The error text takes the place of the body, so dump never throws.
			body = String.valueOf(e);
		}
		return mResponse.getStatusLine() + " " + mUrl + " " + body;
	}
}
