/*
 * Models one database row as two ContentValues: committed values loaded from a cursor, and pending
 * changes made through the typed setters. Reads check the pending set first, and a setter that
 * writes back the committed value drops the pending entry, so needCommitChange reflects real
 * differences. commitChange inserts or updates through a ContentResolver keyed by the row id, then
 * folds the changes into the committed set; reload refreshes from the store. Subclasses supply the
 * column sets and base Uri, while AbsHelperData writes to a named table through
 * ExternalDatabaseHelper or SQLiteDatabase instead.
 */
package cn.sybedor.android.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import cn.sybedor.android.log.Log;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.http.util.LangUtils;

public abstract class AbsData implements BaseColumns {
	private static final String LOG_TAG = "AbsData";
	
	/**
	 * When true, columns the cursor lacks are skipped during loading instead of being read at
	 * index -1.
	 */
	private final boolean mIgnoreNotExist;
    /**
     * Per-type column whitelists checked by the setters; a null set lets that setter accept any
     * non-empty key.
     */
    private final Set<String> COLUMNS_INT;
    private final Set<String> COLUMNS_LONG;
    private final Set<String> COLUMNS_STR;
    private final Set<String> COLUMNS_BOOL;
    
    /**
     * mValues holds what was loaded or committed; mChangedValues holds pending edits layered over
     * it.
     */
    private final ContentValues mValues;
    private final ContentValues mChangedValues;
    
	/**
	 * Defaults to skipping columns the cursor lacks.
	 */
	protected AbsData(Set<String> COLUMNS_STR,
			Set<String> COLUMNS_INT,
			Set<String> COLUMNS_LONG,
			Set<String> COLUMNS_BOOL) {
		this(true, COLUMNS_STR, COLUMNS_INT, COLUMNS_LONG, COLUMNS_BOOL);
	}
	
	protected AbsData(boolean ignoreNotExist, Set<String> COLUMNS_STR,
			Set<String> COLUMNS_INT,
			Set<String> COLUMNS_LONG,
			Set<String> COLUMNS_BOOL) {
		super();
		this.mIgnoreNotExist = ignoreNotExist;
		this.COLUMNS_INT = COLUMNS_INT;
		this.COLUMNS_LONG = COLUMNS_LONG;
		this.COLUMNS_STR = COLUMNS_STR;
		this.COLUMNS_BOOL = COLUMNS_BOOL;
		this.mValues = new ContentValues();
		this.mChangedValues = new ContentValues();
	}
	
	protected AbsData(Cursor cursor, boolean ignoreNotExist,
			Set<String> COLUMNS_STR,
			Set<String> COLUMNS_INT,
			Set<String> COLUMNS_LONG,
			Set<String> COLUMNS_BOOL) {
		this(ignoreNotExist, COLUMNS_STR, COLUMNS_INT, COLUMNS_LONG, COLUMNS_BOOL);
		init(cursor, ignoreNotExist);
	}
	
	/**
	 * Reads each listed column with its type's cursor getter and overwrites any committed value of
	 * the same name without clearing others. Booleans are normalized so any nonzero int becomes 1,
	 * and cursor columns outside the four sets are ignored.
	 */
	private void init(Cursor cursor, boolean ignoreNotExist) {
		Set<String> COLUMNS_STR = this.COLUMNS_STR;
		Set<String> COLUMNS_INT = this.COLUMNS_INT;
		Set<String> COLUMNS_LONG = this.COLUMNS_LONG;
		Set<String> COLUMNS_BOOL = this.COLUMNS_BOOL;
		int columnIndex = -1;
		if (COLUMNS_STR != null) {
			for (String column : COLUMNS_STR) {
				columnIndex = cursor.getColumnIndex(column);
			    if (columnIndex < 0 && ignoreNotExist) continue;
				mValues.put(column, cursor.getString(columnIndex));
			}
		}
	    
	    if (COLUMNS_LONG != null) {
	    	for (String column : COLUMNS_LONG) {
	    		columnIndex = cursor.getColumnIndex(column);
			    if (columnIndex < 0 && ignoreNotExist) continue;
				mValues.put(column, cursor.getLong(columnIndex));
			}
	    }
	    
	    if (COLUMNS_INT != null) {
	    	for (String column : COLUMNS_INT) {
	    		columnIndex = cursor.getColumnIndex(column);
			    if (columnIndex < 0 && ignoreNotExist) continue;
				mValues.put(column, cursor.getInt(columnIndex));
			}
	    }
	    
	    if (COLUMNS_BOOL != null) {
	    	for (String column : COLUMNS_BOOL) {
	    		columnIndex = cursor.getColumnIndex(column);
			    if (columnIndex < 0 && ignoreNotExist) continue;
				mValues.put(column, cursor.getInt(columnIndex) == 0 ? 0 : 1);
			}
	    }
	}
	
	@SuppressWarnings("unchecked")
	public <T> T get(String key) {
		Object result;
		if (mChangedValues.containsKey(key)) {
			result = mChangedValues.get(key);
		} else {
			result = mValues.get(key);
		}
		return (T)result;
	}
	
	/**
	 * An empty key is always rejected. Setting the committed value again cancels the pending
	 * change; for example, with committed "a", setting "b" then "a" leaves nothing to commit.
	 */
	protected void setString(String key, String value) {
		if (TextUtils.isEmpty(key) || (COLUMNS_STR != null 
				&& !COLUMNS_STR.contains(key))) {
			throw new IllegalArgumentException(key + " is not a String column.");
		}
		
		if (LangUtils.equals(mValues.getAsString(key), value)) {
			mChangedValues.remove(key);
		} else mChangedValues.put(key, value);
	}
	
	public String getString(String key) {
		String result;
		if (mChangedValues.containsKey(key)) {
			result = mChangedValues.getAsString(key);
		} else {
			result = mValues.getAsString(key);
		}
		return result;
	}
	
	protected void setLong(String key, long value) {
		if (TextUtils.isEmpty(key) || (COLUMNS_LONG != null 
				&& !COLUMNS_LONG.contains(key))) {
			throw new IllegalArgumentException(key + " is not a long column.");
		}
		
		if (LangUtils.equals(mValues.getAsLong(key), value)) {
			mChangedValues.remove(key);
		} else mChangedValues.put(key, value);
	}
	
	/**
	 * A missing or null value reads as -1, the same result as a stored -1; getInt behaves
	 * likewise.
	 */
	public long getLong(String key) {
		Long result;
		if (mChangedValues.containsKey(key)) {
			result = mChangedValues.getAsLong(key);
		} else {
			result = mValues.getAsLong(key);
		}
		return result == null ? -1 : result;
	}
	
	protected void setInt(String key, int value) {
		if (TextUtils.isEmpty(key) || (COLUMNS_INT != null 
				&& !COLUMNS_INT.contains(key))) {
			throw new IllegalArgumentException(key + " is not a int column.");
		}
		
		_setInt(key, value);
	}
	
	/**
	 * Shared by setInt and setBoolean. Booleans are stored as 0 or 1, so both compare against the
	 * committed Integer.
	 */
	private final void _setInt(String key, int value) {
		if (LangUtils.equals(mValues.getAsInteger(key), value)) {
			mChangedValues.remove(key);
		} else mChangedValues.put(key, value);
	}
	
	public int getInt(String key) {
		Integer result;
		if (mChangedValues.containsKey(key)) {
			result = mChangedValues.getAsInteger(key);
		} else {
			result = mValues.getAsInteger(key);
		}
		return result == null ? -1 : result;
	}
	
	protected void setBoolean(String key, Boolean value) {
		if (TextUtils.isEmpty(key) || (COLUMNS_BOOL != null 
				&& !COLUMNS_BOOL.contains(key))) {
			throw new IllegalArgumentException(key + " is not a bool column.");
		}
		
		_setInt(key, value ? 1 : 0);
	}
	
	public boolean getBoolean(String key) {
		return getInt(key) != 0;
	}
	
	/**
	 * Returns -1 when no _id is loaded; getUri treats any id of 0 or below as a row not yet
	 * stored.
	 */
	public int getId() {
		return getInt(_ID);
	}

	public boolean needCommitChange() {
		return mChangedValues.size() > 0;
	}
	
	public boolean isChanged(String key) {
		return mChangedValues.containsKey(key);
	}
	
	/**
	 * Without an id, the pending values are inserted, and the new row id is recorded through
	 * setInt so it is folded into mValues with the rest. With an id, only the pending columns are
	 * updated. The pending set is cleared after either path, even when insert returns null.
	 */
	public void commitChange(ContentResolver resolver) {
		if (!needCommitChange()) return;
		
		Uri uri = getUri();
		if (uri == null) {
			uri = resolver.insert(getBaseUri(), mChangedValues);
			if (uri != null) setInt(_ID, (int)ContentUris.parseId(uri));
		} else resolver.update(uri, mChangedValues, null, null);
		
		mValues.putAll(mChangedValues);
		mChangedValues.clear();
	}
	
	/**
	 * When the row no longer exists, _id is removed from the committed values; unless _id is also
	 * pending, getUri then returns null.
	 */
	public void reload(ContentResolver resolver, boolean cleanChange) {
		Uri uri = getUri();
		if (uri == null) {
			if (cleanChange) mChangedValues.clear();
		} else {
			Cursor cursor = null;
			try {
				cursor = resolver.query(uri, null, null, null, null);
				if (cursor.moveToFirst()) reload(cursor, cleanChange);
				else {
					mValues.remove(_ID);
					if (cleanChange) mChangedValues.clear();
				}
			} finally {
				MoreCloseables.closeQuietly(LOG_TAG, cursor);
			}
		}
	}
	
	public void reload(Cursor cursor, boolean cleanChange) {
		int id = getId();
		// A row whose _id differs from a known id is not loaded, and only the pending changes may
		// be cleared. With no positive id, any row is accepted.
		if (cursor == null || (id > 0 
				&& id != cursor.getInt(cursor.getColumnIndexOrThrow(_ID)))) {
			if (cleanChange) mChangedValues.clear();
			return;
		}
		
		init(cursor, mIgnoreNotExist);
		if (cleanChange) {
			mChangedValues.clear();
			return;
		}
		
		// drop pending changes that now match the reloaded values
		HashSet<String> removes = new HashSet<String>();
		Set<Map.Entry<String, Object>> entrys = mChangedValues.valueSet();
		for (Map.Entry<String, Object> entry : entrys) {
			String key = entry.getKey();
			Object changed = entry.getValue();
			Object same = mValues.get(key);
			if (LangUtils.equals(changed, same)) {
				removes.add(key);
			}
		}
		
		// Keys are removed after the scan, so mChangedValues is not modified while its entries are
		// being iterated.
		for (String key : removes) {
			mChangedValues.remove(key);
		}
	}
	
	public void delete(ContentResolver resolver) {
		Uri uri = getUri();
		if (uri != null) resolver.delete(uri, null, null);
	}
	
	/**
	 * Returns a copy of the pending values. moveToCommited marks them committed without writing to
	 * any store.
	 */
	public ContentValues getUncommitedValues(boolean moveToCommited) {
		ContentValues out = new ContentValues(mChangedValues);
		if (moveToCommited) {
			mValues.putAll(mChangedValues);
			mChangedValues.clear();
		}
		
		return out;
	}
	
	/**
	 * In the merged copy, pending values override committed ones, and _id is dropped unless wantId
	 * is set.
	 */
	public ContentValues getAllValues(boolean wantId, boolean moveToCommited) {
		ContentValues out = new ContentValues(mValues);
		out.putAll(mChangedValues);
		if (moveToCommited) {
			mValues.putAll(mChangedValues);
			mChangedValues.clear();
		}
		
		if (!wantId) out.remove(_ID);
		return out;
	}
	
	public Uri getUri() {
		Uri uri = null;
		int id = getId();
		if (id > 0) {
			uri = ContentUris.withAppendedId(getBaseUri(), id);
		}
		return uri;
	}
	
	protected abstract Uri getBaseUri();
	
	/**
	 * Stores rows in the table named by getTableName. getUri and the ContentResolver-based
	 * commitChange, reload and delete all throw UnsupportedOperationException.
	 */
	public static abstract class AbsHelperData extends AbsData {
		public AbsHelperData(Set<String> COLUMNS_STR,
				Set<String> COLUMNS_INT,
				Set<String> COLUMNS_LONG,
				Set<String> COLUMNS_BOOL) {
			super(COLUMNS_STR, COLUMNS_INT, COLUMNS_LONG, COLUMNS_BOOL);
		}
		
		public AbsHelperData(boolean ignoreNotExist, Set<String> COLUMNS_STR,
				Set<String> COLUMNS_INT,
				Set<String> COLUMNS_LONG,
				Set<String> COLUMNS_BOOL) {
			super(ignoreNotExist, COLUMNS_STR, COLUMNS_INT, COLUMNS_LONG, COLUMNS_BOOL);
		}
		
		public AbsHelperData(Cursor cursor, boolean ignoreNotExist, Set<String> COLUMNS_STR,
				Set<String> COLUMNS_INT,
				Set<String> COLUMNS_LONG,
				Set<String> COLUMNS_BOOL) {
			super(cursor, ignoreNotExist, COLUMNS_STR, COLUMNS_INT, COLUMNS_LONG, COLUMNS_BOOL);
		}
		
		protected Uri getBaseUri() {throw new 
			UnsupportedOperationException("AbsHelperData not put in Provider, not support getBaseUri().");}
		
		public Uri getUri() {throw new 
			UnsupportedOperationException("AbsHelperData not put in Provider, not support getUri().");}
		public void commitChange(ContentResolver resolver) {throw new 
			UnsupportedOperationException("AbsHelperData not put in Provider, not support commitChange(ContentResolver).");}
		public void reload(ContentResolver resolver, boolean cleanChange) {throw new 
			UnsupportedOperationException("AbsHelperData not put in Provider, not support reload(ContentResolver, boolean).");}
		public void delete(ContentResolver resolver) {throw new 
			UnsupportedOperationException("AbsHelperData not put in Provider, not support delete(ContentResolver).");}
		
		protected abstract String getTableName();
		
		/**
		 * Without an id, the pending values go through replace and the returned row id is stored.
		 * A result of 0 or below leaves the changes pending, and so does any exception, which is
		 * only logged.
		 */
		public void commitChange(ExternalDatabaseHelper dbHelper) {
			if (!needCommitChange()) return;
			if (dbHelper == null) return;
			
			int id = getId();
			try {
				if (id <= 0) {
					id = (int) dbHelper.replace(getTableName(), null, super.mChangedValues);
					if (id > 0) setInt(_ID, id);
					else return;
				} else {
					dbHelper.update(getTableName(), super.mChangedValues, _ID + '=' + id, null);
				}
				
				super.mValues.putAll(super.mChangedValues);
				super.mChangedValues.clear();
			} catch (Exception e) {
				Log.w(LOG_TAG, "Exception in commitChange() for Local DB", e);
			}
		}
		
		/**
		 * Follows the same flow as the ExternalDatabaseHelper variant, against an open
		 * SQLiteDatabase.
		 */
		public void commitChange(SQLiteDatabase db) {
			if (!needCommitChange()) return;
			if (db == null) return;
			
			int id = getId();
			try {
				if (id <= 0) {
					id = (int) db.replace(getTableName(), null, super.mChangedValues);
					if (id > 0) setInt(_ID, id);
					else return;
				} else {
					db.update(getTableName(), super.mChangedValues, _ID + '=' + id, null);
				}
				
				super.mValues.putAll(super.mChangedValues);
				super.mChangedValues.clear();
			} catch (Exception e) {
				Log.w(LOG_TAG, "Exception in commitChange() for Local DB", e);
			}
		}
		
		/**
		 * Queries the row by _id and loads it through reload(Cursor, boolean). A missing row drops
		 * _id from the committed values, and errors are logged rather than thrown.
		 */
		public void reload(ExternalDatabaseHelper dbHelper, boolean cleanChange) {
			int id = getId();
			if (id <= 0) {
				if (cleanChange) super.mChangedValues.clear();
			} else {
				Cursor cursor = null;
				try {
					cursor = dbHelper.query(getTableName(), null, _ID + "=" + id, null, null, null, null);
					if (cursor.moveToFirst()) reload(cursor, cleanChange);
					else {
						super.mValues.remove(_ID);
						if (cleanChange) super.mChangedValues.clear();
					}
				} catch (Exception e) {
					Log.w(LOG_TAG, "Exception in reload() for Local DB.", e);
				} finally {
					MoreCloseables.closeQuietly(LOG_TAG, cursor);
				}
			}
		}
		
		/**
		 * Does nothing for a row with an id of 0 or below; errors are logged, not thrown.
		 */
		public void delete(ExternalDatabaseHelper dbHelper) {
			int id = getId();
			if (id > 0) {
				try {
					dbHelper.delete(getTableName(), _ID + "=" + id, null);
				} catch (Exception e) {
					Log.w(LOG_TAG, "Exception in delete() for Local DB.", e);
				}
			}
		}
	}
}
