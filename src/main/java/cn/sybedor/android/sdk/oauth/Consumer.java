/*
 * Carries an OAuth consumer key and secret, passing both unchanged to the Token constructor.
 */
package cn.sybedor.android.sdk.oauth;

public class Consumer extends Token {
	public Consumer(String key, String secret) {
		super(key, secret);
	}
}
