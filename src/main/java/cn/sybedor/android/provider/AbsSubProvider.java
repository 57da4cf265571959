/*
 * Base for a sub-provider that handles part of a parent ContentProvider's URIs. Each public CRUD
 * entry point takes a SQLiteOpenHelper and opens it through getDatabase, readable for query and
 * writable for the rest. It then forwards to a variant that takes the SQLiteDatabase, which
 * subclasses implement or override. Subclasses register their URI codes through registerMatch and
 * their helpers through registerSQLiteOpenHelper. They advertise support for bulkInsert and
 * applyBatch through isSupportBulkInsert and getMatchForApplyBatch. Context, resolver, authority
 * and MIME base types are fixed at construction.
 */
package cn.sybedor.android.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.SparseArray;

import java.io.FileNotFoundException;
import java.util.ArrayList;

public abstract class AbsSubProvider<T extends ContentProvider> {
	protected final T mParent;
	protected final Context mContext;
	protected final ContentResolver mResolver;
	protected final String mAuthority;
	
	protected final String DIR_BASE_TYPE;
	protected final String ITEM_BASE_TYPE;
	
	public final static String PARAM_ACCOUNT = "account";
	public final static String PARAM_UID = "uid";
	
	
	/**
	 * The parent must already have a context, because getContentResolver is called on it here.
	 */
	public AbsSubProvider(T parent, String authority) {
		mParent = parent;
		mContext = parent.getContext();
		mResolver = mContext.getContentResolver();
		mAuthority = authority;
		
		// For example, authority "a.b" gives "vnd.android.cursor.dir/a.b" here and
		// "vnd.android.cursor.item/a.b" on the next line.
		DIR_BASE_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + authority;
		ITEM_BASE_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + authority;
	}
	
	/**
	 * 获取call方法匹配.
	 */
	protected String[] getCallMathed() {
		return null;
	}
	
	/**
	 * 定义一个 MATCH是否支持 bulkInsert 方法.
	 */
	protected boolean isSupportBulkInsert(int match) {
		return false;
	}
	
	/**
	 * 定义所有支持批量操作的URI.
	 */
	protected int[] getMatchForApplyBatch() {
		return null;
	}
	
	protected abstract int registerMatch(UriMatcher matcher, int code);
	protected abstract void registerSQLiteOpenHelper(
			SparseArray<SQLiteOpenHelper> openHelperMap);
	
	protected void onCreate() {
	}
	protected void shutdown() {
	}
	
	/**
	 * 返回实际使用的Helper, 默认为传入的Helper.
	 */
	protected SQLiteOpenHelper getRealHelper(SQLiteOpenHelper helper, int match, Uri uri) {
		return helper;
	}

	public abstract String getType(Uri uri, int match);
	
	protected SQLiteDatabase getDatabase(SQLiteOpenHelper dbHelper,
			boolean readOnly) {
		// A null helper yields a null database, and the SQLiteDatabase variants then receive null.
		if (dbHelper == null) {
			return null;
		}
		return readOnly? dbHelper.getReadableDatabase()
				: dbHelper.getWritableDatabase();
	}

	/**
	 * Wraps the descriptor returned by {@link #openFile} so that it covers
	 * the whole file, or returns null if there is none.
	 */
	public AssetFileDescriptor openAssetFile(int match, Uri uri, String mode)
			throws FileNotFoundException {
		ParcelFileDescriptor fd = openFile(match, uri, mode);
		return fd != null ? new AssetFileDescriptor(fd, 0, -1) : null;
	}
	
	/**
	 * Always throws {@link FileNotFoundException}; override to support files.
	 */
	public ParcelFileDescriptor openFile(int match, Uri uri, String mode)
			throws FileNotFoundException {
		throw new FileNotFoundException("No files supported by provider at "
				+ uri);
	}
	
	public Cursor query(SQLiteOpenHelper dbHelper, int match, Uri uri, String[] projection,
			String selection, String[] selectionArgs, String sortOrder) {
		return query(getDatabase(dbHelper, true), match, uri, projection, selection
				,selectionArgs, sortOrder);
	}
	
	protected abstract Cursor query(SQLiteDatabase db, int match, Uri uri, String[] projection,
			String selection, String[] selectionArgs, String sortOrder);
	
	public Uri insert(SQLiteOpenHelper dbHelper, int match, Uri uri, ContentValues initialValues) {
		return insert(getDatabase(dbHelper, false), match, uri, initialValues);
	}
	
	protected abstract Uri insert(SQLiteDatabase db, int match, Uri uri, ContentValues initialValues);

	public int update(SQLiteOpenHelper dbHelper, int match, Uri uri, ContentValues values,
			String selection, String[] selectionArgs) {
		return update(getDatabase(dbHelper, false), match, uri, values, selection,
				selectionArgs);
	}
	
	protected abstract int update(SQLiteDatabase db, int match, Uri uri, ContentValues values,
			String selection, String[] selectionArgs);

	public int delete(SQLiteOpenHelper dbHelper, int match, Uri uri, String selection,
			String[] selectionArgs) {
		return delete(getDatabase(dbHelper, false), match, uri, selection, selectionArgs);
	}
	
	protected abstract int delete(SQLiteDatabase db, int match, Uri uri, String selection,
			String[] selectionArgs);

	public void applyBatch(SQLiteOpenHelper dbHelper,
			ArrayList<ContentProviderOperation> operations,
			ContentProviderResult[] results, int offset)
			throws OperationApplicationException {
		// The array returned by the database variant is dropped, so a caller sees results only in
		// the results array it passed in.
		applyBatch(getDatabase(dbHelper, false), operations
				, results, offset);
	}
	
	protected ContentProviderResult[] applyBatch(SQLiteDatabase db,
			ArrayList<ContentProviderOperation> operations,
			ContentProviderResult[] results, int offset)
			throws OperationApplicationException {
		final int numOperations = operations.size();
		// Without a caller-supplied array a fresh one of exactly the batch size is used, and
		// offset is forced to 0 to match.
		if (results == null) {
			results = new ContentProviderResult[numOperations];
			offset = 0;
		}
		// Operation i writes slot i + offset. For example, offset 3 with two operations fills
		// slots 3 and 4, so a supplied array needs at least offset + size slots. The whole array
		// is passed to apply so that back-references can read earlier results. No transaction is
		// opened here.
		for (int i = 0; i < numOperations; i++) {
			results[i + offset] = operations.get(i).apply(mParent, results, i + offset);
		}
		return results;
	}

	public int bulkInsert(SQLiteOpenHelper dbHelper, int match, Uri uri, ContentValues[] values) {
		return bulkInsert(getDatabase(dbHelper, false), match, uri, values);
	}
	
	/**
	 * Not supported by default; override to handle inserting a set of rows.
	 */
	protected int bulkInsert(SQLiteDatabase db, int match, Uri uri, ContentValues[] values) {
		// The message names the concrete subclass through getSimpleName.
		throw new UnsupportedOperationException(getClass().getSimpleName() + " not support bulkInsert");
	}
	
	public Bundle call(String method, String arg, Bundle extras) {
		return null;
	}
}
