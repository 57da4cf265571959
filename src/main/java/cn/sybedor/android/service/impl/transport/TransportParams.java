/*
 * Collects the fields for one or more transfer rows (account, direction, source paths, network
 * type, priority and an extras string) and turns them into ContentValues for insertion. Direction
 * is stored in the type column as 0 for upload and 1 otherwise. The constructor sets net_type to
 * 10 and priority to 20. A value of -1 keeps either column out of the output, and an empty extras
 * string is also omitted.
 */
package cn.sybedor.android.service.impl.transport;

import android.content.ContentValues;
import android.text.TextUtils;

import cn.sybedor.android.provider.TransItem;
import cn.sybedor.android.provider.transport.ITransportDatabaseDef;

import java.io.File;

public class TransportParams implements ITransportDatabaseDef {
	private String mAccount;
	private String[] mFroms;
	private boolean isUpload;
	
	private int mNetType = -1;
	private int mPriority = -1;
	private String mExtras;
	public TransportParams(String account, boolean isUpload, String[] froms) {
		mAccount = account;
		this.isUpload = isUpload;
		mFroms = froms;
		setNetType(10);
		setPriority(20);
	}
	
	/**
	 * Wraps the single source in a one-element array, so build(to) and index 0 refer to it.
	 */
	public TransportParams(String account, boolean isUpload, String fromes) {
		this(account, isUpload, new String[]{ fromes });
	}
	
	public void setNetType(int type) {
		mNetType = type;
	}
	
	public void setPriority(int priority) {
		mPriority = priority;
	}
	
	/**
	 * The extras string is rebuilt by TransItem on each call, so its encoding is whatever
	 * appendExtra and removeExtra define.
	 */
	public void addExtra(String key, String value) {
		mExtras = TransItem.appendExtra(mExtras, key, value);
	}
	
	public void removeExtra(String key) {
		mExtras = TransItem.removeExtra(mExtras, key);
	}
	
	/**
	 * Produces one row per source, in source order. Each destination is parent joined with the
	 * source's last path segment; for example, from "/a/b.txt" under parent "/up" gives
	 * "/up/b.txt".
	 */
	public ContentValues[] buildByParent(String parent) {
		ContentValues[] out = new ContentValues[mFroms.length];
		for (int i = 0; i < out.length; i++) {
			String from = mFroms[i];
			ContentValues c = new ContentValues();
			c.put("account", mAccount);
			c.put("type", isUpload ? 0 : 1);
			c.put("_from", from);
			String name = new File(from).getName();
			c.put("_to", (new File(parent, name)).getPath());
			
			if (mNetType != -1) c.put("net_type", mNetType);
			if (mPriority != -1) c.put("priority", mPriority);
			if (!TextUtils.isEmpty(mExtras)) c.put("extras", mExtras);
			out[i] = c;
		}
		return out;
	}
	
	public ContentValues build(String to) {
		// Only the first source is used, and an empty source array yields null instead of a row.
		if (mFroms.length == 0) return null;
		String from = mFroms[0];
		
		ContentValues c = new ContentValues();
		c.put("account", mAccount);
		c.put("type", isUpload ? 0 : 1);
		c.put("_from", from);
		c.put("_to", to);
		
		if (mNetType != -1) c.put("net_type", mNetType);
		if (mPriority != -1) c.put("priority", mPriority);
		if (!TextUtils.isEmpty(mExtras)) c.put("extras", mExtras);
		return c;
	}
	
	/**
	 * Only the empty-array case is checked, so an index past the end throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public ContentValues build(String to, int index) {
		if (mFroms.length == 0) return null;
		String from = mFroms[index];
		
		ContentValues c = new ContentValues();
		c.put("account", mAccount);
		c.put("type", isUpload ? 0 : 1);
		c.put("_from", from);
		c.put("_to", to);
		
		if (mNetType != -1) c.put("net_type", mNetType);
		if (mPriority != -1) c.put("priority", mPriority);
		if (!TextUtils.isEmpty(mExtras)) c.put("extras", mExtras);
		return c;
	}

}
