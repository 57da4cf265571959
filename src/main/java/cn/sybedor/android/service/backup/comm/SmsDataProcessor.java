/*
 * Reads the device's SMS store and conversation list through content providers and turns them into
 * SmsData and SmsThread objects for backup. getThreads builds the set of threads: it resolves each
 * conversation's recipient id to an address with getPhone, matches that address to a contact from
 * getAllNumbers, and sets each thread's checked flag. getSmsDiff, exportSmsDiff and
 * getSmsDiffCount then query the SMS table and attach, write out or count the messages of those
 * threads by thread id. mLastSmsDate is the newest message date seen by the last diff or export
 * call, and the static number maps are shared by every instance.
 */
package cn.sybedor.android.service.backup.comm;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import cn.sybedor.android.service.backup.common.StatusCache;
import cn.sybedor.android.service.backup.common.SyncStatus;
import cn.sybedor.android.service.backup.contact.LocalDatabaseProcessor;
import cn.sybedor.android.utils.MoreCloseables;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class SmsDataProcessor {
	final static private String SMS_URI = "content://sms/";
	/**
	 * Types 1 and 2 are the inbox and sent types of the Android SMS provider.
	 */
	final static private String SMS_SELECTION = "(type=1 or type=2)";
	final static private String THREAD_URI = "content://mms-sms/conversations?simple=true";
	final static private String CANONICAL_ADDRESS_URI = "content://mms-sms/canonical-addresses";
	/**
	 * Column order matters: cursors read thread_id at index 0, address at 1, type at 3, body at 4,
	 * subject at 5 and date at 6, and SmsConst[6] also names the date column in selections and
	 * sort orders.
	 */
	private static String[] SmsConst = new String[]{
		"thread_id", "address", "person", "type", "body", "subject", "date"
	};
	/**
	 * Cursors over conversations read _id at index 0, date at 1, snippet at 3 and recipient_ids at
	 * 4.
	 */
	private static String[] SmsThreadConst = new String[]{
		"_id", "date", "message_count", "snippet", "recipient_ids"
	};
	/**
	 * Index 0 builds the selection in getPhone and index 1 is the address it returns.
	 */
	private static String[] CanicalConst = new String[]{
		"_id", "address"
	};
	
	Context mContext;
	/**
	 * Reset to the caller's date at the start of getSmsDiff and exportSmsDiff, then raised to the
	 * newest date copied; it stays 0 until one of them runs.
	 */
	Long mLastSmsDate = (long) 0;
	
	// Containers to control Included, Excluded and temporary lists of numbers
	public static HashMap<String, Integer> sExcludedNumbers = new HashMap<String, Integer>();
	public static HashMap<String, Integer> sIncludedNumbers = new HashMap<String, Integer>();
	/**
	 * Only the keys of these maps are read here. A thread whose number matches a temp key is taken
	 * regardless of date in getThreads, getSmsDiff and getSmsDiffCount.
	 */
	public static HashMap<String, Integer> sTempNumbers = new HashMap<String, Integer>();
	
	/**
	 * Pairs one phone number from the contacts data with its contact id; getAllNumbers builds the
	 * list and getContactIDByPhone searches it.
	 */
	public static class PhoneNumberItem {
		public int mContactID;
		public String mNumber;
	};	
	
	public SmsDataProcessor(Context context){
		mContext = context;
	}
	
	/**
	 * Returns null when getSmsDiff fails. mCount was raised for every SMS row of the thread, not
	 * only newer ones, so a thread with 5 messages of which 2 are new keeps mCount 5 here while
	 * its items are dropped.
	 */
	public SmsData getThreadsDigest(Long lastSmsDate){
		/* Create a SmsData object which have all the threads and the count corresponds to each threads */
        SmsData smsData = getSmsDiff(lastSmsDate);
        if (smsData == null) {
        	return null;
        }

        /* Clear the sms item list in each thread as only count number is needed here */
        for ( Iterator<SmsThread> iter = smsData.getThreads().iterator(); iter.hasNext(); ) {
        	SmsThread thread = iter.next();
        	if( thread.mCount > 0 ){
        		thread.getSmsItems().clear();
        	} else {
        		iter.remove();
        	}
        }

		return smsData;
	}
	
    /**
     * Keeps a conversation when its number is a temp number or its conversation date is newer than
     * lastDate; passing 0 keeps every thread with a positive date. Counts start at 0 and are
     * filled by getSmsDiff. Any exception makes the result null.
     */
    public SmsData getThreads(Long lastDate) {
        Uri uri = Uri.parse(THREAD_URI);
        SmsData smsData = new SmsData(mContext);
        Cursor cursor = null;
        
        try {
        	// Contact numbers are loaded once per call so each thread's contact lookup is a list
        	// scan rather than a query.
        	ArrayList<PhoneNumberItem> phoneList = getAllNumbers(mContext);
            cursor = mContext.getContentResolver().query(uri, SmsThreadConst, null, null, null);
            
            // A null cursor throws here, and the catch turns the whole result into null.
            while( cursor.moveToNext() ){
            	Integer thread_id = cursor.getInt(0);
            	String recipient = cursor.getString(4);
            	String address = null;
            	if (recipient != null) {
                	// The whole recipient_ids string is used as the canonical-address id to look
                	// up; address stays null when it is missing or unresolved.
                	address = getPhone(recipient);
                }
            	long date = cursor.getLong(1);
            	if (isTempNumber(mContext, address) || lastDate < date) {
            		SmsThread thread = new SmsThread();
                	thread.setPhone(address);
                	thread.setThreadID(thread_id);
                	thread.setDate(date);
                	thread.setCount(0);
                	thread.setSnippet(cursor.getString(3));
                	
            		// Look up the contact of this number
	                // and update name field for specified thread
                	int contactID = getContactIDByPhone(address, phoneList);
                    if( contactID > 0){
                    	thread.setContactID(contactID);
                    	thread.setName(getPersonName(contactID));
                    }
                    // A number may be defined as included or excluded,
                    // which is kept in included and excluded lists.
                    // Otherwise only contacts are checked.
                    if (isIncludedNumber(mContext, address) == true) {
                    	// Check if the thread (number) is defined in the included list.
                    	// If so, check it
                    	thread.setChecked(true);
                    } else if (isExcludedNumber(mContext, address) == true) {
                    	// check if the thread (number) is defined in excluded list.
                    	// If so, uncheck it
                    	thread.setChecked(false);
                    } else if( contactID > 0) {
                    	// It is a contact, check it as default.
                    	thread.setChecked(true);
                    } else {
                    	// It is not a contact and neither defined in included and
                    	// excluded lists, just uncheck it.
                    	thread.setChecked(false);
                    }
                    // The map keyed by thread id keeps the first row for each id and also gives
                    // the SMS passes a direct lookup from a message's thread_id to its thread.
                    if (smsData.getThreadMap().get(thread_id) == null) {
                    	// just to make sure no duplicates thread_id
                    	smsData.getThreads().add(thread);
                    	smsData.getThreadMap().put(thread_id, thread);
                    }
            	}
            }
        } catch( Exception ex){
            ex.printStackTrace();
            smsData = null;
        } finally {
            MoreCloseables.closeQuietly(null, cursor);
        }
        return smsData;
    }

    /**
     * Maps each conversation's resolved address to 0, so threads with the same address collapse
     * into one key and unresolved ones share the null key. On an exception it returns the entries
     * gathered so far, not null.
     */
    public HashMap<String, Integer> getAllThreads() {
        Uri uri = Uri.parse(THREAD_URI);
        HashMap<String, Integer> phoneList = new HashMap<String, Integer>();
        Cursor cursor = null;
        
        try {
            cursor = mContext.getContentResolver().query(uri, SmsThreadConst, null, null, null);
            
            while( cursor.moveToNext() ){
            	String recipient = cursor.getString(4);
            	String address = null;
            	if (recipient != null) {
            		address = getPhone(recipient);
            	}
            	phoneList.put(address, 0);
            }
        } catch( Exception ex){
            ex.printStackTrace();
        } finally {
            MoreCloseables.closeQuietly(null, cursor);
        }
        return phoneList;
    }

    
    /**
     * Walks every sent or received SMS newest first and hands each row to its thread from
     * getThreads; rows of threads not in the map are skipped. Example with lastSmsDate 1000 and a
     * checked thread holding rows dated 1500, 1200 and 900: mCount becomes 3, items are kept for
     * 1500 and 1200, and mLastSmsDate ends at 1500. If getThreads returned null, the map lookup
     * throws and the result is null.
     */
    public SmsData getSmsDiff(Long lastSmsDate) {
    	SmsData smsData = getThreads(lastSmsDate);
		Uri uri = Uri.parse(SMS_URI);
		Cursor cursor = null;
        try{
        	cursor = mContext.getContentResolver().query(uri, SmsConst, SMS_SELECTION, null, SmsConst[6] + " DESC");
        	mLastSmsDate = lastSmsDate;
        	while( cursor.moveToNext() ){
        		Integer thread_id = cursor.getInt(0);
        		SmsThread thread = smsData.getThreadMap().get(thread_id);
        		
        		/* Insert sms items into corresponding threads */
        		if (thread != null) {
        			// Counted before the checked and date tests, so mCount is the thread's total
        			// SMS rows.
        			thread.mCount ++;
        			if (thread.isChecked()) {
	        			SmsItem smsItem = new SmsItem();
	        			int type = cursor.getInt(3);
	        			if (type == 1 || type == 2) {
		        			long date = cursor.getLong(6);
		        			if (isTempNumber(mContext, thread.getPhone())
		        					|| date > lastSmsDate) {
		        				// Keep latest date
		        				if (date > mLastSmsDate) {
		        					// Rows come newest first, so the first kept row sets this
		        					// value and later rows rarely raise it; the test keeps it
		        					// correct whatever the order.
		        					mLastSmsDate = date;
		        				}
			        			smsItem.setDate(date);
			        			smsItem.setAddress(cursor.getString(1));
			        			smsItem.setType(type);
			        			smsItem.setBody(cursor.getString(4));
			        			smsItem.setSubject(cursor.getString(5));
			        			thread.getSmsItems().add(smsItem);
		        			}
	        			}
	        		}
        		}        		
        	}
        }catch( Exception ex ){
            ex.printStackTrace();
            smsData = null;
        } finally {
            MoreCloseables.closeQuietly(null, cursor);
        }
        
		return smsData;
	}
	
    /**
     * Write the SMSes of checked threads newer than lastSmsDate through the JSON writer.
     * Returns the number of SMSes, or -1 on error.
     */
    public int exportSmsDiff(Long lastSmsDate, SmsJsonWriterHelper jsonWriter) {
    	// Unlike getSmsDiff, the date filter is in the query itself, so a temp number gets no
    	// older messages here; rows of unchecked threads or threads missing from getThreads are
    	// skipped.
    	SmsData smsData = getThreads(lastSmsDate);
    	int threadCount = 0;
		Uri uri = Uri.parse(SMS_URI);
		Cursor cursor = null;
        try{
        	// With lastSmsDate 1000 this gives "date>1000 and (type=1 or type=2)".
        	String sel = SmsConst[6] + ">" + lastSmsDate.toString() + " and "
                                   + SMS_SELECTION;
        	cursor = mContext.getContentResolver().query(
        			uri, SmsConst, sel, null, SmsConst[6] + " DESC");
        	mLastSmsDate = lastSmsDate;
        	
        	ArrayList<SmsItem> smsList = new ArrayList<SmsItem>();
            
        	while( cursor.moveToNext() ){
        		Integer thread_id = cursor.getInt(0);
        		SmsThread thread = smsData.getThreadMap().get(thread_id);
        		
        		/* Insert sms items into corresponding threads */
        		if (thread == null || false == thread.isChecked()) {
    				continue;
    			}
        		SmsItem smsItem = new SmsItem();
        		smsItem.setAddress(cursor.getString(1));
        		int type = cursor.getInt(3);
        		// Skip this SMS if neither sent or received.
        		if (type == 1 || type == 2) {
        			smsItem.setType(type);
	    			smsItem.setBody(cursor.getString(4)); 			
	    			smsItem.setSubject(cursor.getString(5));
	    			Long outDate = cursor.getLong(6);
	    			// Keep latest date
	    			if (outDate > mLastSmsDate) {
	    				mLastSmsDate = outDate;
	    			}
	    			smsItem.setDate(outDate);
	    			threadCount ++;
	    			smsList.add(smsItem);
	    			
	    			// Batch write-out in JSON format.
	    			if (100 == smsList.size() || true == cursor.isLast()) {
	    				for (SmsItem item : smsList) {
	    					jsonWriter.writeSmsItem(item);
	    				}
	    				smsList.clear();
	    			}
	    		}       		
        	}
        	// Write out what is left when the last row was skipped
        	if (!smsList.isEmpty()) {
        		for (SmsItem item : smsList) {
        			jsonWriter.writeSmsItem(item);
        		}
        		smsList.clear();
        	}
        }catch( Exception ex ){
            ex.printStackTrace();
            // Items already passed to the writer before the exception stay written even though -1
            // is returned.
            threadCount = -1;
        } finally {
            MoreCloseables.closeQuietly(null, cursor);
        }
		return threadCount;
	}
    
	/**
	 * Adds to the counters in status without resetting them first. Threads come from
	 * getThreads(0), so the thread set is not date-filtered. Every SMS of a checked thread raises
	 * mLocalTotalCount, and those newer than lastSmsDate or from a temp number also raise
	 * mLocalDiffCount. For example, 4 rows with 1 newer add 4 and 1. Errors are only printed,
	 * leaving counts as far as they got.
	 */
	public void getSmsDiffCount(Long lastSmsDate, SyncStatus status) {
		SmsData smsData = getThreads((long)0);
		Uri uri = Uri.parse(SMS_URI);
		Cursor cursor = null;
        try{
        	cursor = mContext.getContentResolver().query(uri, SmsConst, SMS_SELECTION, null, SmsConst[6] + " DESC");
        	while( cursor.moveToNext() ){
        		Integer thread_id = cursor.getInt(0);
        		SmsThread thread = smsData.getThreadMap().get(thread_id);
        		
        		/* Finding the actual diff count */
        		if (thread != null) {
        			if (thread.isChecked()) {
	        			status.mLocalTotalCount ++;
	        			long date = cursor.getLong(6);
	        			if (isTempNumber(mContext, thread.getPhone()) || lastSmsDate < date) {
	        				status.mLocalDiffCount ++;
	        			}
	        		}
        		}        		
        	}
        }catch( Exception ex ){
            ex.printStackTrace();
        } finally {
            MoreCloseables.closeQuietly(null, cursor);
        }
        
		return;
	}

	/**
	 * Reads the structured-name data rows of the contact and returns the first display name, or
	 * null when there is none or the query fails.
	 */
	private String getPersonName(Integer person_id){
        Cursor nameCursor = null;
        try{
        	Uri nameUri = ContactsContract.Data.CONTENT_URI;
        	String sel = "contact_id=" + person_id.toString() + " and mimetype='vnd.android.cursor.item/name'";
        	String[] projection = {ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME};
        	nameCursor = mContext.getContentResolver().query(nameUri,
        			projection,
        			sel,
        			null, null);
        	if( nameCursor.getCount() == 0 ){
        		return null;
        	} else {
        		nameCursor.moveToFirst();
        		return nameCursor.getString(0);
        	}
        }catch( Exception ex ){
            ex.printStackTrace();
        } finally {
            MoreCloseables.closeQuietly(null, nameCursor);
        }
		return null;
	}
	
	/**
	 * Finds the canonical-addresses row whose _id equals recipient and returns its address; null
	 * when no row matches or the query fails.
	 */
	private String getPhone(String recipient){
        Cursor namecursor = null;
        try{
        	Uri nameUri = Uri.parse( CANONICAL_ADDRESS_URI );
        	String sel = CanicalConst[0] + "=\'" + recipient + "\'";
        	namecursor = mContext.getContentResolver().query(nameUri,
        			CanicalConst,
        			sel,
        			null, null);
        	if( namecursor.getCount() == 0 ){
        		return null;
        	} else {
        		namecursor.moveToFirst();
        		return namecursor.getString(1);
        	}
        }catch( Exception ex ){
            ex.printStackTrace();
        } finally {
            MoreCloseables.closeQuietly(null, namecursor);
        }
		return null;
	}
	
	/**
	 * Returns only the SMS of this thread newer than the timestamp held by StatusCache, newest
	 * first. Only the items are filled; phone, id, name and count of the returned thread are left
	 * unset. Returns null on error.
	 */
	public SmsThread getThreadDetail(Integer thread_id) {
		Uri uri = Uri.parse(SMS_URI);
		Cursor cursor = null;
        try{
        	Long lastDate = StatusCache.getSmsTimestamp();
        	String sel = SmsConst[0] + "=" +  thread_id.toString() + " and "
        		+ SmsConst[6] + ">" + lastDate.toString() + " and " 
        		+ SMS_SELECTION;
        	cursor = mContext.getContentResolver().query(uri, SmsConst, sel, null, SmsConst[6] + " DESC");
        	SmsThread result = new SmsThread();
        	while( cursor.moveToNext() ){
        		SmsItem smsItem = new SmsItem();
        		smsItem.setAddress(cursor.getString(1));
        		smsItem.setType(cursor.getInt(3));
        		smsItem.setBody(cursor.getString(4));
        		smsItem.setSubject(cursor.getString(5));
        		smsItem.setDate(cursor.getLong(6));
        		result.getSmsItems().add(smsItem);
        	}
        	return result;
        }catch( Exception ex ){
            ex.printStackTrace();
        } finally {
            MoreCloseables.closeQuietly(null, cursor);
        }
		
		return null;
	}
	
	/**
	 * Meaningful only after getSmsDiff or exportSmsDiff has run on this instance.
	 */
	public Long getLastSmsDate() {
		return mLastSmsDate;		
	}
	
	// Every number is treated as included.
	static boolean isIncludedNumber(Context context, String phone) {
		return true;
	}

	// This function is used to check if the given phone number is a temporary number.
    static boolean isTempNumber(Context context, String phone) {
    	boolean itemFound = false;
    	if (sTempNumbers != null) {
            for (Iterator<String> iter = sTempNumbers.keySet().iterator(); iter.hasNext(); ) {
            	String item = iter.next();
            	if (PhoneNumberUtils.compare(context, item, phone) == true) {
            		itemFound = true;
            		break;
            	}
            }    		
    	}
    	return itemFound;
    }

    /**
     * Same loose PhoneNumberUtils.compare scan as isTempNumber, over the excluded keys.
     */
    static boolean isExcludedNumber(Context context, String phone) {
    	boolean itemFound = false;
    	if (sExcludedNumbers != null) {
            for (Iterator<String> iter = sExcludedNumbers.keySet().iterator(); iter.hasNext(); ) {
            	String item = iter.next();
            	if (PhoneNumberUtils.compare(context, item, phone) == true) {
            		itemFound = true;
            		break;
            	}
            }
    	}
        return itemFound;
    }

    /**
     * Issues one query for contact ids, then one data query per contact for its phone rows, so a
     * contact with three numbers yields three items. On API level 11 and up the contacts query
     * adds the default directory parameter and sorts by the primary sort key; below that it is
     * unsorted. Returns null when the contacts cursor is null or the outer query fails.
     */
    public static ArrayList<PhoneNumberItem> getAllNumbers(Context context) {
        Cursor cursor = null;

        try {
        	ContentResolver resolver = context.getContentResolver();

        	String sortorder = null;
        	Uri uri = null;
        	
        	if (Build.VERSION.SDK_INT >= 11) {
                uri = ContactsContract.Contacts.CONTENT_URI.buildUpon().
                		appendQueryParameter(
                				LocalDatabaseProcessor.DIRECTORY_PARAM_KEY,
                				String.valueOf(LocalDatabaseProcessor.DIRECTORY_DEFAULT)).build();
                sortorder = LocalDatabaseProcessor.SORT_KEY_PRIMARY;
        	} else {
        		uri = ContactsContract.Contacts.CONTENT_URI.buildUpon().build();
        	}

        	cursor = resolver.query(uri, new String[]{ContactsContract.Contacts._ID}, null, null, sortorder);
        	if( cursor == null){
        		return null;
        	}
        	
        	ArrayList<PhoneNumberItem> phoneList = new ArrayList<PhoneNumberItem>(); 
        	while (cursor.moveToNext()) {
        		Cursor phonecursor = null;
            	try {
                	int contact_id = cursor.getInt(0);
                	Uri contactUri = ContactsContract.Data.CONTENT_URI;
                	String sel = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + contact_id + " and "
                		+ ContactsContract.Data.MIMETYPE + "='"
                		+ ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'";
                	
                	String where = null;
                	if (true == TextUtils.isEmpty(where)) {
                		where = sel;
                	} else {
                		where = sel + " and " +where;
                	}

                	String[] projection = new String[]{
                    		ContactsContract.CommonDataKinds.Phone.NUMBER,
                        	ContactsContract.CommonDataKinds.Phone.CONTACT_ID
                    	};
                	
                	phonecursor = resolver.query(
                			contactUri,
                			projection,
                			where,
                			null, null);
                	
                	if( phonecursor == null){
                		// continue runs inside the try, so the finally block below still closes
                		// phonecursor.
                		continue;
                	}
                	if( phonecursor.getCount() > 0 ){
                		while( phonecursor.moveToNext() ){
                			PhoneNumberItem phoneNumberItem = new PhoneNumberItem();
                			phoneNumberItem.mNumber = phonecursor.getString(0);
                			phoneNumberItem.mContactID = phonecursor.getInt(1);
                			phoneList.add(phoneNumberItem);
                		}                		
                	}
                } catch( Exception ex ){
                    // A failure for one contact is printed and that contact is skipped; the loop
                    // goes on with the next.
                    ex.printStackTrace();
                } finally {
                    MoreCloseables.closeQuietly(null, phonecursor);
                }
        	}
        	return phoneList;
        } catch( Exception ex ){
            ex.printStackTrace();
        } finally {
            MoreCloseables.closeQuietly(null, cursor);
        }
        return null;
    }
    
    /**
     * Returns the contact id of the first list item whose number PhoneNumberUtils.compare reports
     * equal to phone, so list order decides between contacts sharing a number; -1 when none
     * matches.
     */
    int getContactIDByPhone(String phone, ArrayList<PhoneNumberItem> phoneList) {
		for (PhoneNumberItem item : phoneList) {
    	    if( PhoneNumberUtils.compare(phone, item.mNumber)) {
    	    	return item.mContactID;
    	    }
    	}
		return -1;
    }
}
