/*
 * Holds cloud and local totals and differences for SMS and call logs and passes them across
 * Android Parcels. writeToParcel writes the eight counts in one fixed order, and the Parcel
 * constructor used by CREATOR reads them back in the same order, so both must change together.
 */
package cn.sybedor.android.service.backup.comm;

import android.os.Parcel;
import android.os.Parcelable;

public class CommCount implements Parcelable{
	/**
	 * All counts start at 0 for an instance built with the no-argument constructor.
	 */
	public Integer mCloudSMSTotal = 0;
	public Integer mCloudSMSDiff = 0;
	public Integer mLocalSMSTotal = 0;
	public Integer mLocalSMSDiff = 0;
	public Integer mCloudCalllogTotal = 0;
	public Integer mCloudCalllogDiff = 0;
	public Integer mLocalCalllogTotal = 0;
	public Integer mLocalCalllogDiff = 0;
	
	public CommCount(){
	}
	
	public CommCount(Parcel source){
		mCloudSMSTotal = source.readInt();
		mCloudSMSDiff = source.readInt();
		mLocalSMSTotal = source.readInt();
		mLocalSMSDiff = source.readInt();
		mCloudCalllogTotal = source.readInt();
		mCloudCalllogDiff = source.readInt();
		mLocalCalllogTotal = source.readInt();
		mLocalCalllogDiff = source.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mCloudSMSTotal);
		dest.writeInt(mCloudSMSDiff);
		dest.writeInt(mLocalSMSTotal);
		dest.writeInt(mLocalSMSDiff);
		dest.writeInt(mCloudCalllogTotal);
		dest.writeInt(mCloudCalllogDiff);
		dest.writeInt(mLocalCalllogTotal);
		dest.writeInt(mLocalCalllogDiff);
	}
	
	/**
	 * Required by Parcelable; createFromParcel delegates to the Parcel constructor.
	 */
	public static final Parcelable.Creator<CommCount> CREATOR = new Creator<CommCount>() {  
        public CommCount createFromParcel(Parcel source) {
        	CommCount commcount = new CommCount(source);  
            return commcount;  
        }  
  
        @Override  
        public CommCount[] newArray(int size) {  
            return new CommCount[size];
        }
    };
		
	
}
