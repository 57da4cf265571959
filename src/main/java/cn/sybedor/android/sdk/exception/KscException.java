package cn.sybedor.android.sdk.exception;

import java.io.IOException;

/**
 * Checked error of the cloud service library, carrying an error code.
 */
public class KscException extends Exception implements IKscError {
    private static final long serialVersionUID = 1L;

    private final int mErrorCode;

    public KscException(int errorCode) {
        this(errorCode, null, null);
    }

    public KscException(int errorCode, String msg) {
        this(errorCode, msg, null);
    }

    public KscException(int errorCode, String msg, Throwable cause) {
        super(msg, cause);
        mErrorCode = errorCode;
    }

    /**
     * Wraps any failure: a KscException is returned as it is, another IKscError keeps its code,
     * a network failure gives 504110, another IOException 403000 and anything else 403999.
     */
    public static KscException newInstance(Throwable e, String msg) {
        if (e instanceof KscException) {
            return (KscException) e;
        }
        int code;
        if (e instanceof IKscError) {
            code = ((IKscError) e).getErrorCode();
        } else if (ErrorHelper.isNetworkException(e)) {
            code = 504110;
        } else if (e instanceof IOException) {
            code = 403000;
        } else {
            code = 403999;
        }
        return new KscException(code, msg == null && e != null ? e.getMessage() : msg, e);
    }

    /**
     * Same as {@link #newInstance(Throwable, String)}.
     */
    public static KscException newException(Throwable e, String msg) {
        return newInstance(e, msg);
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
