/*
 * Collects contact backup records into a list that can be sent as a Parcelable, and PARSER builds
 * one from a decoded server map. The parser reads each entry of the "records" list into a Record,
 * keeps only entries with a positive total count, and tracks the smallest begin time it sees. That
 * minimum is written back to StatusCache as the paging timestamp, so the next page request can
 * continue from the oldest record received.
 */
package cn.sybedor.android.service.backup.contact;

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

public class Records extends AbsKscData implements Parcelable {
	/**
	 * Created lazily by appendRecordItem or getRecordItems; it stays null until one of them runs
	 * or a parcel is read.
	 */
	ArrayList<Record> mRecords = null;

	public Records() {
	}

	public Records(Parcel src) {
		this.readFromParcel(src);
	}

	public void appendRecordItem(Record record) {
		if (mRecords == null) {
			mRecords = new ArrayList<Record>();
		}
		mRecords.add(record);
	}

	/**
	 * Never returns null: an empty list is created and kept on first call, so callers may add to
	 * it directly.
	 */
	public ArrayList<Record> getRecordItems() {
		if (mRecords == null) {
			mRecords = new ArrayList<Record>();
		}
		return this.mRecords;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeList(mRecords);
	}

	@SuppressWarnings("unchecked")
	private void readFromParcel(Parcel src) {
		// The Record class loader is needed so the list elements can be rebuilt through
		// Record.CREATOR.
		mRecords = src.readArrayList(Record.class.getClassLoader());
	}

	public static final Parcelable.Creator<Records> CREATOR = new Parcelable.Creator<Records>() {
		public Records createFromParcel(Parcel src) {
			return new Records(src);
		}

		public Records[] newArray(int size) {
			return new Records[size];
		}
	};

	public static final IKscData.Parser<Records> PARSER = new IKscData.Parser<Records>() {
		@SuppressWarnings("unchecked")
		@Override
		public Records parserMap(Map<String, Object> info, String... requiredAttribute)
				throws DataFormatException {

			Records result = new Records();
			List<Object> mLst = (List<Object>) info.get("records");
			// Starts from the cached value and is only ever lowered, so it ends as the minimum of
			// the cache and every begin time parsed.
			Long temp_pagingstamp = StatusCache.getRecordsPagingTimestamp();
			for (Object item : mLst) {
				HashMap<String, Object> mItem = (HashMap<String, Object>) item;
				Record record = new Record();
				try {
					// A missing "begin_time" throws here before any other field is set, so mTotal
					// stays -1 and the entry is dropped below.
					record.mBegintime = AbsKscData
							.asNumber(mItem.get("begin_time").toString(), 0)
							.longValue();
					Long wk = record.mBegintime;
					// Example: cache 1000, begin times 500 then 300, gives 500 and then 300, and
					// 300 is stored.
					if (temp_pagingstamp > wk) {
						temp_pagingstamp = wk;
					}

					Object value = mItem.get("device");
					if (value != null) {
						record.mDevice = value.toString();
					}
					value = mItem.get("rid");
					if (value != null) {
						record.mRID = value.toString();
					}
					value = mItem.get("add_count");
					if (value != null) {
						record.mAdds = Integer.parseInt(value.toString());
					}
					value = mItem.get("del_count");
					if (value != null) {
						record.mDels = Integer.parseInt(value.toString());
					}
					value = mItem.get("update_count");
					if (value != null) {
						record.mUpdates = Integer.parseInt(value.toString());
					}
					value = mItem.get("total_count");
					if (value != null) {
						record.mTotal = Integer.parseInt(value.toString());
					}
					value = mItem.get("imei");
					if (value != null) {
						record.mIMEI = value.toString();
					}
					value = mItem.get("imsi");
					if (value != null) {
						record.mIMSI = value.toString();
					}
					value = mItem.get("details");
					if (value != null) {
						record.mDetails = value.toString();
					}
					value = mItem.get("platform");
					if (value != null) {
						record.mPlatform = value.toString();
					}
					value = mItem.get("phone_num");
					if (value != null) {
						record.mTel = value.toString();
					}
				} catch (Exception exp) {
					exp.printStackTrace();
				}
				// Missing or zero "total_count" leaves mTotal at -1 or 0, so the entry is
				// discarded even though its begin time already lowered the paging timestamp.
				if (record.mTotal > 0) {
					result.appendRecordItem(record);
				}
			}
			// Stored even when no entry was kept.
			StatusCache.setRecordsPagingTimestamp(temp_pagingstamp);
			return result;
		}
	};
}
