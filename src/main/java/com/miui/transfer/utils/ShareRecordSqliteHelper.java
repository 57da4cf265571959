/*
 * SQLite storage for transfer records in a single record table of share_record.db, one row per
 * ShareRecord. insertShareRecord flattens a record and its ContentItem into columns, storing enums
 * as ints or strings, and readShareRecord reverses that mapping column by column from any cursor
 * already positioned on a row of this table. selectShareRecord finds a row by its _id and passes
 * the cursor to readShareRecord to rebuild an ItemShareRecord.
 */
package com.miui.transfer.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.lenovo.channel.base.ShareRecord;
import com.lenovo.content.base.ContentItem;
import com.lenovo.content.base.ContentType;
import com.miui.transfer.components.records.ShareItem;

public class ShareRecordSqliteHelper extends SQLiteOpenHelper {

    /**
     * Opens share_record.db at schema version 1; the open helper runs onCreate the first time the
     * database is created.
     */
    public ShareRecordSqliteHelper(Context context) {
        super(context, "share_record.db", null, 1);
    }
    
    public ShareRecordSqliteHelper(Context context, String name,
            SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    	try {
    		// Dropping first means onCreate always starts from an empty table.
    		db.execSQL("DROP TABLE IF EXISTS record");
			db.execSQL("create table if not exists record(" +
					"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
					"unique_id text unique not null," +
					"type integer," +
					"time bigint," +
					"status int," +
					"share_id text," + 
					"mime text," + 
					"device_id text," + 
					"device_name text," + 
					"file_path text," + 
					"file_size bigint," + 
					"thumb_path text," + 
					"meta_id, text," +
					"display_name text," + 
					"content_type text" + 
					")");
			db.execSQL("create unique index unique_id on record (unique_id)");
		} catch (SQLException e) {
			Log.e("ShareRecordSqliteHelper", "couldn't create table in share_record database");
			throw e;
		}
    }

    /**
     * Left empty, so raising the version passed to the constructor leaves the existing table
     * unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
    
    /**
     * Stores type and status through toInt and the content type through toString, matching the
     * fromInt and fromString calls in readShareRecord. A row whose unique_id already exists breaks
     * the unique constraint; the SQLException is logged and nothing is stored.
     */
    public void insertShareRecord(ShareRecord sr) {
    	try {
			SQLiteDatabase db = getWritableDatabase();
			// text values are bound as strings, so a missing value is stored as "null"
			db.execSQL("insert into record(" +
					"unique_id, " +
					"type, " + 
					"time, " + 
					"status, " + 
					"share_id, " +
					"mime, " +
					"device_id, " +
					"device_name, " +
					"file_path, " +
					"file_size, " +
					"thumb_path, " +
					"meta_id, " +
					"display_name, " + 
					"content_type" + 
					") values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
					new Object[] {
					String.valueOf(sr.getUniqueId()),
					sr.getType().toInt(),
					sr.getTime(),
					sr.getStatus().toInt(),
					String.valueOf(sr.getShareId()),
					String.valueOf(sr.getMimeType()),
					String.valueOf(sr.getDeviceId()),
					String.valueOf(sr.getDeviceName()),
					String.valueOf(sr.getItem().getFilePath()),
					sr.getItem().getSize(),
					String.valueOf(sr.getItem().getThumbnailPath()),
					String.valueOf(sr.getItem().getId()),
					String.valueOf(sr.getItem().getName()),
					sr.getItem().getContentType().toString()
					});
			// Closing here means each later call reopens the database through getWritableDatabase.
			db.close();
    	} catch (SQLException e) {
    		e.printStackTrace();
			Log.e("ShareRecordSqliteHelper", "couldn't insert record " + sr.getUniqueId());
		}
    }
    
    /**
     * Returns null when no row has that _id or the query throws; _id is the primary key, so at
     * most one row can match.
     */
    public ShareRecord.ItemShareRecord selectShareRecord(long id) {
    	ShareRecord.ItemShareRecord record = null;
    	try {
    		SQLiteDatabase db = getReadableDatabase();
			Cursor c = db.rawQuery("select * from record where _id=" + id, null);
			if (c.moveToNext()) {
				record = readShareRecord(c);
			}
			c.close();
		} catch (SQLException e) {
			Log.e("ShareRecordSqliteHelper", "couldn't select record " + id);
		}
    	return record;
    }
    
    /**
     * Columns are looked up by name, so the cursor must come from a query that includes every
     * column read here, such as select *, and must already sit on a row. Text fields written as
     * "null" by insertShareRecord come back as that string, not as null.
     */
    public static ShareRecord.ItemShareRecord readShareRecord(Cursor c) {
		ShareRecord.ItemShareRecord sr = ShareRecord.ItemShareRecord.create(
			ShareRecord.ShareType.fromInt(c.getInt(c.getColumnIndex("type"))),
			c.getString(c.getColumnIndex("share_id")));
		sr.setTo(c.getString(c.getColumnIndex("device_id")),
				c.getString(c.getColumnIndex("device_name")));
		sr.setTime(c.getLong(c.getColumnIndex("time")));
		sr.setStatus(ShareRecord.Status.fromInt(c.getInt(c.getColumnIndex("status"))));
		sr.setMimeType(c.getString(c.getColumnIndex("mime")));
		ContentType ct = ContentType.fromString(c.getString(c.getColumnIndex("content_type")));
		// meta_id holds the item id written by insertShareRecord and is passed with the content
		// type to ShareItem.createContentItem to rebuild the item.
		ContentItem ci = ShareItem.createContentItem(ct, c.getString(c.getColumnIndex("meta_id")));
		ci.setFilePath(c.getString(c.getColumnIndex("file_path")));
		ci.setSize(c.getLong(c.getColumnIndex("file_size")));
		String thumbpath = c.getString(c.getColumnIndex("thumb_path"));
		ci.setThumbnailPath(thumbpath);
		ci.setName(c.getString(c.getColumnIndex("display_name")));
		sr.setItem(ci);
		return sr;
    }
}
