package cn.sybedor.android.service.impl.telephony.model;

import android.accounts.Account;

/**
 * A contact account with the data set of its account type (null for the plain type).
 */
public class ContactAccount extends Account {
	public final String dataSet;

	public ContactAccount(String name, String type, String dataSet) {
		super(name, type);
		this.dataSet = dataSet;
	}

	/**
	 * The contact_sync key of a raw contact: unique over the client's accounts, e.g.
	 * "client:com.google:a@b.c:12", with "/dataSet" after the type when there is one.
	 */
	public String genSourceID(String clientName, String sid) {
		return clientName + ":" + type + (dataSet == null ? "" : "/" + dataSet)
				+ ":" + name + ":" + sid;
	}

	@Override
	public String toString() {
		return "ContactAccount{name=" + name + ", type=" + type + ", dataSet=" + dataSet + "}";
	}
}
