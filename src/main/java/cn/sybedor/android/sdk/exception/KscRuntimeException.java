package cn.sybedor.android.sdk.exception;

/**
 * Unchecked error of the cloud service library, carrying an error code (500001: not logged in);
 * its code and messages are those of the KscException it is made with.
 */
public class KscRuntimeException extends RuntimeException implements IKscError {
    private static final long serialVersionUID = 1L;

    private final KscException mError;

    public KscRuntimeException(int errorCode, String msg) {
        this(new KscException(errorCode, msg));
    }

    private KscRuntimeException(KscException error) {
        super(error.getMessage());
        mError = error;
    }

    @Override
    public int getErrorCode() {
        return mError.getErrorCode();
    }

    @Override
    public String getSimpleMessage() {
        return mError.getSimpleMessage();
    }
}
