/*
 * Writes pages of contact data from a ContactData into a content provider as flat rows, one row
 * per data item of a person. insert first gives a number from a static counter to each person
 * whose contact ID is empty. It then walks the added, updated, removed and synced maps in that
 * order, skipping offset persons and taking up to limit more. Each taken person is tagged with its
 * state and expanded into rows per data category, and all rows go out in one bulkInsert. clear
 * deletes the rows at the URI and restarts the counter.
 */
package cn.sybedor.android.service.backup.common;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import cn.sybedor.android.service.backup.contact.ContactConst;
import cn.sybedor.android.service.backup.contact.ContactData;
import cn.sybedor.android.service.backup.contact.LocalDatabaseBuilder;
import cn.sybedor.android.service.backup.contact.PersonContact;

import java.util.ArrayList;
import java.util.HashMap;

public class SyncCacheWriter {
	/**
	 * Persons still allowed in the current page; insert sets it to limit and insertCatPersons
	 * counts it down, so its final value tells how many were taken.
	 */
	static int sLeft;
	/**
	 * Next number handed to a person with an empty contact ID; it keeps growing across insert
	 * calls and only clear sets it back to 0.
	 */
	static Integer sIndex = 0;
	/**
	 * Returns how many persons were taken, not how many rows went in. Example: offset 3, limit 5,
	 * two added and four updated persons. Both added persons are skipped (offset 1), the first
	 * updated one is skipped (offset 0) and the other three are taken (sLeft 2). With empty
	 * removed and synced maps the result is 5 - 2 = 3.
	 */
	public static int insert(Context context, Uri uri, ContactData contactData, int offset, int limit){
		format(contactData);
		
		ArrayList<ContentValues> dv = new ArrayList<ContentValues>();
		ArrayList<ContentValues> dst = dv;
		
		ContentResolver cr = context.getContentResolver();
		
		sLeft = limit;
		
		// The offset left after one map carries into the next, so offset and limit count over all
		// four maps as one sequence in this order.
		offset = insertCatPersons(uri, contactData.getAddedContacts(), LocalDatabaseBuilder.ContactState.STATE_ADD.ordinal(), dst, cr, offset);
		
		offset = insertCatPersons(uri, contactData.getUpdatedContacts(), LocalDatabaseBuilder.ContactState.STATE_UPDATE.ordinal(), dst, cr, offset);
		
		offset = insertCatPersons(uri, contactData.getRemovedContacts(), LocalDatabaseBuilder.ContactState.STATE_REMOVE.ordinal(), dst, cr, offset);
		
		offset = insertCatPersons(uri, contactData.getContacts(), LocalDatabaseBuilder.ContactState.STATE_SYNCED.ordinal(), dst, cr, offset);
		
		// One bulk insert carries every row of the page. On failure it gives -1, and 0 is
		// returned so the caller does not move past the page.
		if(batchOperation(dst, cr, uri) < 0){
			return 0;
		}
		
		return limit - sLeft;
	}
	
	/**
	 * Persons are taken in the map's value order, which HashMap does not fix, so pages line up
	 * across calls only while the maps stay unchanged. Returns the part of offset this map did not
	 * use up.
	 */
	private static int insertCatPersons(Uri uri, HashMap<String,PersonContact> persons, int state, ArrayList<ContentValues> dst, ContentResolver cr, int offset){
		ArrayList<PersonContact> cat = new ArrayList<PersonContact>(persons.values());
		
		for(PersonContact person : cat){
			// Skipped persons are not counted against the limit.
			if(offset > 0){
				offset--;
				continue;
			}
			if(sLeft == 0){
				break;
			}
			sLeft--;
			// The state ordinal is kept on the person and written into every row built for it.
			person.setState(state);
			insertPersonBatch(dst, person, cr, uri);
		}
		
		return offset;
	}
	
	/**
	 * Each non-empty category list becomes rows tagged with that category's MIME type. A person
	 * whose contact ID holds a non-digit character adds no rows but was already counted against
	 * the limit.
	 */
	static void insertPersonBatch(ArrayList<ContentValues> dst, PersonContact person, ContentResolver cr, Uri uri){
		if(null == person){
			return;
		}
		ArrayList<HashMap<String,String>> cache;
		String contactID = person.getContactID();
		// -1 is written as contact_id when the ID is empty.
		int ci = -1;
		if(TextUtils.isDigitsOnly(contactID)){
			if(!TextUtils.isEmpty(contactID)){
				ci = Integer.parseInt(contactID);
			}
			cache = person.getStructuredNames();
			if(!cache.isEmpty()){
				buildInsertCategory(dst, ci, person.getServerID(), person.getState(), uri, "vnd.android.cursor.item/name", cache, ContactConst.StructuredNameColumn2TypedValue);
			}
			cache = person.getStructuredPostals();
			if(!cache.isEmpty()){
				buildInsertCategory(dst, ci, person.getServerID(), person.getState(), uri, "vnd.android.cursor.item/postal-address_v2", cache, ContactConst.StructuredPostalColumn2TypedValue);
			}
			cache = person.getEmails();
			if(!cache.isEmpty()){
				buildInsertCategory(dst, ci, person.getServerID(), person.getState(), uri, "vnd.android.cursor.item/email_v2", cache, ContactConst.EmailColumn2TypedValue);
			}
			cache = person.getEvents();
			if(!cache.isEmpty()){
				buildInsertCategory(dst, ci, person.getServerID(), person.getState(), uri, "vnd.android.cursor.item/contact_event", cache, ContactConst.EventColumn2TypedValue);
			}
			cache = person.getGroupMemeberships();
			if(!cache.isEmpty()){
				buildInsertCategory(dst, ci, person.getServerID(), person.getState(), uri, "vnd.android.cursor.item/group_membership", cache, ContactConst.GroupMemebershipColumn2TypedValue);
			}
			cache = person.getIMs();
			if(!cache.isEmpty()){
				buildInsertCategory(dst, ci, person.getServerID(), person.getState(), uri, "vnd.android.cursor.item/im", cache, ContactConst.IMColumn2TypedValue);
			}
			cache = person.getNicknames();
			if(!cache.isEmpty()){
				buildInsertCategory(dst, ci, person.getServerID(), person.getState(), uri, "vnd.android.cursor.item/nickname", cache, ContactConst.IMColumn2TypedValue);
			}
			cache = person.getNotes();
			if(!cache.isEmpty()){
				buildInsertCategory(dst, ci, person.getServerID(), person.getState(), uri, "vnd.android.cursor.item/note", cache, ContactConst.NoteColumn2TypedValue);
			}
			cache = person.getOrganizations();
			if(!cache.isEmpty()){
				buildInsertCategory(dst, ci, person.getServerID(), person.getState(), uri, "vnd.android.cursor.item/organization", cache, ContactConst.OrganizationColumn2TypedValue);
			}
			cache = person.getPhones();
			if(!cache.isEmpty()){
				buildInsertCategory(dst, ci, person.getServerID(), person.getState(), uri, "vnd.android.cursor.item/phone_v2", cache, ContactConst.PhoneColumn2TypedValue);
			}
			cache = person.getRelations();
			if(!cache.isEmpty()){
				buildInsertCategory(dst, ci, person.getServerID(), person.getState(), uri, "vnd.android.cursor.item/relation", cache, ContactConst.RelationColumn2TypedValue);
			}
			cache = person.getSipAddresses();
			if(!cache.isEmpty()){
				buildInsertCategory(dst, ci, person.getServerID(), person.getState(), uri, "vnd.android.cursor.item/sip_address", cache, ContactConst.SipAddressColumn2TypedValue);
			}
			cache = person.getWebsites();
			if(!cache.isEmpty()){
				buildInsertCategory(dst, ci, person.getServerID(), person.getState(), uri, "vnd.android.cursor.item/website", cache, ContactConst.WebsiteColumn2TypedValue);
			}
		}
	}
	
	static void buildInsertCategory(ArrayList<ContentValues> dst, int ci, long si, int state, 
			Uri uri, String mimeType, ArrayList<HashMap<String,String>> items, HashMap<String,Integer> column2Type){
		// A non-numeric value for an int column is left out of its row; other errors end this
		// category early. Rows already added stay in dst.
		try {
			ContentValues value;
			// One row per item map; a null value is kept as an explicit null, and a non-null
			// column with no entry in column2Type is dropped.
			for(HashMap<String,String> item : items){
				value = new ContentValues();
				for(String column : item.keySet()){
					Object object = item.get(column);
					if(null == object){
						value.putNull(column);
						continue;
					}
					Integer type = column2Type.get(column);
					if(type != null){
						switch(type){
						// Type 0 is stored as an int, type 2 as the string's bytes in the platform
						// default charset, and any other type as text.
						case 0:
							try {
								value.put(column, Integer.parseInt(object.toString()));
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}
							break;
						case 2:
							value.put(column, object.toString().getBytes());
							break;
						default:
							value.put(column, object.toString());
						}
					}
				}
				// These four are put last, so they replace any item column of the same name.
				value.put("contact_id", ci);
				value.put("mimetype", mimeType);
				value.put("state", state);
				value.put("server_id", si);
				dst.add(value);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the row count from bulkInsert, or -1 if it threw.
	 */
	static int batchOperation(ArrayList<ContentValues> dst, ContentResolver cr, Uri uri){
		try {
			return cr.bulkInsert(uri, dst.toArray(new ContentValues[0]));
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}
	
	/**
	 * Deletes every row at uri, since no selection is given, and resets the counter so generated
	 * contact IDs start again at 0; returns the deleted row count.
	 */
	public static int clear(Context context, Uri uri){
		sIndex = 0;
		return context.getContentResolver().delete(uri, null, null);
	}
	
	/**
	 * All four maps are numbered, not only the persons in the page being written.
	 */
	private static void format(ContactData data){
		format(data.getAddedContacts());
		format(data.getUpdatedContacts());
		format(data.getRemovedContacts());
		format(data.getContacts());
	}
	
	/**
	 * Example: with sIndex at 5, two persons with empty IDs get "5" and "6" and sIndex ends at 7.
	 * A person keeps its ID once set, so later calls on the same objects do not renumber it.
	 */
	private static void format(HashMap<String, PersonContact> data){
		for(String key : data.keySet()){
			PersonContact person = data.get(key);
			if(TextUtils.isEmpty(person.getContactID())){
				person.setContactID(sIndex.toString());
				sIndex++;
			}
		}
	}
}
