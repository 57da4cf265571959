/*
 * Carries an account's identity, contact details and storage quota between processes as a
 * Parcelable. Values come in through the constructor or update and go out only through getters.
 * readFromParcel and writeToParcel must keep the same field order, because nothing in the parcel
 * marks which value is which.
 */
package cn.sybedor.android.service.aidl;

import android.os.Parcel;
import android.os.Parcelable;

public class UserInfo implements Parcelable {
    /**
     * -1 marks an id, size limit or quota that is not yet known; used quota starts at 0 instead.
     */
    private long mUserId = -1;
    private String mUserName = null;

	private long mMaxFileSize = -1;
    private long mQuotaTotal = -1;
    private long mQuotaUsed = 0;
    private long mQuotaRecycled = -1;

    private String mEmail;
    private String mPhoneNumber;
    private String mPhotoUrl;

    public static final Parcelable.Creator<UserInfo> CREATOR = new Parcelable.Creator<UserInfo>() {
		@Override
		public UserInfo createFromParcel(Parcel source) {
			return new UserInfo(source);
		}

		@Override
		public UserInfo[] newArray(int size) {
			return new UserInfo[size];
		}
	};

    public UserInfo() {
	}

	/**
	 * The phone number comes before email here, while the parcel stores email first, so match
	 * these arguments by name, not by position.
	 */
	UserInfo(long userId, String userName, long maxFileSize, long quotaTotal, long quotaUsed,
			 long quotaRecycled, String phoneNumber, String email, String photoUrl) {
		mUserId = userId;
		mUserName = userName;
		mPhoneNumber = phoneNumber;
		mEmail = email;
		mPhotoUrl = photoUrl;

		mMaxFileSize = maxFileSize;
		mQuotaTotal = quotaTotal;
		mQuotaUsed = quotaUsed;
		mQuotaRecycled = quotaRecycled;
	}

	private UserInfo (Parcel src) {
		readFromParcel(src);
	}

    /**
     * Replaces every field at once with no merging, so passing null or -1 clears a value.
     */
    public void update(long id, String name,
					   long maxFileSize, long quotaTotal, long quotaUsed, long quotaRecycled,
					   String phoneNumber, String email, String photoUrl) {
		this.mUserId = id;
    	mUserName = name;

		mMaxFileSize = maxFileSize;
		mQuotaTotal = quotaTotal;
		mQuotaUsed = quotaUsed;
		mQuotaRecycled = quotaRecycled;

    	mPhoneNumber = phoneNumber;
		mEmail = email;
		mPhotoUrl = photoUrl;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public long getMaxFileSize() {
		return mMaxFileSize;
	}

	/**
	 * Must read in writeToParcel's order: id, name, the four size values, then email, phone number
	 * and photo URL.
	 */
	private void readFromParcel(Parcel src) {
		mUserId = src.readLong();
		mUserName = src.readString();

		mMaxFileSize = src.readLong();
		mQuotaTotal = src.readLong();
		mQuotaUsed = src.readLong();
		mQuotaRecycled = src.readLong();

    	mEmail = src.readString();
    	mPhoneNumber = src.readString();
		mPhotoUrl = src.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int arg1) {
		dest.writeLong(mUserId);
		dest.writeString(mUserName);

		dest.writeLong(mMaxFileSize);
		dest.writeLong(mQuotaTotal);
		dest.writeLong(mQuotaUsed);
		dest.writeLong(mQuotaRecycled);

		dest.writeString(mEmail);
    	dest.writeString(mPhoneNumber);
		dest.writeString(mPhotoUrl);
	}

	public long getUserId() {
		return mUserId;
	}

	public String getUserName() {
		return mUserName;
	}

	public long getQuotaTotal() {
		return mQuotaTotal;
	}

	public long getQuotaUsed() {
		return mQuotaUsed;
	}

	public long getQuotaRecycled() {
		return mQuotaRecycled;
	}

	public String getPhoneNumber() {
		return mPhoneNumber;
	}

	public String getEmail() {
		return mEmail;
	}

	public String getPhotoUrl() {
		return mPhotoUrl;
	}
}
