/*
 * Parcelable carrier for a sync outcome: an error code plus a result object tagged with a
 * ResultType that decides how it is written and read. writeToParcel writes the error code ordinal,
 * then the type ordinal, then the result in the form that type selects. readFromParcel reads them
 * back in the same order and uses the type to pick the matching read call and class loader.
 * CREATOR lets Bundles and binder calls rebuild it from a Parcel.
 */
package cn.sybedor.android.service.backup.common;

import android.os.Parcel;
import android.os.Parcelable;

import cn.sybedor.android.sdk.model.sync.DeviceData;
import cn.sybedor.android.service.backup.comm.CalllogItem;
import cn.sybedor.android.service.backup.comm.SmsThread;
import cn.sybedor.android.service.backup.contact.ConflictedPerson;
import cn.sybedor.android.service.backup.contact.ContactData;
import cn.sybedor.android.service.backup.contact.Record;
import cn.sybedor.android.service.backup.image.GallaryFolderItem;

import java.util.ArrayList;

public class OperationResult implements Parcelable {
	Object mResult = null;
	ResultType mType = ResultType.RT_NULL;
	/**
	 * Ordinals of this enum go into the parcel, so sender and receiver must share the same
	 * constant order; inserting or reordering constants changes what is decoded.
	 */
	public enum ResultType {
		RT_NULL,
		RT_DEFAULT,
		RT_CONTACT,
		RT_RECORDLIST,
		RT_SMS,
		RT_SMSTHREADLIST,
		RT_CALLLOGLIST,
		RT_DEVICELIST,
		RT_PROGRESS,
		RT_STATUS,
		RT_CONFLICTEDLIST,
		RT_STRINGLIST,
		RT_FOLDERLIST,
		RT_CONFLICTEDPERSON
	}
	
	SyncErrorCode mErrorCode;
	
	public OperationResult() {
		
	}
	
	public OperationResult(Parcel in) {
		readFromParcel(in);
	}
	
	public Object getSyncResult() {
		return mResult;
	}
	
	/**
	 * The type must match the object's actual class, because writeToParcel casts mResult according
	 * to it.
	 */
	public void setSyncResult(Object result, ResultType type) {
		mResult = result;
		mType = type;
	}
	
	public SyncErrorCode getErrorCode() {
		return mErrorCode;
	}
	
	public void setErrorCode(SyncErrorCode code) {
		mErrorCode = code;
	}

	public static final Parcelable.Creator<OperationResult> CREATOR
	        = new Parcelable.Creator<OperationResult>() {
	    public OperationResult createFromParcel(Parcel in) {
	        return new OperationResult(in);
	    }
	
	    public OperationResult[] newArray(int size) {
	        return new OperationResult[size];
	    }
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// An error code must be set before parceling, since its ordinal is written first.
		dest.writeInt(mErrorCode.ordinal());
		
		dest.writeInt(mType.ordinal());
		switch (mType) {
		// RT_NULL writes a null value so that the reader's readValue has a matching entry.
		case RT_NULL:
			dest.writeValue(null);
			break;
			
		// RT_DEFAULT flattens the result to its toString text, so it reads back as a String
		// whatever its original class.
		case RT_DEFAULT:
			dest.writeString(mResult.toString());
			break;

		case RT_CONTACT:
			dest.writeParcelable((ContactData)mResult, 0);
			break;

		// Lists are written with writeList and read back as ArrayList using the element class's
		// loader.
		case RT_RECORDLIST:
			dest.writeList((ArrayList<Record>)mResult);
			break;
		case RT_SMS:
			dest.writeParcelable((SmsThread)mResult, 0);
			break;
			
		case RT_SMSTHREADLIST:
			dest.writeList((ArrayList<SmsThread>)mResult);
			break;
			
		case RT_CALLLOGLIST:
			dest.writeList((ArrayList<CalllogItem>)mResult);
			break;
		case RT_DEVICELIST:
			dest.writeList((ArrayList<DeviceData>)mResult);
			break;
			
		case RT_PROGRESS:
			dest.writeParcelable((SyncProgress)mResult, 0);
			break;
		case RT_STATUS:
			dest.writeParcelable((SyncStatus)mResult, 0);
			break;
		case RT_CONFLICTEDLIST:
			dest.writeList((ArrayList<ConflictedPerson>)mResult);
			break;
		case RT_STRINGLIST:
			dest.writeList((ArrayList<String>)mResult);
			break;

		case RT_FOLDERLIST:
			dest.writeList((ArrayList<GallaryFolderItem>)mResult);
			break;
		case RT_CONFLICTEDPERSON:
			dest.writeParcelable((ConflictedPerson)mResult, 0);
			break;
		}
	}
	
	private void readFromParcel(Parcel in) {
		// Reads follow the write order: error code, type, then payload. For a result with
		// RT_STRINGLIST, the first int indexes SyncErrorCode.values(), the second indexes
		// ResultType.values(), and readArrayList restores the list.
		mErrorCode = SyncErrorCode.values()[in.readInt()];
		mType = ResultType.values()[in.readInt()];
		switch (mType) {
		
		case RT_NULL:
			mResult = in.readValue(null);
			break;
		case RT_DEFAULT:
			mResult = in.readString();
			break;
		case RT_CONTACT:
			mResult = in.readParcelable(ContactData.class.getClassLoader())
				;
			break;
		case RT_RECORDLIST:
			mResult = in.readArrayList(Record.class.getClassLoader())
				;
			break;
			
		case RT_SMS:
			mResult = in.readParcelable(SmsThread.class.getClassLoader())
				;
			break;
			
		case RT_SMSTHREADLIST:
			mResult = in.readArrayList(SmsThread.class.getClassLoader())
				;
			break;
			
		case RT_CALLLOGLIST:
			mResult = in.readArrayList(CalllogItem.class.getClassLoader())
				;
			break;
			
		case RT_DEVICELIST:
			mResult = in.readArrayList(DeviceData.class.getClassLoader())
				;
			break;
			
		case RT_PROGRESS:
			mResult = in.readParcelable(SyncProgress.class.getClassLoader())
				;
			break;
			
		case RT_STATUS:
			mResult = in.readParcelable(SyncStatus.class.getClassLoader())
				;
			break;
		case RT_CONFLICTEDLIST:
			mResult = in.readArrayList(ConflictedPerson.class.getClassLoader());
			break;
		case RT_STRINGLIST:
			mResult = in.readArrayList(String.class.getClassLoader())
				;
			break;
			
		case RT_FOLDERLIST:
			mResult = in.readArrayList(GallaryFolderItem.class.getClassLoader());
			break;
		case RT_CONFLICTEDPERSON:
			mResult = in.readParcelable(ConflictedPerson.class.getClassLoader());
			break;
		}
	}
}
