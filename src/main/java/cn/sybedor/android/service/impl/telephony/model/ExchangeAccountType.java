package cn.sybedor.android.service.impl.telephony.model;

import android.content.Context;

/**
 * Contacts of an Exchange account: always known and writable.
 */
public class ExchangeAccountType extends AccountType {

	public ExchangeAccountType(Context context, String authenticatorPackageName) {
		accountType = "com.android.exchange";
	}

	@Override
	public boolean isInitialized() {
		return true;
	}

	@Override
	public boolean areContactsWritable() {
		return true;
	}
}
