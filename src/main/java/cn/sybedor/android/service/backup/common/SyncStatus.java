/*
 * Parcelable summary of one data type's sync state: local and cloud totals and differences,
 * conflicts, deletions, two timestamps and the auto and Wi-Fi-only flags. The int constants name
 * the data types that SyncOperator.updateSyncStatus uses to look up cached entries. That method
 * resets the diff counts and timestamp after a sync. The Parcel constructor reads fields in
 * exactly the order writeToParcel writes them.
 */
package cn.sybedor.android.service.backup.common;

import android.os.Parcel;
import android.os.Parcelable;

public class SyncStatus implements Parcelable {

	public static final String STATUS_ACTION = "sync.status.action";
	public static final String STATUS_KEY = "status_key";
	public static final String STATUS_DATA = "status_data";
	public static final String STATUS_TYPE = "status_type";

	public static final int CONTACT = 1;
	public static final int GALLARY = 2;
	public static final int SMS = 3;
	public static final int CALLLOG = 4;

	/**
	 * -1 marks a value that is not known yet, here and in the counters below.
	 */
	public long mSyncTimestamp = -1;

	public int mLocalDiffCount = -1;
	public int mLocalTotalCount = -1;
	public int mCloudDiffCount = -1;
	public int mCloudTotalCount = -1;
	public int mConflictedCount = -1;
	public int mDeletedCount = -1;

	public long mRecordTimestamp = -1;

	public boolean mWifi = false;
	public boolean mAuto = false;

	public SyncStatus() {
	}

	public SyncStatus(Parcel source) {
		mSyncTimestamp = source.readLong();
		mLocalDiffCount = source.readInt();
		mLocalTotalCount = source.readInt();
		mCloudDiffCount = source.readInt();
		mCloudTotalCount = source.readInt();
		mConflictedCount = source.readInt();
		mDeletedCount = source.readInt();
		mRecordTimestamp = source.readLong();
		// Flags travel as single bytes, 1 or 0; any positive byte reads back as true.
		mWifi = source.readByte() > 0 ? true : false;
		mAuto = source.readByte() > 0 ? true : false;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(mSyncTimestamp);
		dest.writeInt(mLocalDiffCount);
		dest.writeInt(mLocalTotalCount);
		dest.writeInt(mCloudDiffCount);
		dest.writeInt(mCloudTotalCount);
		dest.writeInt(mConflictedCount);
		dest.writeInt(mDeletedCount);
		dest.writeLong(mRecordTimestamp);
		dest.writeByte((byte) (mWifi ? 1 : 0));
		dest.writeByte((byte) (mAuto ? 1 : 0));
	}

	public static final Creator<SyncStatus> CREATOR = new Creator<SyncStatus>() {
		public SyncStatus createFromParcel(Parcel source) {
			return new SyncStatus(source);
		}

		public SyncStatus[] newArray(int size) {
			return new SyncStatus[size];
		}
	};

	/**
	 * This overloads rather than overrides equals(Object), so collections and equals(Object) still
	 * compare by identity. It compares the counts and flags but ignores mSyncTimestamp and
	 * mRecordTimestamp, so statuses that differ only in time count as equal.
	 */
	public boolean equals(SyncStatus val) {
		if (val == null)
			return false;

		boolean same = (val.mAuto == mAuto && val.mWifi == mWifi
				&& val.mCloudDiffCount == mCloudDiffCount
				&& val.mCloudTotalCount == mCloudTotalCount
				&& val.mLocalDiffCount == mLocalDiffCount
				&& val.mLocalTotalCount == mLocalTotalCount
				&& val.mConflictedCount == mConflictedCount && val.mDeletedCount == mDeletedCount);
		return same;
	}
}
