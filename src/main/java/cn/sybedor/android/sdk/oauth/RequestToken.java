/*
 * Carries an OAuth request token key and secret, passing both unchanged to the Token constructor.
 */
package cn.sybedor.android.sdk.oauth;

public class RequestToken extends Token {
	public RequestToken(String key, String secret) {
		super(key, secret);
	}
}
