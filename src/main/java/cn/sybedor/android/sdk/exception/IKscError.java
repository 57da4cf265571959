package cn.sybedor.android.sdk.exception;

/**
 * An error of the cloud service library: a numeric code (240106 token expired, 403000 local IO,
 * 504110 connect failure, ...) and a message without the code.
 */
public interface IKscError {
    int getErrorCode();

    String getSimpleMessage();
}
