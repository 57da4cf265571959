package cn.sybedor.android.service.impl.telephony.model;

import java.util.Collection;
import java.util.Collections;

/**
 * A kind of contact account that a sync adapter serves, as AccountTypeManagerImpl loads it.
 */
public abstract class AccountType {
	public String accountType;
	public String dataSet;
	public int titleRes;
	public int iconRes;

	public abstract boolean isInitialized();

	public abstract boolean areContactsWritable();

	/**
	 * Packages that add more contact kinds to this type; none unless a subclass names them.
	 */
	public Collection<String> getExtensionPackageNames() {
		return Collections.emptyList();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "{" + accountType + "/" + dataSet + "}";
	}
}
