/*
 * Wraps a ContentResolver to create transfer tasks in the TransProvider table and to change the
 * state or network type of existing rows. transport inserts one task and bulkTransport inserts the
 * batch that TransportParams builds under a parent destination. In both, -1 for net type or
 * priority leaves that setting untouched.
 */
package cn.sybedor.mishare;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import cn.sybedor.android.provider.TransProvider;
import cn.sybedor.android.service.impl.transport.ITransportServiceDef;
import cn.sybedor.android.service.impl.transport.TransportParams;

import java.util.Map;

public class TransportHelper implements ITransportServiceDef{
	
	private static final Uri URI = TransProvider.getContentUri();
	
	private ContentResolver mResolver;
	
	public TransportHelper(ContentResolver cr){
		mResolver = cr;
	}
	
	/**
	 * Copies each extra entry into the params and returns the URI from the insert. A null map
	 * simply adds no extras.
	 */
	public Uri transport(String accout, String from, String to, boolean isUpload,
			int netConstraint, int priority, Map<String, String> extra){
		
		TransportParams p = new TransportParams(accout, isUpload, from);
		if(netConstraint != -1)
			p.setNetType(netConstraint);
		if(priority != -1)
			p.setPriority(priority);
		if(extra != null){
			for(Map.Entry<String, String> entry : extra.entrySet()){
				
				p.addExtra(entry.getKey(), entry.getValue());
			}
		}
		
		return  mResolver.insert(URI, p.build(to));
	}
	
	/**
	 * Takes an array of sources and returns the row count reported by bulkInsert.
	 */
	public int bulkTransport(String account, String[] from, String to, boolean isUpload,
			int netConstraint, int priority, Map<String, String> extra){
		
		TransportParams p = new TransportParams(account, isUpload, from);
		if(netConstraint != -1)
			p.setNetType(netConstraint);
		if(priority != -1)
			p.setPriority(priority);
		if(extra != null){
			for(Map.Entry<String, String> entry : extra.entrySet()){
				
				p.addExtra(entry.getKey(), entry.getValue());
			}
		}
		
		return mResolver.bulkInsert(URI, p.buildByParent(to));
	}
	
	/**
	 * Writes dest_state on rows matching the selection; the number of updated rows is not
	 * returned.
	 */
	public void setState(Uri uri, int state, String whare, String[] whareArgs){

		ContentValues values = new ContentValues();
		values.put("dest_state", state);
		mResolver.update(uri, values, whare, whareArgs);
	}
	
	/**
	 * Writes net_type on rows matching the selection, in the same way as setState.
	 */
	public void setNetType(Uri uri, int netType, String whare, String[] whareArgs){

		ContentValues values = new ContentValues();
		values.put("net_type", netType);
		mResolver.update(uri, values, whare, whareArgs);
	}
}
