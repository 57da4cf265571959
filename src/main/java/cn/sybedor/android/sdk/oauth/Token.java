/*
 * Keeps a key and its secret in final fields set once by the constructor and read through the two
 * getters; being Serializable, a token can be written out with both strings.
 */
package cn.sybedor.android.sdk.oauth;

import java.io.Serializable;

/**
 * An OAuth key and its secret.
 */
public class Token implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String mKey;
    private final String mSecret;

    public Token(String key, String secret) {
        mKey = key;
        mSecret = secret;
    }

    public String getKey() {
        return mKey;
    }

    public String getSecret() {
        return mSecret;
    }
}
