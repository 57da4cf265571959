package cn.sybedor.android.sdk.internal;

import cn.sybedor.android.http.KscHttpRequest.HttpMethod;
import cn.sybedor.android.sdk.oauth.OAuthSession.SignType;

import java.util.Arrays;
import java.util.HashSet;

/**
 * How one API is called: its name, method, address (relative to the API host unless absolute),
 * how it is signed, whether a failed connection is tried again, which values go in the query and
 * which in the body, which keys the answer must hold and how the answer is checked.
 */
public class ApiConfig {
	/** A connection failure is tried once more. */
	public static final int CLIENT_RESEND = 3;

	public final String name;
	public final HttpMethod method;
	public final String uri;
	public final SignType signType;
	public final int resendPolicy;
	final HashSet<String> querys = new HashSet<String>();
	final HashSet<String> posts = new HashSet<String>();
	final HashSet<String> required = new HashSet<String>();
	String[] requires = new String[0];
	ResponseVerifier verifier = new ApiVerifier();

	public ApiConfig(String name, HttpMethod method, String uri, SignType signType, int resendPolicy) {
		this.name = name;
		this.method = method;
		this.uri = uri;
		this.signType = signType;
		this.resendPolicy = resendPolicy;
	}

	/** Keys sent in the body; with required true each must be given. */
	public ApiConfig setPosts(boolean required, String... keys) {
		posts.addAll(Arrays.asList(keys));
		if (required) {
			this.required.addAll(Arrays.asList(keys));
		}
		return this;
	}

	/** Keys sent in the query; with required true each must be given. */
	public ApiConfig setQuerys(boolean required, String... keys) {
		querys.addAll(Arrays.asList(keys));
		if (required) {
			this.required.addAll(Arrays.asList(keys));
		}
		return this;
	}

	/** Keys the answer must hold. */
	public ApiConfig setRequires(String... keys) {
		requires = keys;
		return this;
	}

	public ApiConfig setVerifyer(ResponseVerifier verifier) {
		this.verifier = verifier;
		return this;
	}
}
