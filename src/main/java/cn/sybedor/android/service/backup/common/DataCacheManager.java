/*
 * Keeps one cached object per integer type, each with an expiry time and a separately set validity
 * flag. addDataCache stamps the entry to expire EXPIRED_TIME after now, and isExpired compares the
 * clock with that stamp. getDataCache returns the object regardless of expiry, so callers check
 * isExpired themselves. Missing types read as expired, null and not valid.
 */
package cn.sybedor.android.service.backup.common;

import java.util.HashMap;

/**
 * 用于数据的缓存
 *
 */
public class DataCacheManager {
	/**
	 * 3 * 1 * 1000 ms = 3000 ms, so an entry added at time t stays fresh while the clock reads
	 * below t + 3000.
	 */
	static final Long EXPIRED_TIME = 3 * 1 * 1000L;
	HashMap<Integer, DataCache> mDataCache = null;
	static class DataCache {
		public long mExpiredTM = 0;
		public Object mCache = null;
		public boolean mValidate = false;
	}

	public DataCacheManager() {
		mDataCache = new HashMap<Integer, DataCacheManager.DataCache>();
	}
	
	public boolean isExpired(int type) {
		boolean isExpired = true;
		DataCache cache = mDataCache.get(type);
		if (cache != null) {
			long cms = System.currentTimeMillis();
			if (cms < cache.mExpiredTM) {
				isExpired = false;
			}
		}
		
		return isExpired;
	}
	
	public Object getDataCache(int type) {
		DataCache cache = mDataCache.get(type);
		return cache == null ? null : cache.mCache;
	}
	
	public void addDataCache(int type, Object newCache) {
		DataCache cache = mDataCache.get(type);
		if (cache == null) {
			cache = new DataCache();
			mDataCache.put(type, cache);
		}
		cache.mExpiredTM = System.currentTimeMillis() + EXPIRED_TIME;
		cache.mCache = newCache;
		mDataCache.put(type, cache);
	}
	
	/**
	 * No entry is created here, so a flag set before addDataCache for that type is dropped.
	 */
	public void setCacheValidate(int type, boolean isValidate) {
		DataCache cache = mDataCache.get(type);
		if (cache != null) {
			cache.mValidate = isValidate;
		}
	}
	
	public boolean isCacheValidate(int type) {
		DataCache cache = mDataCache.get(type);
		return cache == null ? false : cache.mValidate;
	}
	
	public void deleteDataCache(int type) {
		mDataCache.remove(type);
	}
	
	public void clear() {
		mDataCache.clear();
	}
	
}
