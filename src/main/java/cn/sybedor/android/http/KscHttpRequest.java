/*
 * Collects the parts of one HTTP request and turns them into an Apache request in build(). Query
 * values are encoded and appended to the address. For POST the body is chosen in this order: the
 * raw bytes from setBody if any, then url-encoded form pairs, then a multipart body when a File is
 * among the form values. GET sends neither form values nor body. Extra headers are added last,
 * once the body is chosen.
 */
package cn.sybedor.android.http;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicNameValuePair;

import cn.sybedor.android.utils.FileUtils;

/**
 * One request to build: method, address, query and form values, extra headers and an optional
 * raw body. A File among the form values makes the body multipart, with the file as a part.
 */
public class KscHttpRequest {

	public enum HttpMethod {
		GET, POST
	}

	private final HttpMethod mMethod;
	private final String mUrl;
	private final LinkedHashMap<String, String> mQuerys = new LinkedHashMap<String, String>();
	private final LinkedHashMap<String, Object> mPosts = new LinkedHashMap<String, Object>();
	private final LinkedHashMap<String, String> mHeaders = new LinkedHashMap<String, String>();
	private byte[] mBody;
	private int mBodyLength;
	/**
	 * HttpApi uses this as the read timeout in milliseconds and, capped at 30000, as the connect
	 * timeout.
	 */
	private int mTimeout = 30000;

	public KscHttpRequest(HttpMethod method, String url) {
		mMethod = method;
		mUrl = url;
	}

	public HttpMethod getMethod() {
		return mMethod;
	}

	/** The address without the query. */
	public String getUrl() {
		return mUrl;
	}

	public Map<String, String> getQuerys() {
		return mQuerys;
	}

	public Map<String, Object> getPosts() {
		return mPosts;
	}

	public void addQuery(String key, Object value) {
		// Stored as text at once, so String.valueOf turns a null value into "null".
		mQuerys.put(key, String.valueOf(value));
	}

	public void addPost(String key, Object value) {
		// Anything but a File is kept as its text; build relies on this when it casts form values
		// to String.
		mPosts.put(key, value instanceof File ? value : String.valueOf(value));
	}

	public void addHeader(String name, String value) {
		mHeaders.put(name, value);
	}

	/**
	 * Only the first length bytes of body are sent, and a non-null body makes build ignore the
	 * form values.
	 */
	public void setBody(byte[] body, int length) {
		mBody = body;
		mBodyLength = length;
	}

	public int getTimeout() {
		return mTimeout;
	}

	public void setTimeout(int timeoutMs) {
		mTimeout = timeoutMs;
	}

	/** True when the form values go as url-encoded pairs, which a signature covers. */
	public boolean isFormBody() {
		// A raw body takes precedence over the form values, and GET never carries a body, so both
		// rule out a form body.
		if (mMethod != HttpMethod.POST || mBody != null) {
			return false;
		}
		for (Object value : mPosts.values()) {
			if (value instanceof File) {
				return false;
			}
		}
		return true;
	}

	public HttpUriRequest build() throws IOException {
		StringBuilder url = new StringBuilder(mUrl);
		// An address that already holds a query gets the new pairs after '&'.
		char sep = mUrl.indexOf('?') < 0 ? '?' : '&';
		for (Map.Entry<String, String> e : mQuerys.entrySet()) {
			url.append(sep).append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(e.getValue(), "UTF-8"));
			sep = '&';
		}
		HttpUriRequest request;
		if (mMethod == HttpMethod.GET) {
			request = new HttpGet(url.toString());
		} else {
			HttpPost post = new HttpPost(url.toString());
			if (mBody != null) {
				ByteArrayEntity entity = new ByteArrayEntity(mBody, 0, mBodyLength);
				entity.setContentType("application/octet-stream");
				post.setEntity(entity);
			} else if (isFormBody()) {
				List<NameValuePair> pairs = new ArrayList<NameValuePair>();
				for (Map.Entry<String, Object> e : mPosts.entrySet()) {
					pairs.add(new BasicNameValuePair(e.getKey(), (String) e.getValue()));
				}
				post.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
			} else {
				post.setEntity(multipart());
			}
			request = post;
		}
		// Headers go on after the entity is set, so a Content-Type given here is added alongside
		// the entity's own.
		for (Map.Entry<String, String> e : mHeaders.entrySet()) {
			request.addHeader(e.getKey(), e.getValue());
		}
		return request;
	}

	private ByteArrayEntity multipart() throws IOException {
		// nanoTime varies from call to call, so each body gets its own boundary.
		String boundary = "----ksc" + System.nanoTime();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Map.Entry<String, Object> e : mPosts.entrySet()) {
			// Each part opens with the boundary line and its form-data name; a file part adds
			// filename and content type before the blank line.
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey() + "\"")
					.getBytes("UTF-8"));
			if (e.getValue() instanceof File) {
				File file = (File) e.getValue();
				out.write(("; filename=\"" + file.getName()
						+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
				// The file is copied into the same in-memory buffer, so the whole file is held in
				// memory until the request is built.
				FileUtils.writeTo(file, out);
			} else {
				out.write(("\r\n\r\n" + e.getValue()).getBytes("UTF-8"));
			}
			// Every part ends with CRLF before the next boundary line.
			out.write("\r\n".getBytes("UTF-8"));
		}
		// The final boundary carries the trailing "--" that ends the multipart body.
		out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
		ByteArrayEntity entity = new ByteArrayEntity(out.toByteArray());
		entity.setContentType("multipart/form-data; boundary=" + boundary);
		return entity;
	}
}
