/*
 * A Parcelable record of one gallery image's sync metadata: a data string, size, added, modified
 * and taken times, a private flag, a code string and a state, each with a getter and setter.
 * Instances cross process boundaries through CREATOR, which rebuilds them from a Parcel written by
 * writeToParcel.
 */
package cn.sybedor.android.service.backup.image;

import android.os.Parcel;
import android.os.Parcelable;

public class ImageSyncItem implements Parcelable{

	int mGallaryID = 0;
	String mData = "";
	int mSize = 0;
	int mDateAdded = 0;
	int mDateModified = 0;
	long mDateTaken = 0L;
	int mIsPrivate = 0;
	String mCode = "";
	/**
	 * mState starts at 3 and is not part of the parcel layout, so an item rebuilt through CREATOR
	 * always holds 3, whatever state the sender had set.
	 */
	int mState = 3;

	public ImageSyncItem() {
		
	}
	
	public ImageSyncItem(Parcel in) {
		readFromParcel(in);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match readFromParcel field for field, because a Parcel carries no
		// field names; swapping two writes would shift every value read after them.
		dest.writeInt(mGallaryID);
		dest.writeString(mData);
		dest.writeInt(mSize);
		dest.writeInt(mDateAdded);
		dest.writeInt(mDateModified);
		dest.writeLong(mDateTaken);
		dest.writeInt(mIsPrivate);
		dest.writeString(mCode);
	}
	
	/**
	 * Reads in exactly the order writeToParcel wrote, and leaves mState at its initial value.
	 */
	private void readFromParcel(Parcel in) {
		this.mGallaryID = in.readInt();
		this.mData = in.readString();
		this.mSize = in.readInt();
		this.mDateAdded = in.readInt();
		this.mDateModified = in.readInt();
		this.mDateTaken = in.readLong();
		this.mIsPrivate = in.readInt();
		this.mCode = in.readString();
	}

	public static final Parcelable.Creator<ImageSyncItem> CREATOR = new Parcelable.Creator<ImageSyncItem>() {
		public ImageSyncItem createFromParcel(Parcel in) {
			return new ImageSyncItem(in);
		}

		public ImageSyncItem[] newArray(int size) {
			return new ImageSyncItem[size];
		}
	};

	public int getGallaryID() {
		return mGallaryID;
	}

	public void setGallaryID(final int id) {
		this.mGallaryID = id;
	}

	public String getData() {
		return mData;
	}

	public void setData(final String data) {
		this.mData = data;
	}

	public int getSize() {
		return mSize;
	}

	public void setSize(final int size) {
		this.mSize = size;
	}

	public int getDateAdded() {
		return mDateAdded;
	}

	public void setDateAdded(final int added) {
		this.mDateAdded = added;
	}

	public int getDateModified() {
		return mDateModified;
	}

	public void setDateModified(final int modified) {
		this.mDateModified = modified;
	}

	public long getDateTaken() {
		return mDateTaken;
	}

	public void setDateTaken(final long taken) {
		this.mDateTaken = taken;
	}

	/**
	 * Returns the stored int as is; nothing here limits it to 0 or 1.
	 */
	public int isPrivate() {
		return mIsPrivate;
	}

	public void setPrivate(final int aPrivate) {
		this.mIsPrivate = aPrivate;
	}

	public String getCode() {
		return mCode;
	}

	public void setCode(final String code) {
		this.mCode = code;
	}

	public int getState() {
		return mState;
	}

	public void setState(final int state) {
		this.mState = state;
	}

	
}
