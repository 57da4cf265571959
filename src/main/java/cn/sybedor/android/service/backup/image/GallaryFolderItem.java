/*
 * Describes one gallery folder for the folder picker, with its path, whether it is selected for
 * backup, and how many eligible images it holds. It is sent as a Parcelable, and the boolean
 * travels as a byte.
 */
package cn.sybedor.android.service.backup.image;

import android.os.Parcel;
import android.os.Parcelable;

public class GallaryFolderItem implements Parcelable {
	public String mPath = null;
	public boolean mChecked = true;
	public int mChildren = 0;

	public GallaryFolderItem() {
	}

	public GallaryFolderItem(Parcel src) {
		mPath = src.readString();
		// Any positive byte reads as checked; writeToParcel only writes 1 or 0.
		mChecked = src.readByte() > 0;
		mChildren = src.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mPath);
		dest.writeByte((byte) (mChecked ? 0x01 : 0x00));
		dest.writeInt(mChildren);
	}

	public static final Creator<GallaryFolderItem> CREATOR = new Creator<GallaryFolderItem>() {
		public GallaryFolderItem createFromParcel(Parcel src) {
			return new GallaryFolderItem(src);
		}

		public GallaryFolderItem[] newArray(int size) {
			return new GallaryFolderItem[size];
		}
	};
}
