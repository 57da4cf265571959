/*
 * Describes another package's contact account type from its installed sync adapter. The
 * constructor first checks that the package exists. readMetadata then looks through the package's
 * sync adapter services for CONTACTS_STRUCTURE XML and copies the root element's attributes into
 * the inherited accountType and dataSet. Only after that is mInitialized fixed.
 */
package cn.sybedor.android.service.impl.telephony.model;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.util.Log;

import java.util.List;

/**
 * Contacts of another package's sync adapter, read only. The package may describe the type in
 * the CONTACTS_STRUCTURE meta-data of its sync adapter service, whose root element gives the
 * accountType and dataSet attributes; an extension package counts only with that meta-data.
 */
public class ExternalAccountType extends AccountType {
	private static final String LOG_TAG = "ExternalAccountType";
	private static final String METADATA_CONTACTS = "android.provider.CONTACTS_STRUCTURE";

	private final boolean mInitialized;
	private boolean mHasContactsMetadata;

	public ExternalAccountType(Context context, String packageName, boolean isExtension) {
		PackageManager pm = context.getPackageManager();
		boolean installed = true;
		try {
			pm.getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			// When the package is missing, no meta-data is read, so mInitialized ends false.
			installed = false;
		}
		if (installed) {
			readMetadata(pm, packageName);
		}
		// Must follow readMetadata, which sets mHasContactsMetadata. An installed extension
		// without the meta-data gives false; an installed non-extension gives true either way.
		mInitialized = installed && (!isExtension || mHasContactsMetadata);
	}

	private void readMetadata(PackageManager pm, String packageName) {
		Intent intent = new Intent("android.content.SyncAdapter").setPackage(packageName);
		List<ResolveInfo> services = pm.queryIntentServices(intent, PackageManager.GET_META_DATA);
		if (services == null) return;
		for (ResolveInfo info : services) {
			XmlResourceParser parser = info.serviceInfo == null ? null
					: info.serviceInfo.loadXmlMetaData(pm, METADATA_CONTACTS);
			if (parser == null) continue;
			mHasContactsMetadata = true;
			try {
				// Skips to the root start tag; if the document ends first, getAttributeCount
				// returns -1 and the loop below reads nothing.
				while (parser.next() != XmlResourceParser.START_TAG
						&& parser.getEventType() != XmlResourceParser.END_DOCUMENT) {
				}
				for (int i = 0; i < parser.getAttributeCount(); i++) {
					String name = parser.getAttributeName(i);
					if ("accountType".equals(name)) {
						accountType = parser.getAttributeValue(i);
					} else if ("dataSet".equals(name)) {
						dataSet = parser.getAttributeValue(i);
					}
				}
			} catch (Exception e) {
				// A parse failure is logged; the flag stays true and any attribute already read is
				// kept.
				Log.w(LOG_TAG, "Bad contacts meta-data in " + packageName, e);
			} finally {
				parser.close();
			}
			// Stops at the first service that carries the meta-data, even when parsing it failed.
			return;
		}
	}

	@Override
	public boolean isInitialized() {
		return mInitialized;
	}

	@Override
	public boolean areContactsWritable() {
		return false;
	}

	public boolean hasContactsMetadata() {
		return mHasContactsMetadata;
	}
}
