package cn.sybedor.android.sdk.exception;

/**
 * The server answered with an error message: its own error code and text, or a body msg that the
 * caller did not accept.
 */
public class ServerMsgException extends ServerException {
    private static final long serialVersionUID = 1L;

    public ServerMsgException(int statusCode, int errCode, String errMsg, String dump) {
        super(statusCode, errCode, errMsg);
    }

    public ServerMsgException(int statusCode, String msg, String detail) {
        super(statusCode, 503000 + statusCode, msg + ": " + detail);
    }
}
