package cn.sybedor.android.sdk.internal;

import android.content.Context;

import cn.sybedor.android.http.KscHttpRequest;
import cn.sybedor.android.http.KscHttpRequest.HttpMethod;
import cn.sybedor.android.http.KscHttpResponse;
import cn.sybedor.android.http.RequestConfigurator;
import cn.sybedor.android.sdk.exception.KscException;
import cn.sybedor.android.sdk.model.SyncInfo;

import java.util.Collection;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * Sends requests with one shared client, adding the default headers that the configurator puts in
 * the request's "ksc.default-headers" parameter. A failed connection is KscException 504110.
 */
@SuppressWarnings("deprecation")
public class HttpApi {
	private static HttpApi sInstance;

	private final DefaultHttpClient mClient;
	private final RequestConfigurator mConfigurator;

	private HttpApi(Context context) {
		PoolingClientConnectionManager manager = new PoolingClientConnectionManager();
		manager.setDefaultMaxPerRoute(16);
		manager.setMaxTotal(32);
		mClient = new DefaultHttpClient(manager);
		HttpProtocolParams.setUserAgent(mClient.getParams(), "KscSDK/" + cn.sybedor.android.sdk.PubConstants.SDKVersion);
		mConfigurator = new KscRequestConfigurator(context);
	}

	public static synchronized HttpApi getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new HttpApi(context.getApplicationContext() != null ? context.getApplicationContext() : context);
		}
		return sInstance;
	}

	/** Sends the request, set up by configurator (or the shared one when null), and reads the answer. */
	public KscHttpResponse execute(KscHttpRequest request, RequestConfigurator configurator)
			throws KscException, InterruptedException {
		KscHttpResponse response = open(request, configurator);
		try {
			response.getContent();
		} catch (Exception e) {
			throw fail(e, request);
		}
		// a cancel that came while the call was on the wire holds too
		if (Thread.interrupted()) {
			throw new InterruptedException();
		}
		return response;
	}

	/** As execute, leaving the body to be read from the response's entity. */
	public KscHttpResponse open(KscHttpRequest request, RequestConfigurator configurator)
			throws KscException, InterruptedException {
		try {
			HttpUriRequest req = request.build();
			HttpParams params = req.getParams();
			HttpConnectionParams.setConnectionTimeout(params, Math.min(request.getTimeout(), 30000));
			HttpConnectionParams.setSoTimeout(params, request.getTimeout());
			(configurator != null ? configurator : mConfigurator).setupRequest(mClient, req);
			Object headers = params.getParameter("ksc.default-headers");
			if (headers instanceof Collection) {
				for (Object header : (Collection<?>) headers) {
					req.addHeader((Header) header);
				}
			}
			HttpResponse response = mClient.execute(req);
			return new KscHttpResponse(request.getUrl(), response);
		} catch (Exception e) {
			throw fail(e, request);
		}
	}

	private static KscException fail(Exception e, KscHttpRequest request) throws InterruptedException {
		if (Thread.interrupted()) {
			throw new InterruptedException();
		}
		return KscException.newInstance(e, "request " + request.getUrl());
	}

	/**
	 * Long poll of a push address: waits up to timeoutMs for a change of the account's cursors.
	 */
	public SyncInfo sendPushRequest(String url, int timeoutMs) throws KscException, InterruptedException {
		KscHttpRequest request = new KscHttpRequest(HttpMethod.GET, Constants.host(url));
		request.addQuery("timeout", timeoutMs);
		request.setTimeout(timeoutMs + 30000);
		KscHttpResponse response = execute(request, null);
		new ApiVerifier().verify(response, false);
		return ApiDataHelper.parser(response, ApiDataHelper.contentToMap(response), SyncInfo.class);
	}
}
