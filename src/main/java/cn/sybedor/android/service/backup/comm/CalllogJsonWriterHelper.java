/*
 * Serialises a CalllogData into one JSON object holding the session id and a calllogs array with
 * one object per call. The Writer and JsonWriter come from JsonWriterHelper. write returns the
 * underlying Writer, or null when mJsonFile is set, because in that case both writers are flushed
 * and closed right after the object ends.
 */
package cn.sybedor.android.service.backup.comm;

import android.content.Context;
import android.provider.CallLog;

import cn.sybedor.android.json.JsonWriter;
import cn.sybedor.android.service.backup.common.JsonWriterHelper;

import java.io.Closeable;
import java.io.IOException;
import java.io.Writer;

public class CalllogJsonWriterHelper extends JsonWriterHelper implements
		Closeable {
	Boolean mReleaseMem = true;

	public CalllogJsonWriterHelper(Context context) {
		super(context);
		mJsonWriter = new JsonWriter(mWriter);
	}

	/**
	 * super.close() runs first; this class's own writers are closed at most once, since
	 * mReleaseMem is cleared on the first call.
	 */
	public void close() throws IOException {
		super.close();
		if (mReleaseMem) {
			mReleaseMem = false;
			if (mJsonWriter != null) {
				mJsonWriter.close();
				mJsonWriter = null;
			}
			if (mWriter != null) {
				mWriter.close();
				mWriter = null;
			}
		}
	}

	public JsonWriter getWriter() {
		return mJsonWriter;
	}

	public Writer write(CalllogData data, String sid) {
		try {
			mJsonWriter.beginObject();
			writeHeader(mJsonWriter, sid);
			mJsonWriter.name(CommJsonConst.CALLLOGS);
			mJsonWriter.beginArray();
			for (CalllogItem item : data.getCalllogs()) {
				writeTpyedCalllog(item);
			}
			mJsonWriter.endArray();
			mJsonWriter.endObject();
			if (mJsonFile != null) {
				mWriter.flush();
				mWriter.close();
				mWriter = null;
				mJsonWriter.close();
				mJsonWriter = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any write failure is rethrown unchecked.
			throw new RuntimeException(e);
		}

		return mWriter;
	}

	private Writer writeTpyedCalllog(CalllogItem item) throws IOException {
		mJsonWriter.beginObject();

		// 1 and 10 = incoming, 2 = outgoing, 3 = missed
		switch(item.getType()){
		case CallLog.Calls.INCOMING_TYPE:
		case 10:
			mJsonWriter.name(CommJsonConst.CALLTYPE).value(CommJsonConst.INCOMING);
			break;
		case CallLog.Calls.MISSED_TYPE:
			mJsonWriter.name(CommJsonConst.CALLTYPE).value(CommJsonConst.MISSED);
			break;
		case CallLog.Calls.OUTGOING_TYPE:
			mJsonWriter.name(CommJsonConst.CALLTYPE).value(CommJsonConst.OUTGOING);
			break;
		}
		// The date is written as stored, with no scaling, while the reader divides incoming dates
		// by a million.
		mJsonWriter.name(CommJsonConst.CALLDATE).value(item.getDate());
		mJsonWriter.name(CommJsonConst.NAME).value(item.getName());
		mJsonWriter.name(CommJsonConst.NUMBERTYPE).value(item.getNumberType());
		mJsonWriter.name(CommJsonConst.NUMBER).value(item.getNumber());
		mJsonWriter.name(CommJsonConst.COUNTRY).value(item.getCountry());
		mJsonWriter.name(CommJsonConst.DURATION).value(item.getDuration());

		mJsonWriter.endObject();

		return mWriter;
	}

	private void writeHeader(JsonWriter jw, String sid)
			throws IOException {
		jw.name(CommJsonConst.SID).value(sid);
	}

}
