package cn.sybedor.android.sdk.oauth;

/**
 * An OAuth key and its secret.
 */
public class Token {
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
