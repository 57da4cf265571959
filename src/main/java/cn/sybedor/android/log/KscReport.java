/*
 * Turns a throwable into a report. The throwable picks the report type, and the constructor fills
 * method, error code, message and stack-trace detail as string params. For server exceptions it
 * also adds the status code.
 */
package cn.sybedor.android.log;

import cn.sybedor.android.sdk.exception.ErrorHelper;
import cn.sybedor.android.sdk.exception.IKscError;
import cn.sybedor.android.sdk.exception.ServerException;
import cn.sybedor.android.sdk.exception.ServerMsgException;

/**
 * KSCClient中发生异常时使用的信息
 */
public class KscReport extends Report {

	private static final String KEY_ERR_CODE = "errCode";
	private static final String KEY_METHOD = "method";
	private static final String KEY_MSG = "msg";
	private static final String KEY_STATUS_CODE = "statusCode";

	private static final String TYPE_API_ERROR = "apiError";
	private static final String TYPE_CONNECT_ERROR = "connectFaild";
	private static final String TYPE_APIMSG_ERROR = "remoteReqFaild";
	private static final String TYPE_NETWORK_ERROR = "netError";

	public KscReport(String method, Throwable tr) {
		super(getType(tr));
		put(KEY_METHOD, method);
		// The error code is the IKscError code, -1 for null and 0 for any other throwable.
		put(KEY_ERR_CODE, String.valueOf(getErrCode(tr)));

		if (tr instanceof IKscError) {
			put(KEY_MSG, ((IKscError) tr).getSimpleMessage());
		} else {
			put(KEY_MSG, tr.getMessage());
		}
		// The full stack trace goes in detail, the one param that AbsReport trims when a UDP
		// string is too long.
		put(AbsReport.KEY_DETAIL, Log.getStackTraceString(tr));
		
		if (tr instanceof ServerMsgException) {
			int code = ((ServerMsgException) tr).getStatusCode();
			put(KEY_STATUS_CODE, String.valueOf(code));
		} else if (tr instanceof ServerException) {
			int code = ((ServerException) tr).getStatusCode();
			put(KEY_STATUS_CODE, String.valueOf(code));
		}
	}

	private int getErrCode(Throwable tr) {
		if (tr == null) {
			return -1;
		} else if (tr instanceof IKscError) {
			return ((IKscError) tr).getErrorCode();
		}
		return 0;
	}

	private static String getType(Throwable tr) {
		String type = TYPE_API_ERROR;
		if (tr != null) {
			// The checks run in order and the first match wins: a ServerMsgException first, then
			// an IKscError with code 504110, then anything ErrorHelper counts as a network error.
			// Any other throwable, and null, stays apiError.
			if (tr instanceof ServerMsgException) {
				type = TYPE_APIMSG_ERROR;
			} else if (tr instanceof IKscError
					&& ((IKscError) tr).getErrorCode() == 504110) {
				type = TYPE_CONNECT_ERROR;
			} else if (ErrorHelper.isNetworkException(tr)) {
				type = TYPE_NETWORK_ERROR;
			} else {
				type = TYPE_API_ERROR;
			}
		}
		return type;
	}
}
