/*
 * Events of the backup service: per-account setting changes, backup entry changes, and file,
 * database, login, network and mount changes. AbsEventListener gives every method an empty body,
 * so BakHandler and FileScanner override only what they use, while EventDispatcher implements all
 * of them to forward each call.
 */
package cn.sybedor.android.service.impl.backup;

import cn.sybedor.android.service.aidl.BakInfo;

public interface IEventListener {
	void onSetEnabled(String account, boolean value);
	void onSetOnlyWifi(String account, boolean value);
	
	void onInsert(String account, BakInfo info);
	void onUpdate(String account, BakInfo info);
	void onRemove(String account, BakInfo info);
	
	void onFileChanged(String account, String path);
	void onDatabaseChanged();
	void onLogout(String account);
	void onLogined(String account);
	void onNetChanged();
	void onMountStateChanged();

	public static class AbsEventListener implements IEventListener{

		@Override
		public void onSetEnabled(String account, boolean value) {}

		@Override
		public void onSetOnlyWifi(String account, boolean value) {}

		@Override
		public void onInsert(String account, BakInfo info) {}

		@Override
		public void onUpdate(String account, BakInfo info) {}

		@Override
		public void onRemove(String account, BakInfo info) {}

		@Override
		public void onFileChanged(String account, String path) {}

		@Override
		public void onDatabaseChanged() {}

		@Override
		public void onLogout(String account) {}

		@Override
		public void onLogined(String account) {}

		@Override
		public void onNetChanged() {}

		@Override
		public void onMountStateChanged() {}
		
	}
}
