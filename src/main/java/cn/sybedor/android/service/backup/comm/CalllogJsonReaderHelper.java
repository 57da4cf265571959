/*
 * Parses call-log sync responses into a session id, a device list, a count, a max id or call-log
 * records. Each public parse method first calls release, which closes the old reader, resets the
 * accumulated CalllogData and wraps the new string in a StringReader. The private parser then
 * reads that reader through JsonUtils.parser. Every response must pass parseClientInfo, which also
 * records its message and code in StatusCache. Failures are printed and turned into null, false or
 * -1 rather than thrown.
 */
package cn.sybedor.android.service.backup.comm;

import android.content.Context;

import cn.sybedor.android.json.JsonReader;
import cn.sybedor.android.sdk.model.sync.DeviceData;
import cn.sybedor.android.service.backup.common.StatusCache;
import cn.sybedor.android.service.backup.contact.ContactConst;
import cn.sybedor.android.utils.JsonUtils;
import cn.sybedor.android.utils.ObtainabelHashMap;
import cn.sybedor.android.utils.ObtainabelList;

import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;

public class CalllogJsonReaderHelper implements Closeable {
	/**
	 * When true, close() closes and drops the readers; the String constructor and release set it,
	 * while the Reader constructor leaves it false so close() alone does not close a
	 * caller-supplied reader.
	 */
	Boolean mReleaseMem = false;
	Reader mReader;
	JsonReader mJsonReader;
	Context mContext;
	/**
	 * Collects parsed call-log items; close() replaces it with a fresh instance, so each parse
	 * method starts empty.
	 */
	CalllogData mCalllogData;
	/**
	 * Set only by a successful parseSyncResult and read through getMaxID; stays -1 until then.
	 */
	Integer mMaxId = -1;

	public CalllogJsonReaderHelper(Context context) {
		mReleaseMem = false;
		mContext = context;
		mReader = null;
		mJsonReader = null;
		mCalllogData = new CalllogData(context);
	}

	public CalllogJsonReaderHelper(Context context, Reader reader) {
		mContext = context;
		mReader = reader;
		mJsonReader = new JsonReader(mReader);
		mCalllogData = new CalllogData(context);
	}

	public CalllogJsonReaderHelper(Context context, String s) {
		mReleaseMem = true;
		mContext = context;
		mReader = new StringReader(s);
		mJsonReader = new JsonReader(mReader);
		mCalllogData = new CalllogData(context);
	}

	/**
	 * Readers are closed only when the flag is set and both exist, and the flag is then cleared;
	 * the CalllogData reset happens on every call.
	 */
	public void close() throws IOException {
		if (mReleaseMem) {
			if(mReader != null && mJsonReader != null){
				mJsonReader.close();
				mJsonReader = null;
				mReader = null;
				mReleaseMem = false;
			}
		}
		mCalllogData = new CalllogData(mContext);
	}

	public Boolean parseSyncResult(String s) {
		release(s);
		return parseSyncResult();
	}
	
	public CalllogData parseNewestCalllog(String s) {
		release(s);
		return parseNewestCalllog();
	}

	public String parseBeginRequest(String s) {
		release(s);
		String sid = null;
		try {
			ObtainabelHashMap<String, Object> root = (ObtainabelHashMap<String, Object>) JsonUtils.parser(mReader);
			if (root != null && parseClientInfo(root)) {
				sid = root.get(CommJsonConst.SID).toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return sid;
	}

	public ArrayList<DeviceData> parseDevices(String s) {
		release(s);
		return parseDevices();
	}
	
	/**
	 * Returns null when the response is rejected, has no sources array or any element fails to
	 * parse; an empty sources array gives an empty list.
	 */
	private ArrayList<DeviceData> parseDevices() {
		ArrayList<DeviceData> devices = null;
		try {
			ObtainabelHashMap<String, Object> root = (ObtainabelHashMap<String, Object>) JsonUtils.parser(mReader);
			if (root != null && parseClientInfo(root)) {
				ObtainabelList<Object> sourceslst = (ObtainabelList<Object>) root.get(CommJsonConst.SOURCES);
				if (sourceslst != null) {
					ObtainabelHashMap<String, Object> item = null;
					DeviceData device = null;
					devices = new ArrayList<DeviceData>();
					for (Object e : sourceslst) {
						item = (ObtainabelHashMap<String, Object>) e;
						device = DeviceData.parser(item);
						devices.add(device);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			devices = null;
		}
		return devices;
	}

	private Boolean parseSyncResult() {
		Object obj;
		try {
			obj = JsonUtils.parser(mReader);
			while (true) {
				ObtainabelHashMap<String, Object> root = (ObtainabelHashMap<String, Object>) obj;
				if (root != null && parseClientInfo(root)) {
					// A missing or non-numeric maxId throws here and is caught, so the method
					// returns false and mMaxId keeps its old value.
					mMaxId = Integer.parseInt(root.get(CommJsonConst.MAXID).toString());
					return true;
				}
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	private CalllogData parseNewestCalllog(){
		Object obj;
		try {
			obj = JsonUtils.parser(mReader);
			while (true) {
				ObtainabelHashMap<String, Object> root = (ObtainabelHashMap<String, Object>) obj;
				if (root != null && parseClientInfo(root)) {
					ObtainabelList<ObtainabelHashMap<String, Object>> callloglst = (ObtainabelList<ObtainabelHashMap<String, Object>>) root
							.get(CommJsonConst.CALLLOGS);
					if (callloglst != null) {
						ObtainabelHashMap<String, Object> item = null;
						CalllogItem calllogItem = null;
						Object tmp;
						long calldate = 0;
						// Starting from the cached value means the stored minimum only decreases:
						// with a cached 900 and raw calldates 1000, 800, 700 it is set to 800,
						// then 700.
						long calldatemin = StatusCache.getCalllogID();
						for (Object e : callloglst) {
							item = (ObtainabelHashMap<String, Object>) e;
							calllogItem = new CalllogItem();
							tmp = item.get(CommJsonConst.CALLDATE);
							if (tmp != null) {
								calldate = Long.parseLong(tmp.toString());
								if(calldate < calldatemin){
									calldatemin = calldate;
									StatusCache.setCalllogID(calldate);
								}
								// The stored date is the raw value divided by a million, e.g.
								// 5,000,000,000 becomes 5,000.
								calllogItem.setDate(calldate / 1000 / 1000);
							}
							tmp = item.get(CommJsonConst.DURATION);
							if (tmp != null) {
								calllogItem.setDuration(Integer.parseInt(tmp.toString()));
							}
							tmp = item.get(CommJsonConst.NAME);
							if (tmp != null) {
								calllogItem.setName(tmp.toString());
							}
							tmp = item.get(CommJsonConst.NUMBER);
							if (tmp != null) {
								calllogItem.setNumber(tmp.toString());
							}
							tmp = item.get(CommJsonConst.NUMBERLABEL);
							if (tmp != null) {
								calllogItem.setNumberLabel(tmp.toString());
							}
							tmp = item.get(CommJsonConst.NUMBERTYPE);
							if (tmp != null) {
								// A type name that PhoneName2Type does not know leaves the item's
								// number type unset.
								Integer numberType = ContactConst.PhoneName2Type.get(tmp.toString());
								if (numberType != null) {
									calllogItem.setNumberType(numberType.intValue());
								}
							}
							tmp = item.get(CommJsonConst.CALLTYPE);
							// An item with no calltype throws here, and the outer catch turns that
							// into a null result; a calltype matching none of the three constants
							// drops the item.
							String calltype = tmp.toString();

							// 1 = incoming, 2 = outgoing, 3 = missed
							if (calltype.equals(CommJsonConst.INCOMING)) {
								calllogItem.setType(1);
								mCalllogData.getCalllogs().add(calllogItem);
							} else if (calltype.equals(CommJsonConst.OUTGOING)) {
								calllogItem.setType(2);
								mCalllogData.getCalllogs().add(calllogItem);
							} else if (calltype.equals(CommJsonConst.MISSED)) {
								calllogItem.setType(3);
								mCalllogData.getCalllogs().add(calllogItem);
							}
						}

						return mCalllogData;
					}
				}

				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public Integer parseCount(String s) {
		release(s);
		try {
			ObtainabelHashMap<String, Object> root = (ObtainabelHashMap<String, Object>) JsonUtils.parser(mReader);
			if (root != null && parseClientInfo(root)) {
				// Returns -1 for a rejected response or a missing or non-numeric count.
				return Integer.parseInt(root.get(CommJsonConst.COUNT).toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	private void release(String s){
		// Setting the flag before close() makes it close the old readers; it is set again
		// afterwards because close() clears it.
		mReleaseMem = true;
		try {
			close();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		mReleaseMem = true;
		mReader = new StringReader(s);
		mJsonReader = new JsonReader(mReader);
	}

	/**
	 * True only when this response's message is "ok" or "target_exist", in any case. If error_msg
	 * is absent, the exception is swallowed and the response is not accepted.
	 */
	private Boolean parseClientInfo(Object obj) {
		Boolean bres = false;
		try {
			ObtainabelHashMap<String, Object> root = (ObtainabelHashMap<String, Object>) obj;
			// Message and code are stored before the acceptance check and in that order, so a
			// missing error_code still records the message, while a missing error_msg records
			// neither.
			try{
				StatusCache.setMsg(root.get(CommJsonConst.ERROR_MSG).toString());
				StatusCache.setCode(Integer.parseInt(root
						.get(CommJsonConst.ERROR_CODE).toString()));
			}catch(Exception e1){
				
			}
			Object msg = root.get(CommJsonConst.ERROR_MSG);
			if ((msg != null)
					&& (msg.toString().equalsIgnoreCase("ok") || msg
							.toString().equalsIgnoreCase("target_exist"))) {
				bres = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return bres;
	}

	public Integer getMaxID() {
		return mMaxId;
	}

}
