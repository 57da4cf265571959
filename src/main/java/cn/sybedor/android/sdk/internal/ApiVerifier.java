/*
 * Checks an HTTP response by its status code. One code is accepted and returns normally. One error
 * code has its body parsed into an ErrorMsg so a detailed ServerMsgException can be thrown. Any
 * other code raises a ServerException carrying the dumped response.
 */
package cn.sybedor.android.sdk.internal;

import cn.sybedor.android.http.KscHttpResponse;
import cn.sybedor.android.sdk.exception.KscException;
import cn.sybedor.android.sdk.exception.KscRuntimeException;
import cn.sybedor.android.sdk.exception.ServerException;
import cn.sybedor.android.sdk.exception.ServerMsgException;
import cn.sybedor.android.sdk.model.ErrorMsg;
import cn.sybedor.android.utils.IObtainable;

import java.util.Map;

public class ApiVerifier extends ResponseVerifier {
	private static final int API_OK = 298;
	private static final int API_ERR = 599;

	@Override
	public void verify(KscHttpResponse response, boolean appendMode)
			throws KscException, KscRuntimeException, InterruptedException {
		int statusCode = response.getStatusCode();
		switch (statusCode) {
		case API_OK:
			return;
		case API_ERR:
			Map<String, Object> map = null;
			ErrorMsg errMsg = null;
			try {
				// A parse failure other than interruption is swallowed, leaving errMsg null, so
				// throwServerError falls back to a plain ServerException.
				map = ApiDataHelper.contentToMap(response);
				errMsg = ApiDataHelper.parser(response, map, ErrorMsg.class);
			} catch (InterruptedException e) {
				// Interruption is rethrown so the generic catch below cannot hide it.
				throw e;
			} catch (Exception e) {
				// do nothing
			} finally {
				// The parsed map is recycled whether or not parsing succeeded.
				if (map != null && map instanceof IObtainable) {
					((IObtainable) map).recycle();
				}
			}
			throwServerError(statusCode, errMsg, response);
			break;
		default:
			throw new ServerException(statusCode, response.dump());
		}
	}

	/**
	 * Never returns normally; callers reach it only to end with an exception.
	 */
	protected static void throwServerError(int statusCode, ErrorMsg errMsg,
			KscHttpResponse origResponse) throws ServerException,
			ServerMsgException {
		if (errMsg == null) {
			throw new ServerException(statusCode, origResponse.dump());
		}

		ServerMsgException err = new ServerMsgException(statusCode,
				errMsg.errCode, errMsg.errMsg, origResponse.dump());
		// server time mismatch: resync before rethrowing
		if (errMsg.errCode == 10026) {
			// syncServTime is inherited, and it runs before the exception leaves.
			syncServTime(origResponse.getResponse());
		}
		throw err;
	}

}
