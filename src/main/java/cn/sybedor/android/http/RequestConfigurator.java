package cn.sybedor.android.http;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * Sets up each request before it is sent, e.g. with the default headers.
 */
public interface RequestConfigurator {
	void setupRequest(HttpClient client, HttpUriRequest request);
}
