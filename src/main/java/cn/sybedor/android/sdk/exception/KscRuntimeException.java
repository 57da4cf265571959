package cn.sybedor.android.sdk.exception;

/**
 * Unchecked error of the cloud service library, carrying an error code (500001: not logged in).
 */
public class KscRuntimeException extends RuntimeException implements IKscError {
    private static final long serialVersionUID = 1L;

    private final int mErrorCode;

    public KscRuntimeException(int errorCode, String msg) {
        super(msg);
        mErrorCode = errorCode;
    }

    @Override
    public int getErrorCode() {
        return mErrorCode;
    }

    @Override
    public String getSimpleMessage() {
        return super.getMessage();
    }

    @Override
    public String getMessage() {
        return "[" + mErrorCode + "] " + super.getMessage();
    }
}
