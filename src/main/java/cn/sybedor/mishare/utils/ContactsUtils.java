package cn.sybedor.mishare.utils;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;
import android.text.TextUtils;

/**
 * Finds the contact that owns a phone number.
 */
public class ContactsUtils {

	public static class Contact {
		public String mDisplayName;
		public String mPhotoUri;
	}

	/**
	 * Null when the number is empty, no contact has it, or contacts can't be read.
	 */
	public static Contact querryContactByPhoneNumber(ContentResolver resolver, String number) {
		if (TextUtils.isEmpty(number)) {
			return null;
		}
		Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		Cursor c = null;
		try {
			c = resolver.query(uri, new String[] { PhoneLookup.DISPLAY_NAME, PhoneLookup.PHOTO_URI },
					null, null, null);
			if (c != null && c.moveToFirst()) {
				Contact contact = new Contact();
				contact.mDisplayName = c.getString(0);
				contact.mPhotoUri = c.getString(1);
				return contact;
			}
		} catch (RuntimeException e) {
			// no contacts provider, or no permission to read it
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return null;
	}
}
