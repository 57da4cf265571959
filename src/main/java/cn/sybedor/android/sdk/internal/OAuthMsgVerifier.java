/*
 * Accepts an answer only once ApiVerifier's checks pass and its JSON "msg" is acceptable; OAuthApi
 * uses it for upload requests and for upload parts, which also accept "offset".
 */
package cn.sybedor.android.sdk.internal;

import cn.sybedor.android.http.KscHttpResponse;
import cn.sybedor.android.sdk.exception.KscException;
import cn.sybedor.android.sdk.exception.KscRuntimeException;
import cn.sybedor.android.sdk.exception.ServerMsgException;

import java.util.Map;

/**
 * As ApiVerifier, and the answer's "msg" must be "ok" or one of the given values, in any case.
 */
public class OAuthMsgVerifier extends ApiVerifier {
	private final String[] mOkMsgs;

	/**
	 * With no values given, "ok" is the only accepted message.
	 */
	public OAuthMsgVerifier(String... okMsgs) {
		mOkMsgs = okMsgs;
	}

	@Override
	public void verify(KscHttpResponse response, boolean appendMode)
			throws KscException, KscRuntimeException, InterruptedException {
		super.verify(response, appendMode);
		Map<String, Object> map = ApiDataHelper.contentToMap(response);
		// An absent "msg" stays null, which equalsIgnoreCase never matches, so such an answer is
		// always thrown.
		String msg = map.get("msg") == null ? null : map.get("msg").toString();
		if ("ok".equalsIgnoreCase(msg)) {
			return;
		}
		for (String ok : mOkMsgs) {
			if (ok.equalsIgnoreCase(msg)) {
				return;
			}
		}
		throw new ServerMsgException(response.getStatusCode(), msg, response.dump());
	}
}
