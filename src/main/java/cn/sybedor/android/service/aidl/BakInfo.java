/*
 * Describes a backup folder with a local path, an optional remote path, a name and flags, and can
 * be sent through a Parcel. getRemote works out a remote path when none is set. Plain equality and
 * hashing use only the local path; fullEquals compares every field.
 */
package cn.sybedor.android.service.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import cn.sybedor.android.R;
import cn.sybedor.android.service.SystemFolderDef;
import cn.sybedor.android.utils.ContextUtils;

import java.io.File;

import org.apache.http.util.LangUtils;

public class BakInfo implements Parcelable{
    
    private String mPath;
    private String mRemote;
    private String mName;
    private boolean mIsUsed;
    private boolean mIsSys;

    public BakInfo(){
        
    }
    
    private BakInfo(Parcel source){
        readFromParcel(source);
    }
    
    /**
     * The field order must match writeToParcel exactly, with the booleans stored as ints.
     */
    private void readFromParcel(Parcel source){
        mPath = source.readString();
        mRemote = source.readString();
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
        dest.writeString(mRemote);
        dest.writeString(mName);
        dest.writeInt(mIsUsed ? 1 : 0);
        dest.writeInt(mIsSys ? 1 : 0);
    }
    
    /**
     * mName must be set, since it is compared against the localized camera folder string.
     */
    public boolean isCamera(){
        String carema = ContextUtils.getContext().getString(R.string.folder_camera);
        return mName.equals(carema);
    }
    
    @Override
    public boolean equals(Object obj) {
        return obj != null 
                && obj instanceof BakInfo
                ? LangUtils.equals(((BakInfo) obj).mPath, mPath) :
                        false;
    }
    @Override
    public int hashCode() {
        return mPath.hashCode();
    }
    
    /**
     * Also compares the remote path, name and both flags, so two objects can be equal while not
     * fullEquals.
     */
    public boolean fullEquals(BakInfo other){
        return other != null 
                && LangUtils.equals(other.mPath, mPath)
                && LangUtils.equals(other.mRemote, mRemote)
                && LangUtils.equals(other.mName, mName)
                && other.mIsUsed == mIsUsed
                && other.mIsSys == mIsSys;
    }
    
    public static final Parcelable.Creator<BakInfo> CREATOR = new Parcelable.Creator<BakInfo>() {
        public BakInfo createFromParcel(Parcel source) {
            return new BakInfo(source);
        }
        
        public BakInfo[] newArray(int size) {
            return new BakInfo[size];
        }
    };
    
    public String getName() {
        return mName;
    }
    
    public void setName(String name) {
        this.mName = name;
    }
    
    public String getLocal() {
        return mPath;
    }
    public void setLocal(String local) {
        this.mPath = local;
    }
    public boolean isSystem() {
        return mIsSys;
    }
    public void setSystem(boolean isSystem) {
        this.mIsSys = isSystem;
    }
    public boolean isUsed() {
        return mIsUsed;
    }
    public void setUsed(boolean isUsed) {
        this.mIsUsed = isUsed;
    }

    public void setRemote(String remote) {
        this.mRemote = remote;
    }
    
    /**
     * An explicit remote path always wins. Otherwise the camera folder maps to MOBILE_PIC, and any
     * other folder is placed under BACKUP by its last path segment. For example,
     * "/sdcard/DCIM/Screens" gives "/[MobileBackup]/Screens".
     */
    public String getRemote() {
        if(mRemote != null){
            return mRemote;
        }
        if(isCamera()){
            return SystemFolderDef.MOBILE_PIC;
        }
        String folderName = new File(mPath).getName();
        File remote = new File(SystemFolderDef.BACKUP, folderName);
        return remote.getPath();
    }
    
}
