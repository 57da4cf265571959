/*
 * Holds one contact backup record as public fields and moves it across process boundaries as a
 * Parcelable. writeToParcel and readFromParcel handle the same twelve fields in the same order,
 * and CREATOR rebuilds a record through the Parcel constructor.
 */
package cn.sybedor.android.service.backup.contact;

import android.os.Parcel;
import android.os.Parcelable;

public class Record implements Parcelable {
	/**
	 * Fields left null, or -1 for numbers, mean the value was never set; the Records parser relies
	 * on mTotal staying -1 to drop incomplete entries.
	 */
	public String mDevice = null;
	public String mDetails = null;
	public long mBegintime = -1;
	public String mRID = null;
	public int mAdds = -1;
	public int mDels = -1;
	public int mUpdates = -1;
	public String mTel = null;
	public String mIMEI = null;
	public String mIMSI = null;
	public String mPlatform = null;
	public int mTotal = -1;

	public Record() {
	}

	/**
	 * Fields are filled in the order writeToParcel wrote them, so both methods must change
	 * together.
	 */
	public Record(Parcel src) {
		this.readFromParcel(src);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mDevice);
		dest.writeString(mDetails);
		dest.writeLong(mBegintime);
		dest.writeString(mRID);
		dest.writeInt(mAdds);
		dest.writeInt(mDels);
		dest.writeInt(mUpdates);
		dest.writeString(mTel);
		dest.writeString(mIMEI);
		dest.writeString(mIMSI);
		dest.writeString(mPlatform);
		dest.writeInt(mTotal);
	}

	/**
	 * Reads each field in the same order that writeToParcel writes it; a mismatch would shift
	 * every later value into the wrong field.
	 */
	private void readFromParcel(Parcel src) {
		mDevice = src.readString();
		mDetails = src.readString();
		mBegintime = src.readLong();
		mRID = src.readString();
		mAdds = src.readInt();
		mDels = src.readInt();
		mUpdates = src.readInt();
		mTel = src.readString();
		mIMEI = src.readString();
		mIMSI = src.readString();
		mPlatform = src.readString();
		mTotal = src.readInt();
	}

	public static final Parcelable.Creator<Record> CREATOR = new Parcelable.Creator<Record>() {
		public Record createFromParcel(Parcel src) {
			return new Record(src);
		}

		public Record[] newArray(int size) {
			return new Record[size];
		}
	};
}
