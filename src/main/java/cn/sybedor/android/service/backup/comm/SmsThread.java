/*
 * Holds one SMS conversation: its message items, date, count, snippet, contact name, phone, IDs
 * and a checked flag that decides whether SmsJsonWriterHelper.write includes it. PARSER builds a
 * thread from a parsed map's "smses" list, converting each entry the same way as
 * SmsJsonReaderHelper.parseCloudSmsThreadDetail and lowering the cached SMS ID bookmark. CREATOR
 * and writeToParcel let instances be passed through an Android Parcel.
 */
package cn.sybedor.android.service.backup.comm;

import android.os.Parcel;
import android.os.Parcelable;

import cn.sybedor.android.sdk.model.AbsKscData;
import cn.sybedor.android.sdk.model.IKscData;
import cn.sybedor.android.service.backup.common.StatusCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.DataFormatException;

public class SmsThread extends AbsKscData implements Parcelable {
	
	/**
	 * Sets no thread ID, so the result keeps -1; a missing "smses" list throws
	 * NullPointerException, and each entry must be a HashMap or the cast fails.
	 */
	public static final IKscData.Parser<SmsThread> PARSER = new IKscData.Parser<SmsThread>() {
		public SmsThread parserMap(Map<String, Object> obj, String... rq)
				throws DataFormatException {
			SmsThread thread = new SmsThread();
			
			@SuppressWarnings("unchecked")
			List<Object> smses = (List<Object>) obj.get("smses");

			long last = StatusCache.getSmsID();
			
			for (Object i : smses) {
				
				@SuppressWarnings("unchecked")
				HashMap<String, Object> deta = (HashMap<String, Object>) i;
				
				SmsItem si = new SmsItem();

				Object tmp;
				
				tmp = deta.get("body");
				if (tmp != null) {
					si.setBody(tmp.toString());
				}
				tmp = deta.get("sms_type");
				if (tmp != null) {
					if (tmp.toString().equals("TYPE_INBOX")) {
						si.setType(1);
					} else if (tmp.toString().equals("TYPE_OUTBOX")) {
						si.setType(2);
					}
				}
				tmp = deta.get("send_date");
				if (tmp != null) {
					// send_date is divided by one million: 1,234,000,000 becomes 1,234.
					si.setDate(Long.parseLong(tmp.toString()) / 1000 / 1000);
				}
				tmp = deta.get("create_date");
				if (tmp != null) {
					long date = Long.parseLong(tmp.toString());
					// Only a create_date below the cached value is written back, so the cache
					// keeps the lowest one seen.
					if(date < last){
						last = date;
						StatusCache.setSmsID(last);
					}
				}
				
				thread.getSmsItems().add(si);
			}
			
			return thread;
		}
	
	};
	
	public static final Parcelable.Creator<SmsThread> CREATOR = new Parcelable.Creator<SmsThread>() {
		public SmsThread createFromParcel(Parcel source) {
			return new SmsThread(source);
		}

		public SmsThread[] newArray(int size) {
			return new SmsThread[size];
		}
	};
	
	ArrayList<SmsItem> mSmsItems;
	Long mDate = (long) 0;
	/**
	 * Count, thread ID and contact ID stay -1 until a setter or the parcel gives them a value.
	 */
	int mCount = -1;
	String mSnippet = null;
	String mName = null;
	byte[] mPhoto = null;
	int mThreadID = -1;
	int mContactID = -1;
	String mPhone = null;
	/**
	 * Defaults to true, so a new thread is written unless it is unchecked.
	 */
	boolean mChecked = true;
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them; mPhoto is not parceled and
	 * comes back null.
	 */
	public SmsThread(Parcel source) {
		
		super();
		
		// Uses this class's loader so the SmsItem entries can be rebuilt.
		mSmsItems = source.readArrayList(this.getClass().getClassLoader());
		mDate = source.readLong();
		mCount = source.readInt();
		mSnippet = source.readString();
		mName = source.readString();
		mPhone = source.readString();
		mThreadID = source.readInt();
		mChecked = source.readByte() > 0;
		mContactID = source.readInt();
	}
	
	public SmsThread() {
		super();
		mSmsItems = new ArrayList<SmsItem>();
	}
	
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		
		dest.writeList(mSmsItems);
		dest.writeLong(mDate);
		dest.writeInt(mCount);
		dest.writeString(mSnippet);
		dest.writeString(mName);
		dest.writeString(mPhone);
		dest.writeInt(mThreadID);
		// The boolean travels as one byte, 1 or 0, and is read back as true when greater than
		// zero.
		dest.writeByte((byte) (mChecked ? 1 : 0));
		dest.writeInt(mContactID);
	}

	public ArrayList<SmsItem> getSmsItems() {
		return mSmsItems;
	}
	
	public void setSmsItems(ArrayList<SmsItem> smsItems) {
		mSmsItems = smsItems;
	}
	
	public Long getDate() {
		return mDate;
	}

	public void setDate(Long date) {
		mDate = date;
	}

	public int getCount() {
		return mCount;
	}

	public void setCount(int count) {
		mCount = count;
	}

	public String getSnippet() {
		return mSnippet;
	}

	public void setSnippet(String snippet) {
		mSnippet = snippet;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public byte[] getPhoto() {
		return mPhoto;
	}

	public void setPhoto(byte[] photo) {
		mPhoto = photo;
	}

	public int getThreadID() {
		return mThreadID;
	}

	public void setThreadID(int threadID) {
		mThreadID = threadID;
	}

	public int getContactID() {
		return mContactID;
	}

	public void setContactID(int contactID) {
		mContactID = contactID;
	}

	public void setPhone(String phone) {
		mPhone = phone;
	}

	public String getPhone() {
		return mPhone;
	}

	public void setChecked(boolean check) {
		mChecked = check;
	}

	public boolean isChecked() {
		return mChecked;
	}
}
