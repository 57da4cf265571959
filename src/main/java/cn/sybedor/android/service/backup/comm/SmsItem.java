/*
 * Carries one SMS across a Parcel: writeToParcel writes address, type, body, subject and date in
 * that order, the Parcel constructor reads them back in the same order, and CREATOR calls that
 * constructor.
 */
package cn.sybedor.android.service.backup.comm;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A single SMS of a thread: address, type (1 inbox, 2 sent), body, subject and date in ms.
 */
public class SmsItem implements Parcelable {
	private String mAddress = null;
	/**
	 * Boxed, but only ever set from an int, so the writeInt in writeToParcel never unboxes a null.
	 */
	private Integer mType = 0;
	private String mBody = null;
	private String mSubject = null;
	private long mDate = 0;

	public SmsItem() {
	}

	/**
	 * Reads must follow writeToParcel's order; changing one without the other shifts every later
	 * field.
	 */
	public SmsItem(Parcel src) {
		mAddress = src.readString();
		mType = src.readInt();
		mBody = src.readString();
		mSubject = src.readString();
		mDate = src.readLong();
	}

	public void setAddress(String address) {
		mAddress = address;
	}

	public Integer getType() {
		return mType;
	}

	public void setType(int type) {
		mType = type;
	}

	public String getBody() {
		return mBody;
	}

	public void setBody(String body) {
		mBody = body;
	}

	public void setSubject(String subject) {
		mSubject = subject;
	}

	public long getDate() {
		return mDate;
	}

	public void setDate(long date) {
		mDate = date;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mAddress);
		dest.writeInt(mType);
		dest.writeString(mBody);
		dest.writeString(mSubject);
		dest.writeLong(mDate);
	}

	public static final Parcelable.Creator<SmsItem> CREATOR = new Parcelable.Creator<SmsItem>() {
		public SmsItem createFromParcel(Parcel source) {
			return new SmsItem(source);
		}

		public SmsItem[] newArray(int size) {
			return new SmsItem[size];
		}
	};
}
