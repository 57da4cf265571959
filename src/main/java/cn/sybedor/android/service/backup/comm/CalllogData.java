/*
 * Holds a list of CalllogItem records on top of CommData and can be built from a parsed map or
 * from a parcel. PARSER turns a map whose "calllogs" entry is a list of per-call maps into items
 * and keeps only incoming, outgoing and missed calls. It also records the earliest call date seen
 * in StatusCache. For parceling, the CommData part is written and read first and the list second,
 * so both sides must keep that order.
 */
package cn.sybedor.android.service.backup.comm;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.CallLog;

import cn.sybedor.android.sdk.model.IKscData;
import cn.sybedor.android.service.backup.common.StatusCache;
import cn.sybedor.android.service.backup.contact.ContactConst;
import cn.sybedor.android.utils.ContextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.DataFormatException;

public class CalllogData extends CommData{
    private ArrayList<CalllogItem> mCalllogs=null;   
   
    public static final IKscData.Parser<CalllogData> PARSER = new IKscData.Parser<CalllogData>() {
		@Override
		public CalllogData parserMap(Map<String, Object> data, String... tar)
				throws DataFormatException {
			CalllogData mCalllogData = new CalllogData(ContextUtils.getContext());
			List<Object> calllogs = (List<Object>) data
					.get("calllogs");
			// Without a "calllogs" list the parser returns null instead of an empty object.
			if (calllogs == null)
				return null;
    
			// Tracks the smallest call date across the cache and this batch: with a cached 500 and
			// items dated 700 then 300, only 300 is stored.
			long lastCalllogID = StatusCache.getCalllogID();
			for (Object itemObj : calllogs) {
				HashMap<String, Object> itemMap = (HashMap<String, Object>) itemObj;
				CalllogItem calllog = new CalllogItem();
				
				Object tmp = itemMap.get("calldate");
				if (tmp != null) {
					long date = Long.parseLong(tmp.toString());
					if (date < lastCalllogID) {
						lastCalllogID = date;
						StatusCache.setCalllogID(date);
					}
					calllog.setDate((date / 1000L) / 1000L);
				}
				
				tmp = itemMap.get("duration");
				if (tmp != null) {
					int duration = Integer.parseInt(tmp.toString());
					calllog.setDuration(duration);
				}
				
				tmp = itemMap.get("name");
				if (tmp != null) {
					calllog.setName(tmp.toString());
				}
				
				tmp=itemMap.get("number");
				if(tmp != null) {
					calllog.setNumber(tmp.toString());
				}
				
				tmp=itemMap.get("numberlabel");
				if(tmp != null) {
					calllog.setNumberLabel(tmp.toString());
				}
				
				tmp=itemMap.get("numbertype");
				// Only names known to ContactConst.PhoneName2Type are kept; an unknown name leaves
				// the number type unset.
				if(tmp != null && ContactConst.PhoneName2Type.containsKey(tmp.toString())) {
					calllog.setNumberType(ContactConst.PhoneName2Type.get(tmp.toString()));
				}
				
				// Every item needs calltype, since toString is called on it directly; items with
				// any other value are built but not added.
				String calltype = itemMap.get("calltype")
						.toString();
				if (calltype.equals("INCOMING")) {
					calllog.setType(CallLog.Calls.INCOMING_TYPE);
					mCalllogData.getCalllogs().add(calllog);
				} else if (calltype
						.equals("OUTGOING")) {
					calllog.setType(CallLog.Calls.OUTGOING_TYPE);
					mCalllogData.getCalllogs().add(calllog);
				} else if (calltype
						.equals("MISSED")) {
					calllog.setType(CallLog.Calls.MISSED_TYPE);
					mCalllogData.getCalllogs().add(calllog);
				}
			}
			return mCalllogData;
		}  
	};
    
	public CalllogData(Context context){
	        super(context);
	        mCalllogs = new ArrayList<CalllogItem>();
	    }

    public CalllogData(Parcel src)
    {
    	super(src);
    	// Reads the list with this class's loader so the CalllogItem entries can be rebuilt.
    	mCalllogs = src.readArrayList(getClass().getClassLoader());
    }
    
    public ArrayList<CalllogItem> getCalllogs(){
    	return mCalllogs;
    }
    
    @Override
    public int describeContents()
    {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
    	super.writeToParcel(dest, flags);
    	dest.writeList(mCalllogs);
	}
    
    public static final Parcelable.Creator<CalllogData> CREATOR = new Parcelable.Creator<CalllogData>() {
		@Override
		public CalllogData createFromParcel(Parcel source) {
			return new CalllogData(source);
		}
		@Override
		public CalllogData[] newArray(int size) {
			return new CalllogData[size];
		}
	};
}
