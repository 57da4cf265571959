package cn.sybedor.android.sdk.oauth;

/**
 * The user's token, given once the user is signed in.
 */
public class AccessToken extends Token {
    public AccessToken(String key, String secret) {
        super(key, secret);
    }
}
