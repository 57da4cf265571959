/*
 * Static logging front end that mirrors android.util.Log. Every level method funnels into println,
 * which writes to logcat and then hands the same call to an optional ILogHandler. report and
 * upload do nothing but forward to that handler, so they are dropped until setLogHandler installs
 * one. The handler sits in one shared volatile field that each call reads once.
 */
package cn.sybedor.android.log;

/**
 * 用于写入SDCard日志中的类。
 */
public final class Log {
	/**
	 * Priority constant for the println method; use Log.v.
	 */
	public static final int VERBOSE = 2;

	/**
	 * Priority constant for the println method; use Log.d.
	 */
	public static final int DEBUG = 3;

	/**
	 * Priority constant for the println method; use Log.i.
	 */
	public static final int INFO = 4;

	/**
	 * Priority constant for the println method; use Log.w.
	 */
	public static final int WARN = 5;

	/**
	 * Priority constant for the println method; use Log.e.
	 */
	public static final int ERROR = 6;

	/**
	 * Priority constant for the println method.
	 */
	public static final int ASSERT = 7;

	/**
	 * LogCtrl calls this with whether the upload worked and the name the uploaded file had; the
	 * name is empty when there was nothing to send.
	 */
	public interface IUploadCallback {
		public void done(boolean success, String showName);
	}

	/**
	 * LogCtrl implements this interface by queueing each call onto its own worker thread.
	 */
	public interface ILogHandler {
		public void updateInfo(String account);

		public void log(int priority, String tag, String msg, Throwable tr);

		public void report(Report report);

		public void upload(IUploadCallback callback);
	}

	private static volatile ILogHandler sHandler = null;

	private Log() {
	}

	public static int v(String tag, String msg) {
		return println(VERBOSE, tag, msg, null);
	}

	public static int v(String tag, String msg, Throwable tr) {
		return println(VERBOSE, tag, msg, tr);
	}

	public static int d(String tag, String msg) {
		return println(DEBUG, tag, msg, null);
	}

	public static int d(String tag, String msg, Throwable tr) {
		return println(DEBUG, tag, msg, tr);
	}

	public static int i(String tag, String msg) {
		return println(INFO, tag, msg, null);
	}

	public static int i(String tag, String msg, Throwable tr) {
		return println(INFO, tag, msg, tr);
	}

	public static int w(String tag, String msg) {
		return println(WARN, tag, msg, null);
	}

	public static int w(String tag, Throwable tr) {
		return println(WARN, tag, null, tr);
	}

	public static int w(String tag, String msg, Throwable tr) {
		return println(WARN, tag, msg, tr);
	}

	public static int e(String tag, String msg) {
		return println(ERROR, tag, msg, null);
	}

	public static int e(String tag, String msg, Throwable tr) {
		return println(ERROR, tag, msg, tr);
	}

	public static int println(int priority, String tag, String msg) {
		return println(priority, tag, msg, null);
	}

	public static boolean isLoggable(String tag, int level) {
		return android.util.Log.isLoggable(tag, level);
	}

	public static String getStackTraceString(Throwable tr) {
		return android.util.Log.getStackTraceString(tr);
	}

	/**
	 * 上报相关数据
	 */
	public static void report(Report report) {
		// The volatile field is read once, so a concurrent setLogHandler(null) cannot clear it
		// between the check and the call.
		ILogHandler handler = sHandler;
		if (handler != null) {
			handler.report(report);
		}
	}

	/**
	 * 上传保存的日志信息。
	 */
	public static void upload(IUploadCallback callback) {
		ILogHandler handler = sHandler;
		if (handler != null) {
			handler.upload(callback);
		}
	}

	private static int println(int priority, String tag, String msg,
			Throwable tr) {
		// Logcat gets the message with the stack trace appended after a newline, and a null
		// message becomes empty; the handler still receives the original msg and throwable.
		String text = msg == null ? "" : msg;

		if (tr != null) {
			text += '\n' + android.util.Log.getStackTraceString(tr);
		}
		// The return value is whatever android.util.Log.println returns; the handler call has no
		// effect on it.
		int result = android.util.Log.println(priority, tag, text);

		ILogHandler handler = sHandler;
		if (handler != null) {
			handler.log(priority, tag, msg, tr);
		}
		return result;
	}

	/**
	 * 设置Handler。
	 */
	public static void setLogHandler(ILogHandler handler) {
		sHandler = handler;
	}

	/**
	 * 返回Handler。
	 * 
	 * @return handler
	 */
	public static ILogHandler getLogHandler() {
		return sHandler;
	}
}
