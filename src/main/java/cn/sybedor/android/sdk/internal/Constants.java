package cn.sybedor.android.sdk.internal;

import android.net.Uri;

import cn.sybedor.android.utils.SystemProperties;

import java.net.InetSocketAddress;

/**
 * Switches and addresses of the cloud API.
 */
public class Constants {
	/** Builds with the debug consumer keys (MidConfig). */
	public static final boolean DEBUG_INTERNAL = false;

	/** Extra debug logging (GallaryDataProcessor). */
	public static final boolean DEBUG = false;

	/** The shipped address of the cloud API; the API names are appended to it. */
	public static final String API_HOST = "http://api.sybedor.cn/";

	/**
	 * Setting (system property) naming the server that takes the place of every shipped host, e.g.
	 * "http://127.0.0.1:8090". Unset, the shipped hosts are used.
	 */
	public static final String SERVER_SETTING = "ksc.mid.server";

	/**
	 * The url with its scheme, host and port taken from the {@link #SERVER_SETTING} setting when
	 * that is set, else the url as it is. "http://info.example/a?b" gives
	 * "http://127.0.0.1:8090/a?b".
	 */
	public static String host(String url) {
		String server = SystemProperties.get(SERVER_SETTING, "");
		if (server.length() == 0) {
			return url;
		}
		int start = url.indexOf("://");
		int end = url.indexOf('/', start < 0 ? 0 : start + 3);
		String server2 = server.endsWith("/") ? server.substring(0, server.length() - 1) : server;
		return server2 + (end < 0 ? "" : url.substring(end));
	}

	/** The host and port of the {@link #SERVER_SETTING} setting when set, else the ones given. */
	public static InetSocketAddress address(String host, int port) {
		Uri server = Uri.parse(SystemProperties.get(SERVER_SETTING, ""));
		return server.getHost() == null ? new InetSocketAddress(host, port)
				: new InetSocketAddress(server.getHost(), server.getPort() < 0 ? port : server.getPort());
	}
}
