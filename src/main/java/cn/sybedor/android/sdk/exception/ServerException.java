package cn.sybedor.android.sdk.exception;

/**
 * The server answered with an unexpected HTTP status. The error code is 503000 plus the status
 * (503504 for a gateway timeout); the dump is the response as text.
 */
public class ServerException extends KscException {
    private static final long serialVersionUID = 1L;

    private final int mStatusCode;

    public ServerException(int statusCode, String dump) {
        this(statusCode, 503000 + statusCode, dump);
    }

    protected ServerException(int statusCode, int errorCode, String msg) {
        super(errorCode, msg);
        mStatusCode = statusCode;
    }

    public int getStatusCode() {
        return mStatusCode;
    }
}
