/*
 * Queries the system call log through the Context's ContentResolver to count or collect calls
 * newer than a sync timestamp. getCalllogDiffCount only tallies rows. getCalllogDiff builds a
 * CalllogData and remembers the newest date it saw, which getLastSyncedCallLogDate then returns,
 * so read it after the diff call.
 */
package cn.sybedor.android.service.backup.comm;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;

import cn.sybedor.android.service.backup.common.SyncStatus;
import cn.sybedor.android.utils.MoreCloseables;

public class CalllogDataProcessor {
	Context mContext;
	Long mLastCallLogDate = 0L;
	
	/**
	 * Projection for getCalllogDiff, whose cursor reads columns by index in this order; the NEW
	 * column at index 4 is not read.
	 */
	private static String[] CalllogConst = { 
	CallLog.Calls.NUMBER,
	CallLog.Calls.DATE,
	CallLog.Calls.DURATION, 
	CallLog.Calls.TYPE,
	CallLog.Calls.NEW,
	CallLog.Calls.CACHED_NAME,
	CallLog.Calls.CACHED_NUMBER_TYPE,
	CallLog.Calls.CACHED_NUMBER_LABEL};
	
	public void getCalllogDiffCount(Long lastSyncDate, SyncStatus status) {
		Uri uri = CallLog.Calls.CONTENT_URI;
        Cursor cr = null;
        long currDate = 0L;
		try {
			cr = mContext.getContentResolver().query(
					uri, 
					new String[] {CallLog.Calls.DATE}, 
					null, null, 
					CallLog.Calls.DATE + " DESC");
			
			if (cr == null) {
				return;
			}
			// Adds to the counts already in status rather than resetting them; a null cursor
			// leaves them unchanged, and errors are only printed.
			for (; cr.moveToNext(); ) {
				currDate = cr.getLong(0);
				if (currDate > lastSyncDate) {
					status.mLocalDiffCount ++;
				}
				status.mLocalTotalCount++;
            }
            
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			MoreCloseables.closeQuietly(null, cr);
		}
	}
	
    public CalllogDataProcessor(Context context) {
    	mContext = context;   	
    }
   
	public CalllogData getCalllogDiff(Long lastSyncDate, Boolean markDeletetd, Integer calltype){ // 获取从指定时间起新增的通话记录
		Uri uri = CallLog.Calls.CONTENT_URI;
        Cursor cr = null;
		try {
			CalllogData dataDiff = new CalllogData(mContext);
			
			// For lastSyncDate 1000 and calltype 2 the clause is date>1000 and type=2; a calltype
			// of -1 leaves the type unfiltered.
			String whereClause = CallLog.Calls.DATE + ">"
					+ lastSyncDate.toString();
			if (calltype != -1){
				whereClause += " and "+CallLog.Calls.TYPE + "=" + calltype.toString(); 
			}
			
			cr = mContext.getContentResolver().query(uri, CalllogConst, whereClause, null, CallLog.Calls.DATE+" DESC");
			// Reset to the starting point so that, if no row is newer, getLastSyncedCallLogDate
			// returns lastSyncDate itself.
			mLastCallLogDate = lastSyncDate;
			for (; cr.moveToNext(); ) {
				CalllogItem calllog = new CalllogItem();
				
				String number = cr.getString(0);
				calllog.setNumber(number);
				
				if(!markDeletetd)
					{
					}

				Long date = cr.getLong(1);
				if (date > mLastCallLogDate)
					mLastCallLogDate = date;
				calllog.setDate(date);

				int duration = cr.getInt(2);
				calllog.setDuration(duration);
				
				int type = cr.getInt(3);
				calllog.setType(type);
				
				String name = cr.getString(5);
				calllog.setName(name);
				
				int numbertype = cr.getInt(6);
				calllog.setNumberType(numbertype);
				
				String numberlabel = cr.getString(7);
				calllog.setNumberLabel(numberlabel);
				
				dataDiff.getCalllogs().add(calllog);
            }
            
            return dataDiff;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			MoreCloseables.closeQuietly(null, cr);
		}
		// Any exception while querying or reading yields null instead of a partial list.
		return null;
	}

	public Long getLastSyncedCallLogDate(){
		return mLastCallLogDate;
	}
}
