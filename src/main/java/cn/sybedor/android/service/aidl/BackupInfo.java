/*
 * Describes one backup folder by path, display name, in-use flag and system flag, and can be sent
 * through a Parcel. Equality and hashing use only the path, ignoring case.
 */
package cn.sybedor.android.service.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import cn.sybedor.android.R;
import cn.sybedor.android.utils.ContextUtils;

public class BackupInfo implements Parcelable{
	
	public String mPath;
	public String mName;
	public boolean mIsUsed;
	public boolean mIsSys;

	public BackupInfo(){
		
	}
	
	private BackupInfo(Parcel source){
		readFromParcel(source);
	}
	
	/**
	 * Compares the name with the localized camera folder string, so mName must be set before this
	 * is called.
	 */
	public boolean isCamera(){
		String carema = ContextUtils.getContext().getString(R.string.folder_camera);
		return mName.equals(carema);
	}
	
	/**
	 * Reads the fields in the exact order writeToParcel writes them; the booleans travel as ints,
	 * where nonzero means true.
	 */
	private void readFromParcel(Parcel source){
		mPath = source.readString();
		mName = source.readString();
		mIsUsed = source.readInt() != 0;
		mIsSys = source.readInt() != 0;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mPath);
		dest.writeString(mName);
		dest.writeInt(mIsUsed ? 1 : 0);
		dest.writeInt(mIsSys ? 1 : 0);
	}
	
	@Override
	public boolean equals(Object obj) {
		return obj != null 
				&& obj instanceof BackupInfo
				&& mPath != null 
				? mPath.equalsIgnoreCase(((BackupInfo) obj).mPath) :
						false;
	}
	
	@Override
	public int hashCode() {
		if (mPath == null) {
			return 0;
		}
		int h = 0;
		for (int i = 0; i < mPath.length(); i++) {
			h = 31 * h + Character.toLowerCase(Character.toUpperCase(mPath.charAt(i)));
		}
		return h;
	}
	
	public static final Parcelable.Creator<BackupInfo> CREATOR = new Parcelable.Creator<BackupInfo>() {
		public BackupInfo createFromParcel(Parcel source) {
			return new BackupInfo(source);
		}
		
		public BackupInfo[] newArray(int size) {
			return new BackupInfo[size];
		}
	};

}
