/*
 * Parcelable progress snapshot for a sync operation, where -1 marks a value not yet known.
 * SyncOperator keeps one per operation, advances mCurrentStep against mTotalStep to derive
 * mPercent, and sends it inside an OperationResult. writeToParcel and the Parcel constructor must
 * list the same fields in the same order. The error code travels as its enum ordinal, so both ends
 * need the same SyncErrorCode ordering.
 */
package cn.sybedor.android.service.backup.common;

import android.os.Parcel;
import android.os.Parcelable;

public class SyncProgress implements Parcelable {
	public int mPercent;
	public int mTotalItems;
	public int mSuccItems;
	public int mFailedItems;
	public int mOpCategory;
	public int mOpID;
	public int mStepID;
	public int mTotalStep;
	public int mCurrentStep;
	public int mConflictedItems;
	public long mSyncTimestamp;

	public SyncErrorCode mErrorCode;

	public SyncProgress() {
		mPercent = -1;
		mSyncTimestamp = -1;
		mTotalItems = -1;
		mSuccItems = -1;
		mFailedItems = -1;
		mConflictedItems = -1;
		mOpCategory = -1;
		mOpID = -1;
		// The step is held as an OperationStep ordinal rather than the enum itself.
		mStepID = OperationStep.OP_DEFAULT.ordinal();
		mTotalStep = -1;
		mCurrentStep = -1;
		mConflictedItems = -1;
		mErrorCode = SyncErrorCode.SYNC_OK;
	}

	public SyncProgress(Parcel source) {
		// step counters are not parceled
		mTotalStep = -1;
		mCurrentStep = -1;
		mPercent = source.readInt();
		mSyncTimestamp = source.readLong();
		mTotalItems = source.readInt();
		mSuccItems = source.readInt();
		mFailedItems = source.readInt();
		mConflictedItems = source.readInt();
		mOpCategory = source.readInt();
		mOpID = source.readInt();
		mStepID = source.readInt();
		// An ordinal outside SyncErrorCode's range throws ArrayIndexOutOfBoundsException.
		mErrorCode = SyncErrorCode.values()[source.readInt()];
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mPercent);
		dest.writeLong(mSyncTimestamp);
		dest.writeInt(mTotalItems);
		dest.writeInt(mSuccItems);
		dest.writeInt(mFailedItems);
		dest.writeInt(mConflictedItems);
		dest.writeInt(mOpCategory);
		dest.writeInt(mOpID);
		dest.writeInt(mStepID);
		// mErrorCode must be non-null here, or ordinal() throws.
		dest.writeInt(mErrorCode.ordinal());
	}

	public static final Parcelable.Creator<SyncProgress> CREATOR = new Parcelable.Creator<SyncProgress>() {
		public SyncProgress createFromParcel(Parcel source) {
			return new SyncProgress(source);
		}

		public SyncProgress[] newArray(int size) {
			return new SyncProgress[size];
		}
	};
}
