package cn.sybedor.android.service.impl.telephony.model;

import android.content.Context;

/**
 * Contacts of a Google account: always known and writable.
 */
public class GoogleAccountType extends AccountType {

	public GoogleAccountType(Context context, String authenticatorPackageName) {
		accountType = "com.google";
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
