/*
 * Holds one account's backup settings (an enabled flag, a Wi-Fi-only flag and a list of BakInfo
 * entries keyed by local path) and moves them between processes as a Parcelable or a Bundle, or
 * builds them from an OldConfigLoader. The parcel and bundle paths each carry the same four
 * values, so each writer and its reader must keep order and keys in step. Path queries walk the
 * entry list in order, and changes stay in memory until commit stores the object under its
 * account.
 */
package cn.sybedor.android.service.aidl;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import cn.sybedor.android.service.impl.backup.Configurations;
import cn.sybedor.android.service.impl.backup.OldConfigLoader;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.util.LangUtils;

public class UserBakConfig implements Parcelable{
	
	private static final String EXTRA_ACCOUNT = "extra_account";
	private static final String EXTRA_ENABLED = "extra_enabled";
	private static final String EXTRA_ONLYWIFI = "extra_onlywifi";
	private static final String EXTRA_BAKS = "extra_baks";

	public static final Parcelable.Creator<UserBakConfig> CREATOR = 
		new Parcelable.Creator<UserBakConfig>() {

		@Override
		public UserBakConfig createFromParcel(Parcel in) {
			return new UserBakConfig(in);
		}

		@Override
		public UserBakConfig[] newArray(int size) {
			return new UserBakConfig[size];
		}
		
	};
	
	private String mAccount;
	
	private boolean isEnabled;
	private boolean isOnlyWifi;
	private ArrayList<BakInfo> mBaks = new ArrayList<BakInfo>();
	
	public UserBakConfig() {
	}
	
	public UserBakConfig(OldConfigLoader oldconfig) {
		this();
		readFromOldConfig(oldconfig);
	}
	
	private UserBakConfig(Parcel in) {
		this();
		readFromParcel(in);
	}
	
	public UserBakConfig(Bundle b) {
		this();
		readFromBundle(b);
	}

	/**
	 * Reads in exactly the order writeToParcel writes: account, enabled as an int, Wi-Fi-only as
	 * an int, then the list. Any non-zero int comes back true, and the list is appended into the
	 * empty mBaks.
	 */
	private void readFromParcel(Parcel in) {
		mAccount = in.readString();
		isEnabled = (in.readInt() != 0);
		isOnlyWifi = (in.readInt() != 0);
		in.readList(mBaks, getClass().getClassLoader());
	}
	
	private void readFromBundle(Bundle in) {
		// The class loader is set first so the BakInfo items in the list can be unparceled.
		in.setClassLoader(getClass().getClassLoader());
		mAccount = in.getString(EXTRA_ACCOUNT);
		isEnabled = in.getBoolean(EXTRA_ENABLED);
		isOnlyWifi = in.getBoolean(EXTRA_ONLYWIFI);
		mBaks = in.getParcelableArrayList(EXTRA_BAKS);
	}
	
	private void readFromOldConfig(OldConfigLoader oldconfig) {
		mAccount = oldconfig.getAccount();
		isEnabled = oldconfig.isEnable();
		isOnlyWifi = oldconfig.isOnlyWifi();
		// A fresh list replaces any earlier entries instead of merging with them, and a null list
		// from the loader leaves it empty.
		mBaks = new ArrayList<BakInfo>();
		List<BackupInfo> list = oldconfig.listAll();
		if (list != null) {
			for (BackupInfo baki : list) {
				BakInfo item = new BakInfo();
				item.setSystem(baki.mIsSys);
				item.setUsed(baki.mIsUsed);
				item.setName(baki.mName);
				item.setLocal(baki.mPath);
				mBaks.add(item);
			}
		}
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mAccount);
		dest.writeInt(isEnabled ? 1 : 0);
		dest.writeInt(isOnlyWifi ? 1 : 0);
		dest.writeList(mBaks);
	}

	public Bundle writeToBundle() {
		Bundle b = new Bundle();
		b.putString(EXTRA_ACCOUNT, mAccount);
		b.putBoolean(EXTRA_ENABLED, isEnabled);
		b.putBoolean(EXTRA_ONLYWIFI, isOnlyWifi);
		b.putParcelableArrayList(EXTRA_BAKS, mBaks);
		return b;		
	}

	/**
	 * @return the mAccount
	 */
	public String getAccount() {
		return mAccount;
	}

	/**
	 * @param mAccount the mAccount to set
	 */
	public void setAccount(String mAccount) {
		this.mAccount = mAccount;
	}

	/**
	 * @return the isEnabled
	 */
	public boolean isEnabled() {
		return isEnabled;
	}

	/**
	 * @param isEnabled the isEnabled to set
	 */
	public void setEnabled(boolean isEnabled) {
		this.isEnabled = isEnabled;
	}

	/**
	 * Marks every camera entry as used; only memory changes, so commit is needed to keep it.
	 */
	public void openCameras() {
		for (BakInfo baki : mBaks) {
			if (baki.isCamera()) {
				baki.setUsed(true);
			}
		}
	}
	
	/**
	 * @return the isOnlyWifi
	 */
	public boolean isOnlyWifi() {
		return isOnlyWifi;
	}

	/**
	 * @param isOnlyWifi the isOnlyWifi to set
	 */
	public void setOnlyWifi(boolean isOnlyWifi) {
		this.isOnlyWifi = isOnlyWifi;
	}

	/**
	 * @return the baks
	 */
	public ArrayList<BakInfo> getBaks() {
		return mBaks;
	}

	/**
	 * @param baks the baks to set
	 */
	public void setBaks(ArrayList<BakInfo> baks) {
		this.mBaks = baks;
	}

	/**
	 * Saves under the current account, so setAccount should come first.
	 */
	public void commit(Context context) {
		Configurations.getConfig(context).save(mAccount, this);
	}
	
	/**
	 * Returns the first entry, in list order, whose path equals local or is a plain string prefix
	 * of it: an entry at /sdcard/DCIM matches /sdcard/DCIM/a.jpg, and so would an entry at
	 * /sdcard/DC. Null or empty input returns null.
	 */
	public BakInfo searchByChild(String local) {
		if (!TextUtils.isEmpty(local)) {
			List<BakInfo> cfgs = getBaks();
			for (BakInfo bakl : cfgs) {
				String path = bakl.getLocal();
				if (LangUtils.equals(path, local)
						|| local.startsWith(path)) {
					return bakl;
				}
			}
		}
		return null;
	}
	
	/**
	 * Also true when local is a prefix of an entry path, such as local /sdcard against an entry at
	 * /sdcard/DCIM, so overlaps in either direction count; empty input gives false.
	 */
	public boolean isConflict(String local) {
		if (!TextUtils.isEmpty(local)) {
			List<BakInfo> cfgs = getBaks();
			for (BakInfo bakl : cfgs) {
				String path = bakl.getLocal();
				if (LangUtils.equals(path, local)
						|| local.startsWith(path)
						|| path.startsWith(local)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * The first covering entry decides, even if a later matching entry is marked used.
	 */
	public boolean needBackup(String local) {
		if (isEnabled) {
			BakInfo item = searchByChild(local);
			return item != null && item.isUsed();
		}

		return false;
	}
}
