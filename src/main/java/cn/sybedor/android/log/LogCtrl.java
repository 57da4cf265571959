/*
 * Writes log lines to a file, sends reports over UDP and uploads the log file, all on one
 * lowest-priority daemon HandlerThread. The public log, report and upload calls only post a
 * message. ActionHandler then runs doWrite, doReport or doUpload one at a time, so the file,
 * writer and channel fields are used only on that thread. The file is kept under a size limit by
 * dropping its older part. An upload renames the file to account_timestamp.log and posts it, then
 * deletes the file if the upload works or puts it back if it fails.
 */
package cn.sybedor.android.log;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;

import cn.sybedor.android.utils.ContextUtils;
import cn.sybedor.android.utils.FileUtils;
import cn.sybedor.android.utils.HttpUtil;
import cn.sybedor.android.utils.NetworkHelpers;
import cn.sybedor.android.utils.Util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;

/**
 * 日志相关的控制，可以记录日志，保存日志，上传日志，发送日志
 */
public class LogCtrl implements Log.ILogHandler {

	// 日志写入的详细程度设置，可以根据这里的数值控制日志的输出
	private static final int LOG_WRITE_LEVEL = Log.WARN;

	/**
	 * Message codes that ActionHandler dispatches; msg.obj carries a LogModel, a Report or an
	 * IUploadCallback respectively.
	 */
	private final static int MSG_WRITE = 1000;
	private final static int MSG_REPORT = 1001;
	private final static int MSG_UPLOAD = 1002;

	private static final String UPLOAD_URL = "http://upload.example:8080/klive/checkup.do?type=android";
	private static final String THREAD_NAME = "log_thread";

	private static final String TAG = "LogCtrl";
	/**
	 * Size above which startWriter halves the file; setMaxSize also falls back to this value.
	 */
	private static final long LOG_MAX_SIZE = 1024 * 1024; // 1MB
	private static final SimpleDateFormat FORMATTER = new SimpleDateFormat(
			"yyyy-MM-dd_HHmmss");

	private final Context mContext;
	private final Handler mHanlder;
	/**
	 * Tags written whatever their priority; the set has its own lock because setLogTag runs on
	 * caller threads while doWrite runs on the log thread.
	 */
	private final HashSet<String> LOG_WRITE_TAGS = new HashSet<String>();

	private File mLog;
	private Writer mWriter;
	private FileChannel mChannel;

	private String mAccount = "";
	private long mMaxSize = LOG_MAX_SIZE;

	private static volatile LogCtrl sInstance = null;

	private LogCtrl(Context context) {
		mContext = context;
		HandlerThread thread = new HandlerThread(THREAD_NAME,
				Process.THREAD_PRIORITY_LOWEST);
		thread.setDaemon(true);
		thread.start();

		// The handler has to exist before the log call below, because that call posts the first
		// line through it.
		mHanlder = new ActionHandler(thread.getLooper());
		log(Log.WARN,
				TAG,
				String.format("Start record log on %s version %d.",
						mContext.getPackageName(),
						ContextUtils.getAppVersionCode(mContext)), null);
	}

	@Override
	public void updateInfo(String account) {
		String old = mAccount;
		mAccount = account;

		// Only a change of account writes the start line; mAccount also names uploaded files and
		// is passed to reports.
		if (!TextUtils.equals(old, account)) {
			log(Log.WARN,
					TAG,
					String.format("Start logger for %s on %s version %d.",
							account, mContext.getPackageName(),
							ContextUtils.getAppVersionCode(mContext)), null);
		}
	}

	/**
	 * Double-checked lazy creation on the volatile field; only the context from the first call is
	 * kept, and later contexts are ignored.
	 */
	public static LogCtrl instance(Context context) {
		LogCtrl result = sInstance;
		if (result == null) {
			synchronized (LogCtrl.class) {
				result = sInstance;
				if (result == null) {
					result = new LogCtrl(context);
					sInstance = result;
				}
			}
		}
		return result;
	}

	public void setMaxSize(long size) {
		// Zero or a negative size restores the 1 MB default.
		if (size <= 0) {
			mMaxSize = LOG_MAX_SIZE;
		} else {
			mMaxSize = size;
		}
	}

	public void setLogTag(String... tags) {
		synchronized (LOG_WRITE_TAGS) {
			LOG_WRITE_TAGS.clear();
			if (tags != null) {
				for (String tag : tags) {
					LOG_WRITE_TAGS.add(tag);
				}
			}
		}
	}

	@Override
	public void log(int priority, String tag, String msg, Throwable t) {
		LogModel model = new LogModel(priority, tag, msg, t);
		mHanlder.obtainMessage(MSG_WRITE, model).sendToTarget();
	}

	@Override
	public void report(Report report) {
		mHanlder.obtainMessage(MSG_REPORT, report).sendToTarget();
	}

	@Override
	public void upload(Log.IUploadCallback callback) {
		mHanlder.obtainMessage(MSG_UPLOAD, callback).sendToTarget();
	}

	private void doWrite(LogModel model) throws Exception {
		if (mContext == null) {
			return;
		}
		boolean tagged;
		synchronized (LOG_WRITE_TAGS) {
			tagged = LOG_WRITE_TAGS.contains(model.tag);
		}
		// A line below WARN is written only if its tag was passed to setLogTag, so an INFO line
		// from an unlisted tag is dropped.
		if (model.priority < LOG_WRITE_LEVEL && !tagged) {
			return;
		}

		// Nothing is written unless external storage is mounted.
		String state = Environment.getExternalStorageState();
		boolean inSD = Environment.MEDIA_MOUNTED.equals(state);
		if (!inSD) {
			return;
		}

		startWriter();
		// An exclusive lock on the file's channel is held across the write and the flush, so other
		// processes that lock the same file do not interleave lines.
		FileLock lock = mChannel.lock();
		try {
			if (mWriter != null) {
				mWriter.write(String.valueOf(model));
				mWriter.append("\r\n");
				mWriter.flush();
			}
		} finally {
			lock.release();
		}
	}

	private void doReport(Report report) throws Exception {
		if (mContext == null) {
			return;
		}
		// Without a network nothing is sent and value stays empty, so the log line written below
		// has an empty message.
		String value = "";
		if (NetworkHelpers.isNetworkAvailable(mContext)) {
			value = report.toString(mContext, mAccount);
			// Each report gets a new socket; the string is sent as one UTF-8 datagram, and the
			// socket is closed even if the send fails.
			DatagramSocket socket = new DatagramSocket();
			try {
				java.net.InetSocketAddress address = cn.sybedor.android.sdk.internal.Constants
						.address("report.example", 8080);
				byte[] bytes = value.getBytes("UTF-8");
				DatagramPacket data = new DatagramPacket(bytes, bytes.length,
						address);
				socket.send(data);
			} finally {
				socket.close();
			}
		}
		
		// Reports of type transSpeed are sent but not written to the log file.
		if (!TextUtils.equals(report.type, "transSpeed")) {
			LogModel model = new LogModel(Log.INFO, TAG, value, null);
			doWrite(model);
		}
	}

	private void doUpload(Log.IUploadCallback callback) throws Exception {
		if (mContext == null) {
			callback.done(false, "");
			return;
		}

		// The writer is closed first so the rename and upload work on a finished file, and the
		// file is trimmed to the size limit before it is sent.
		if (mLog != null && mLog.exists() && mLog.length() > 0) {
			stopWriter();
			doHalfClean();
			String name = mAccount + "_" + FORMATTER.format(new Date()) + ".log";
			File target = new File(mLog.getParent(), name);
			mLog.renameTo(target);
			try {
				HttpUtil.upload(cn.sybedor.android.sdk.internal.Constants.host(UPLOAD_URL), "Filedata", target);
				// Success deletes the renamed file, so the next write creates a new .log; on
				// failure the file is renamed back and its lines are kept for a later upload.
				callback.done(true, target.getName());
				target.delete();
			} catch (Exception e) {
				callback.done(false, target.getName());
				target.renameTo(mLog);
			}
		} else {
			// An absent or empty log counts as success, with an empty name.
			callback.done(true, "");
		}
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			stopWriter();
		} catch (Exception e) {
			android.util.Log.e(TAG, "LogCtrl finalize meet exception", e);
		} finally {
			super.finalize();
		}
	}

	private void stopWriter() throws Exception {
		if (mWriter != null) {
			mWriter.close();
			mWriter = null;
			// Closing the writer closes the stream and its channel, so the channel reference is
			// dropped as well.
			mChannel = null;
		}
	}

	private void startWriter() throws Exception {
		// A missing file is recreated and a file over mMaxSize is halved; in both cases the writer
		// is closed first, so it is reopened on the new content below.
		if (mLog == null || !mLog.exists()) {
			stopWriter();
			doCreateLog();
		} else if (mLog.length() > mMaxSize) {
			stopWriter();
			doHalfClean();
		}

		if (mWriter == null) {
			try {
				// Opened in append mode, so lines written before a restart are kept.
				FileOutputStream out = new FileOutputStream(mLog, true);
				mChannel = out.getChannel();
				mWriter = new OutputStreamWriter(out);
			} catch (Exception e) {
				throw e;
			}
		}
	}

	private void doHalfClean() throws Exception {
		long totalSize = mLog.length();
		// Keeps about the last half of mMaxSize. With a 1,200,000-byte file and the 1,048,576
		// default, 524,288 bytes are kept and 675,712 are skipped. A file at or below half the
		// limit is left alone.
		long skipSize = totalSize - mMaxSize / 2;
		if (skipSize <= 0) {
			return;
		}

		// The content is read from a copy while the log itself is truncated and rewritten.
		String tempPath = Util.copyFile(mLog.getAbsolutePath(),
				mLog.getParent());
		File temp = new File(tempPath);

		BufferedReader reader = null;
		BufferedWriter bw = null;
		// on failure the backup copy is put back in place of the log
		boolean restore = false;
		try {
			FileInputStream in = new FileInputStream(temp);
			reader = new BufferedReader(new InputStreamReader(in));

			bw = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(mLog, false)));

			// Skipping on the raw stream works because the reader has not buffered anything yet.
			in.skip(skipSize);

			// make sure that read into an entire line.
			String line = reader.readLine();

			// The first line read above is thrown away because the skip can land mid-line; each
			// remaining line is rewritten ending in CRLF.
			while (true) {
				line = reader.readLine();
				if (line == null) {
					break;
				}
				bw.write(line);
				bw.write("\r\n");
			}
			bw.close();
			bw = null;
		} catch (Exception e) {
			restore = true;
			throw e;
		} finally {
			if (bw != null) {
				try {
					bw.close();
				} catch (Exception e) {
				}
				bw = null;
			}
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {
				}
				reader = null;
			}

			if (restore) {
				// The copy replaces the log only if the copy exists and the log could be deleted;
				// the exception is still rethrown to ActionHandler.
				if (temp.exists() && mLog.delete()) {
					temp.renameTo(mLog);
				}
			}
		}
		// This is reached only on success; after a failure the copy has already been renamed back
		// into the log.
		temp.delete();
	}

	private void doCreateLog() throws Exception {
		String state = Environment.getExternalStorageState();
		boolean inSD = Environment.MEDIA_MOUNTED.equals(state);
		// The log goes in a log folder under the cache directory that FileUtils returns, as a file
		// named .log that is created if absent.
		File logLocal = FileUtils.getCacheDir(mContext, inSD);
		
		File logParent = new File(logLocal, "log");
		logParent.mkdirs();
		
		mLog = new File(logParent, ".log");
		if (!mLog.exists()) {
			mLog.createNewFile();
		}
	}

	private class ActionHandler extends Handler {
		public ActionHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			// Catching every Throwable keeps a failing write, report or upload from escaping the
			// looper thread; the error only goes to logcat.
			try {
				switch (msg.what) {
				case MSG_WRITE:
					doWrite((LogModel) msg.obj);
					break;
				case MSG_REPORT:
					doReport((Report) msg.obj);
					break;
				case MSG_UPLOAD:
					doUpload((Log.IUploadCallback) msg.obj);
					break;
				}
			} catch (Throwable t) {
				android.util.Log.w(TAG, "Meet Exception: ", t);
			}
		}
	}

	private static class LogModel {

		public final int priority;
		public final String tag;
		public final String msg;
		public final long time;
		public final Throwable t;

		public LogModel(int priority, String tag, String msg, Throwable t) {
			// The time is taken when the call is made, not when the log thread writes it, so
			// queued lines keep their real times.
			time = System.currentTimeMillis();
			this.priority = priority;
			this.tag = tag;
			this.msg = msg;
			this.t = t;
		}

		@Override
		public String toString() {
			// Line format: time, level letter, tag and message, each followed by a tab, with any
			// stack trace on the following lines.
			StringBuffer sb = new StringBuffer();
			sb.append(FORMATTER.format(new Date(time))).append("\t");
			sb.append(getLevelChar(priority)).append("\t");
			sb.append(tag).append("\t");

			if (msg != null) {
				sb.append(msg).append("\t");
			}

			if (t != null) {
				sb.append("\r\n");
				sb.append(Log.getStackTraceString(t));
			}

			return sb.toString();
		}
	}

	private static char getLevelChar(int level) {
		switch (level) {
		case Log.DEBUG:
			return 'D';
		case Log.ERROR:
			return 'E';
		case Log.INFO:
			return 'I';
		case Log.VERBOSE:
			return 'V';
		case Log.WARN:
			return 'W';
		default:
			// ASSERT and any unknown level print as V.
			return 'V';
		}
	}
}
