/*
 * Records a file add, delete or modify event with its path and a millisecond timestamp, and can be
 * sent through a Parcel.
 */
package cn.sybedor.android.service.aidl;

import android.os.Parcel;
import android.os.Parcelable;

public class FileEvent implements Parcelable{
    
    /**
     * Event kind codes stored in type; the other constructor accepts any int without checking it.
     */
    public static final int TYPE_ADD = 1000;
    public static final int TYPE_DEL = 1001;
    public static final int TYPE_MODIFY = 1002;
    
    public String path;
    public int type;
    public long when;
    
    public FileEvent(){
        
    }
    
    /**
     * The timestamp is taken when the event object is created, not when the change happened on
     * disk.
     */
    public FileEvent(String path, int type){
        this.path = path;
        this.type = type;
        this.when = System.currentTimeMillis();
    }
    
    private FileEvent(Parcel source){
        readFromParcel(source);
    }
    
    /**
     * Reads type, path and then when, which is the order writeToParcel uses; it differs from the
     * order the fields are declared.
     */
    private void readFromParcel(Parcel source){
        type = source.readInt();
        path = source.readString();
        when = source.readLong();
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeString(path);
        dest.writeLong(when);
    }
    
    public static final Parcelable.Creator<FileEvent> CREATOR = new Parcelable.Creator<FileEvent>() {
        public FileEvent createFromParcel(Parcel source) {
            return new FileEvent(source);
        }
        
        public FileEvent[] newArray(int size) {
            return new FileEvent[size];
        }
    };
    
    @Override
    public String toString() {
        return path + "|" + type;
    }
}
