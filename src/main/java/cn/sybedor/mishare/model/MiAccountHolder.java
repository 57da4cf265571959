/*
 * Immutable pair of an account name and its token, both set once by the constructor.
 */
package cn.sybedor.mishare.model;

public class MiAccountHolder {

	private String mAccount;
	private String mToken;
	
	public MiAccountHolder(String account, String token) {
		this.mAccount = account;
		this.mToken = token;
	}
	
	public String getAccount() {
		return mAccount;
	}
	
	public String getToken() {
		return mToken;
	}
}
