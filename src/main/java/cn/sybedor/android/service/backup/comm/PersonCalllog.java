/*
 * Holds one person's list of call log items and carries it across a Parcel by writing the whole
 * list and reading it back with this class's loader.
 */
package cn.sybedor.android.service.backup.comm;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class PersonCalllog implements Parcelable {
	
	public static final Parcelable.Creator<PersonCalllog> CREATOR = new Parcelable.Creator<PersonCalllog>() {
	    public PersonCalllog createFromParcel(Parcel in) {
	        return new PersonCalllog(in);
	    }
	
	    public PersonCalllog[] newArray(int size) {
	        return new PersonCalllog[size];
	    }
	};
	
	ArrayList<CalllogItem> mPersonCalllogs;
	
	public PersonCalllog() {
		super();
		mPersonCalllogs = new ArrayList<CalllogItem>();
	}
	
	/**
	 * Objects built from a Parcel take their list from readArrayList instead of allocating an
	 * empty one.
	 */
	public PersonCalllog(Parcel src) {
		readFromParcel(src);
	}
	
	/**
	 * Returns the live list, so changes callers make show up in what writeToParcel writes.
	 */
	public ArrayList<CalllogItem> getPersonCalllogs() {
		return mPersonCalllogs;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeList(mPersonCalllogs);
	}
	
	private void readFromParcel(Parcel src) {
		mPersonCalllogs = src.readArrayList(getClass().getClassLoader());
	}
	
}
