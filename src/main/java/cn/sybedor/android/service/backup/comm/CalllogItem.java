/*
 * Represents one call-log entry and carries it between processes as a Parcelable. Fields are boxed
 * so an unset value is null, and they are filled through setters by the map parser or by the
 * call-log query.
 */
package cn.sybedor.android.service.backup.comm;

import android.os.Parcel;
import android.os.Parcelable;

public class CalllogItem implements Parcelable{
	private String mNumber=null;
    private Long mDate=null;
    private Integer mDuration=null; 
    private Integer mType=null;
    /**
     * Not parceled, so an item rebuilt from a parcel always has this default.
     */
    private String mCountry="cn";
    private String mName=null;
    private Integer mNumberType=null;
    private String mNumberLabel=null;
    
    public CalllogItem(){
    }
    
    /**
     * Reads in writeToParcel's order: number, date, duration, type, name, number type, label.
     */
    public CalllogItem(Parcel src)
    {
    	mNumber = src.readString();
    	mDate = src.readLong();
    	mDuration = src.readInt();
    	mType = src.readInt();
    	mName = src.readString();
    	mNumberType= src.readInt();
    	mNumberLabel = src.readString();
    }
    
    public String getNumber(){
    	return mNumber;
    }
    
    public void setNumber(String _number){
    	mNumber = _number;
    }

    
    public Long getDate(){
    	return mDate;
    }
    
    public void setDate(Long _id){
    	mDate = _id;
    }
    
    public Integer getDuration(){
    	return mDuration;
    }
    
    public void setDuration(int _id){
    	mDuration = _id;  
    }
    
    public Integer getType(){
    	return mType;
    }
    
    public void setType(int _id){
    	this.mType = _id;
    }
    
    public String getCountry(){
    	return mCountry;
    }

	public void setCountry(String mCountry) {
		this.mCountry = mCountry;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		this.mName = name;
	}

	public Integer getNumberType() {
		return mNumberType;
	}

	public void setNumberType(int numberType) {
		this.mNumberType = numberType;
	}

	public String getNumberLabel() {
		return mNumberLabel;
	}

	public void setNumberLabel(String numberLabel) {
		this.mNumberLabel = numberLabel;
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mNumber);
		// Null numeric fields are written as 0, so after a round trip through a parcel they come
		// back as 0, not null.
		dest.writeLong(mDate == null ? 0L : mDate);
		dest.writeInt(mDuration == null ? 0 : mDuration);
		dest.writeInt(mType == null ? 0 : mType);
		dest.writeString(mName);
		dest.writeInt(mNumberType == null ? 0 : mNumberType);
		dest.writeString(mNumberLabel);
	}
    
    public static final Parcelable.Creator<CalllogItem> CREATOR 
    = new Parcelable.Creator<CalllogItem>() {
		@Override
		public CalllogItem createFromParcel(Parcel source) {
			return new CalllogItem(source);
		}
		@Override 
		public CalllogItem[] newArray(int size) {
			return new CalllogItem[size];
		}
	};
}
