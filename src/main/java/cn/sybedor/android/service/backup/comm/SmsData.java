/*
 * Represents SMS thread data, built either from a cloud response map by PARSER or from a Parcel.
 * PARSER turns each entry of the threads list into an SmsThread and appends it to the thread list.
 * It also lowers the cached SMS thread marker in StatusCache to the smallest sms_date seen. size()
 * reads the thread map rather than the list, and PARSER never fills the map.
 */
package cn.sybedor.android.service.backup.comm;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import cn.sybedor.android.sdk.model.IKscData;
import cn.sybedor.android.service.backup.common.StatusCache;
import cn.sybedor.android.utils.ContextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.DataFormatException;

public class SmsData extends CommData {
	
	public static final IKscData.Parser<SmsData> PARSER = new IKscData.Parser<SmsData>() {

        @Override
        public SmsData parserMap(Map<String, Object> src, String... Options)
                throws DataFormatException {
			SmsData mSmsData = new SmsData(ContextUtils.getContext());
			
			@SuppressWarnings("unchecked")
			List<Object> listObj = (List<Object>) src.get("threads"); 
			// Starts from the cached value, so within a parse the stored marker only decreases.
			long threadID = StatusCache.getSmsThreadID();
			for(Object threadObj: listObj) {
				HashMap<String, Object> threadMap = (HashMap<String, Object>)threadObj;
				SmsThread mSmsThread = new SmsThread();
				Object item;
				// Each key is optional and a missing one leaves the thread's default, but a
				// present value that isn't numeric makes parseInt throw.
				item = threadMap.get("message_count");
				if (item != null)
					mSmsThread.setCount(Integer.parseInt(item.toString()));
				item = threadMap.get("name");
				if (item != null) 
					mSmsThread.setName(item.toString());
				item = threadMap.get("number");
				if (item != null) 
					mSmsThread.setPhone(item.toString());
				item = threadMap.get("snippet");
				if (item != null) 
					mSmsThread.setSnippet(item.toString());
				item = threadMap.get("tid");
				if (item != null) {
					Integer threadid = Integer.parseInt(item.toString());
					mSmsThread.setThreadID(threadid);
				}
				item = threadMap.get("sms_date");
				if (item != null) {
					Long date = Long.parseLong(item.toString());
					// Stored divided by one million, so 1500000000000000 becomes 1500000000.
					mSmsThread.setDate(date / 1000 / 1000);
					// The comparison and the cached marker use the undivided sms_date, not the
					// value stored on the thread.
					if (date < threadID) {
						threadID = date;
						StatusCache.setSmsThreadID(threadID);
					}
				}
				mSmsData.getThreads().add(mSmsThread);
			}
			return mSmsData;
		}
	};
	
	public static final Parcelable.Creator<SmsData> CREATOR = new Parcelable.Creator<SmsData>() {
	    public SmsData createFromParcel(Parcel in) {
	        return new SmsData(in);
	    }
	
	    public SmsData[] newArray(int size) {
	        return new SmsData[size];
	    }
	};
	
	HashMap<Integer, SmsThread> mThreadsMap; 
	ArrayList<SmsThread> mThreadsList;
	
	public SmsData(Context context) {
		super(context);
		mThreadsMap = new HashMap<Integer, SmsThread>();
		mThreadsList = new ArrayList<SmsThread>();
	}
	
	public SmsData(Parcel src) {
		super(src);
		// Reads in the same order as writeToParcel: base fields first, then the map, then the list.
		mThreadsMap = src.readHashMap(getClass().getClassLoader());
		mThreadsList = src.readArrayList(getClass().getClassLoader());
	}
	
	public HashMap<Integer, SmsThread> getThreadMap() {
		return mThreadsMap;	
	}
	
	public ArrayList<SmsThread> getThreads() {
		return mThreadsList;	
	}
	
	@Override
	public int describeContents() {
		return super.describeContents();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeMap(mThreadsMap);
		dest.writeList(mThreadsList);
	}
	
	/**
	 * Counts SMS items only in threads marked checked, and the thread list is not consulted, so a
	 * new or parsed instance returns 0.
	 */
	public int size() {
		int count = 0;
		
		Integer key;
		SmsThread info;
		for (Iterator<Integer> iterator = mThreadsMap.keySet().iterator(); iterator.hasNext(); ) {
			key = iterator.next();
			info = mThreadsMap.get(key);
			if (info.isChecked()) {
				count += info.getSmsItems().size();
			}
		}
		return count;
	}
}
