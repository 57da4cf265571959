package cn.sybedor.android.sdk.exception;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.apache.http.NoHttpResponseException;
import org.apache.http.conn.ConnectTimeoutException;

public class ErrorHelper {

    /**
     * True when the failure, or one of its causes, comes from the network rather than the server
     * or this device.
     */
    public static boolean isNetworkException(Throwable tr) {
        for (Throwable t = tr; t != null; t = t.getCause() == t ? null : t.getCause()) {
            if (t instanceof SocketException || t instanceof SocketTimeoutException
                    || t instanceof UnknownHostException || t instanceof ConnectTimeoutException
                    || t instanceof NoHttpResponseException) {
                return true;
            }
        }
        return false;
    }
}
