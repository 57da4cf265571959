/*
 * Turns JSON text from a cloud SMS service into SmsData and SmsThread objects, and records status
 * and bookmark values in StatusCache. Each public parse call first runs release(), which closes
 * the previous reader, gives mSmsData a fresh instance and wraps the new string. The parsed map
 * must then pass parseClientInfo before its "threads" or "smses" list is read. Both parsers write
 * to StatusCache only a raw date smaller than the cached one, so the cached value only moves
 * downward. All calls on one instance share the reader fields.
 */
package cn.sybedor.android.service.backup.comm;

import android.content.Context;

import cn.sybedor.android.json.JsonReader;
import cn.sybedor.android.service.backup.common.StatusCache;
import cn.sybedor.android.utils.JsonUtils;
import cn.sybedor.android.utils.ObtainabelHashMap;
import cn.sybedor.android.utils.ObtainabelList;

import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

public class SmsJsonReaderHelper implements Closeable {
	
	Reader 			mReader;		
	SmsData 		mSmsData;		
	Context 		mContext;
	JsonReader 		mJsonReader;
	/**
	 * Set by release() so that close() frees the current reader; close() clears it again after
	 * freeing.
	 */
	Boolean 		mReleaseMem = false;

	public SmsJsonReaderHelper(Context context) {
		mReleaseMem = false;
		
		mContext = context;		
		mReader = null;		
		mJsonReader = null;
		mSmsData = new SmsData(mContext);
	}
	
	
	/**
	 * Returns mSmsData even when parsing fails, holding whatever threads were added before the
	 * exception; a missing "threads" list or a non-numeric count ends the loop that way.
	 */
	public SmsData parseCloudSmsThreadsDigest(String json) {

		
		
		release(json);
		
		try {
			@SuppressWarnings("unchecked")
			ObtainabelHashMap<String, Object> data =  (ObtainabelHashMap<String, Object>) JsonUtils.parser(mReader);

			if (data == null) {
				throw new Exception();
			}
			
			if (!parseClientInfo(data)) {
				throw new Exception();
			}
			
			@SuppressWarnings("unchecked")
			ObtainabelList<Object> threads = (ObtainabelList<Object>) data.get("threads");

			// last starts at the cached value, so a thread date replaces it only when smaller:
			// with a cache of 900 and dates 950 then 800, only 800 is stored.
			long last = StatusCache.getSmsThreadID();
		
			
			for (Object i : threads) {
				@SuppressWarnings("unchecked")
				ObtainabelHashMap<String, Object> thread = (ObtainabelHashMap<String, Object>) i;
				SmsThread st = new SmsThread();
				Object tmp;
				tmp = thread.get("message_count");
				if (tmp != null) {
					st.setCount(Integer.parseInt(tmp.toString()));
				}
				tmp = thread.get("name");
				if (tmp != null) {
					st.setName(tmp.toString());
				}				
				tmp = thread.get("number");
				if (tmp != null) {
					st.setPhone(tmp.toString());
				}
				tmp = thread.get("snippet");
				if (tmp != null) {
					st.setSnippet(tmp.toString());
				}
				tmp = thread.get("tid");
				if (tmp != null) {
					Integer tid = Integer.parseInt(tmp.toString());
					st.setThreadID(tid);
				}
				tmp = thread.get("sms_date");
				if (tmp != null) {
					Long date = Long.parseLong(tmp.toString());
					// The thread keeps the date divided by one million (5,000,000,000 becomes
					// 5,000), while the cache below gets the undivided value.
					st.setDate(date / 1000 / 1000);
					if(date < last){
						last = date;
						StatusCache.setSmsThreadID(last);
					}
				}

				mSmsData.getThreads().add(st);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return mSmsData;
	}
	
	/**
	 * Returns null on any failure, including a tid that is not a decimal integer, so a caller
	 * never receives a half-filled thread.
	 */
	public SmsThread parseCloudSmsThreadDetail(String json, String tid) {

		SmsThread data = null;
		
		release(json);
		
		try {
			
			@SuppressWarnings("unchecked")
			ObtainabelHashMap<String, Object> src = 
				(ObtainabelHashMap<String, Object>) JsonUtils.parser(mReader);

			if (src == null) {
				throw new Exception();
			}
			
			if (!parseClientInfo(src)) {
				throw new Exception();
			}
			
			data = new SmsThread();
			
			data.setThreadID(Integer.parseInt(tid));
			
			@SuppressWarnings("unchecked")
			ObtainabelList<Object> smses = (ObtainabelList<Object>) src.get("smses");

			long last = StatusCache.getSmsID();
			
			for (Object i : smses) {
				@SuppressWarnings("unchecked")
				ObtainabelHashMap<String, Object> deta = (ObtainabelHashMap<String, Object>) i;
				
				SmsItem si = new SmsItem();
				Object tmp;
				
				tmp = deta.get("body");
				if (tmp != null) {
					si.setBody(tmp.toString());
				}
				tmp = deta.get("sms_type");
				if (tmp != null) {
					// Any sms_type other than these two leaves the item's type unset.
					if (tmp.toString().equals("TYPE_INBOX")) {
						si.setType(1);
					} else if (tmp.toString().equals("TYPE_OUTBOX")) {
						si.setType(2);
					}
				}
				tmp = deta.get("send_date");
				if (tmp != null) {
					si.setDate(Long.parseLong(tmp.toString()) / 1000 / 1000);
				}
				// create_date only lowers the cached SMS ID bookmark; it is not stored on the
				// item.
				tmp = deta.get("create_date");
				if (tmp != null) {
					long date = Long.parseLong(tmp.toString());
					if(date < last){
						last = date;
						StatusCache.setSmsID(last);
					}
				}
				
				data.getSmsItems().add(si);
			}
		} catch (Exception e) {
			e.printStackTrace();
			data = null;
		}
		
		return data;
	}

	/**
	 * Records the response status in StatusCache and returns true only when error_msg is "ok" or
	 * "target_exist", ignoring case; a missing request_id throws inside and yields false.
	 */
	private Boolean parseClientInfo(Object obj) {
		try {
			@SuppressWarnings("unchecked")
			ObtainabelHashMap<String, Object> deta = (ObtainabelHashMap<String, Object>) obj;
			
			// If error_msg or error_code is absent, this is skipped and StatusCache keeps
			// whatever it already held.
			try {
				// If error_msg is present but error_code is not, the message is stored and only
				// the code keeps its old value.
				StatusCache.setMsg(deta.get("error_msg").toString());		
				StatusCache.setCode(Integer.parseInt(deta.get("error_code").toString()));
			} catch (Exception e) {}
			StatusCache.setIdent(deta.get("request_id").toString());
			
			Object msg = deta.get("error_msg");
			if (msg != null && (msg.toString().equalsIgnoreCase("ok") 
					|| msg.toString().equalsIgnoreCase("target_exist"))) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	@Override
	public void close() throws IOException {
		if (mReleaseMem && mReader != null && mJsonReader != null) {
			mJsonReader.close();
			mJsonReader = null;
			mReader = null;
			mReleaseMem = false;
		}
		mSmsData = new SmsData(mContext);
	}
	
	/**
	 * The flag is set before close() so the old reader is freed, and again after it because
	 * close() clears it.
	 */
	private void release(String json) {
		
		mReleaseMem = true;
		try {
			close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		mReleaseMem = true;
		
		mReader = new StringReader(json);
		mJsonReader = new JsonReader(mReader);
	}
}
