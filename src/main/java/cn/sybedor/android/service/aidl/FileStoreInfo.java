/*
 * Carries a file's local path, remote path and SHA-1 string through a Parcel, optionally copied
 * from a LocalFile record.
 */
package cn.sybedor.android.service.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import cn.sybedor.android.service.impl.LocalFile;

public class FileStoreInfo implements Parcelable {
	
	private String mPath;
	private String mRemote;
	private String mSha1;
	
	public FileStoreInfo(){
		
	}
	
	public FileStoreInfo(LocalFile file){
		// type 0 marks a plain file
		if(file != null && file.getInt("type") == 0){
			mPath = file.getPath();
			mRemote = file.getRemote();
			mSha1 = file.getSha1();
		}
	}
	
	public String getPath() {
		return mPath;
	}

	public void setPath(String path) {
		this.mPath = path;
	}

	public String getRemote() {
		return mRemote;
	}

	public void setRemote(String remote) {
		this.mRemote = remote;
	}

	public String getSha1() {
		return mSha1;
	}

	public void setSha1(String sha1) {
		this.mSha1 = sha1;
	}

	private FileStoreInfo(Parcel source){
		readFromParcel(source);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * It is public, so an existing instance can be refilled. It reads path, remote and SHA-1 in
	 * the order writeToParcel writes them.
	 */
	public void readFromParcel(Parcel source){
		this.mPath = source.readString();
		this.mRemote = source.readString();
		this.mSha1 = source.readString();
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mPath);
		dest.writeString(mRemote);
		dest.writeString(mSha1);
	}

	public static final Parcelable.Creator<FileStoreInfo> CREATOR = new Creator<FileStoreInfo>() {

		@Override
		public FileStoreInfo createFromParcel(Parcel source) {
			return new FileStoreInfo(source);
		}

		@Override
		public FileStoreInfo[] newArray(int size) {
			return new FileStoreInfo[size];
		}
	};

}
