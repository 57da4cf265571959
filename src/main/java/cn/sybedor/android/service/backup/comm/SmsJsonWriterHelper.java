/*
 * Serializes SmsData into a JSON object holding a sid header and a "threads" array, each thread
 * carrying its number, name and "smses" list. write() emits the whole document for checked threads
 * in one call. The alternative path is beginWrite(), then writes through getWriter() or
 * writeSmsItem(), then endWrite(), in that order. The writers come from JsonWriterHelper; when
 * mJsonFile is set, finishing the document flushes and closes them.
 */
package cn.sybedor.android.service.backup.comm;

import android.content.Context;

import cn.sybedor.android.json.JsonWriter;
import cn.sybedor.android.service.backup.common.JsonWriterHelper;

import java.io.Closeable;
import java.io.IOException;
import java.io.Writer;

public class SmsJsonWriterHelper extends JsonWriterHelper implements Closeable {

	Boolean mReleaseMem = true;

	public SmsJsonWriterHelper(Context context) {
		super(context);

		// Wraps the superclass's mWriter, so both fields feed the same output.
		mJsonWriter = new JsonWriter(mWriter);
	}

	/**
	 * Releases the writers at most once, after the superclass's close; later calls only repeat
	 * super.close().
	 */
	@Override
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
	
	public Writer beginWrite(String sid) throws IOException {		
		mJsonWriter.beginObject();
		
		writeHeader(mJsonWriter, sid);
		
		mJsonWriter.name("threads");
		mJsonWriter.beginArray();
		
		return mWriter;
	}

	/**
	 * Returns null when mJsonFile was set, because the writer has just been closed; otherwise it
	 * returns the still-open writer.
	 */
	public Writer endWrite() throws IOException {		
		mJsonWriter.endArray();
		
		mJsonWriter.endObject();
		
		if (mJsonFile != null) {
			mWriter.flush();
			mWriter.close();
			mWriter = null;
			mJsonWriter.close();
			mJsonWriter = null;
		}
		
		return mWriter;
	}
	
	public Writer write(SmsData data, String sid) {

		try {
			mJsonWriter.beginObject();

			writeHeader(mJsonWriter, sid);

			mJsonWriter.name("threads");
			mJsonWriter.beginArray();

			for (Integer tid : data.getThreadMap().keySet()) {
				SmsThread thread = data.getThreadMap().get(tid);
				if (thread.isChecked()) {
					writeThread(thread);
				}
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
			// On failure the writer is closed and both fields are cleared before the error is
			// rethrown unchecked, so this helper cannot write again.
			try {
				if (mWriter != null) {
					mWriter.close();
				}
			} catch (IOException ignored) {
			}
			mWriter = null;
			mJsonWriter = null;
			throw new RuntimeException(e);
		}

		return mWriter;
	}

	private Writer writeThread(SmsThread thread) throws IOException {

		mJsonWriter.beginObject();
		
		mJsonWriter.name("number").value(thread.getPhone());
		mJsonWriter.name("name").value(thread.getName());
		
		mJsonWriter.name("smses");
		mJsonWriter.beginArray();
		
		for (SmsItem item : thread.getSmsItems()) {
			writeSmsItem(item);
		}
		
		mJsonWriter.endArray();
		
		mJsonWriter.endObject();
		
		return mWriter;
	}
	
	public Writer writeSmsItem(SmsItem item) throws IOException {
		
		mJsonWriter.beginObject();
		
		mJsonWriter.name("body").value(item.getBody());
		mJsonWriter.name("send_date").value(item.getDate());
		
		// A type other than 1 or 2 omits sms_type; create_date repeats the same date as send_date.
		if (item.getType().intValue() == 1) {
			mJsonWriter.name("sms_type").value("TYPE_INBOX");
		} else if (item.getType().intValue() == 2) {
			mJsonWriter.name("sms_type").value("TYPE_OUTBOX");
		}
		mJsonWriter.name("create_date").value(item.getDate());
		
		mJsonWriter.endObject();
		
		return mWriter;
	}
	
	private void writeHeader(JsonWriter jw, String sid) throws IOException {
		
		jw.name("sid").value(sid);
	}
}
