/*
 * Carries two lists of ImageSyncItem, one for external and one for internal images, and can travel
 * through a Parcel. The getters return the live lists, so callers that clear or prune them change
 * this object.
 */
package cn.sybedor.android.service.backup.image;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ImageSyncData implements Parcelable {

    ArrayList<ImageSyncItem> mExternalItems;
    ArrayList<ImageSyncItem> mInternalItems;

    public ImageSyncData() {
        mExternalItems = new ArrayList<ImageSyncItem>();
        mInternalItems = new ArrayList<ImageSyncItem>();
    }

    public ArrayList<ImageSyncItem> getExternalImageItems() {
        return mExternalItems;
    }

    public ArrayList<ImageSyncItem> getInternalImageItems() {
        return mInternalItems;
    }

    public static final Parcelable.Creator<ImageSyncData> CREATOR = new Creator<ImageSyncData>() {

        @Override
        public ImageSyncData createFromParcel(Parcel source) {
            // 用一个类解析Parcel
            ImageSyncData result = new ImageSyncData(source);
            return result;
        }

        @Override
        public ImageSyncData[] newArray(int size) {
            return new ImageSyncData[size];
        }

    };

    public ImageSyncData(Parcel source) {
        // Read order must match writeToParcel: external first, then internal, using this class's
        // class loader.
        mExternalItems = source.readArrayList(getClass().getClassLoader());
        mInternalItems = source.readArrayList(getClass().getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written with Parcel.writeList, so each item must be a type that Parcel can write.
        dest.writeList(mExternalItems);
        dest.writeList(mInternalItems);
    }

}
