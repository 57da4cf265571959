/*
 * Singleton entry point for reports and for the files that hold them. report() forwards each
 * AbsReport to ReportHandler for UDP sending, TCP sending or storage, depending on the report's
 * own flags. Stored records go into daily files in the private log_store directory, named by date,
 * account and process. generateSendData gzips such a file into pre_send. getSendFiles and
 * getRecordFiles list past-day files from either directory and delete those older than two weeks
 * while scanning.
 */
package cn.sybedor.android.log;

import android.content.Context;
import android.text.TextUtils;

import cn.sybedor.android.utils.ConstInfo;
import cn.sybedor.android.utils.NetworkHelpers;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.apache.http.util.LangUtils;
import org.json.JSONException;

public class ReportFactory {
	private static final String LOG_TAG = "ReportFactory";
	
	private static final String DIR_SEND = "pre_send";
	private static final String DIR_RECORD = "log_store";
	private static final String TMP_POSTFIX = ".tmp";
	private static final String LOG_POSTFIX = ".log";
	
	private static final String NO_USER = "no_user";
	
	/**
	 * SimpleDateFormat is not thread-safe, so every use goes through getDateStr, which
	 * synchronizes on it.
	 */
	private static final SimpleDateFormat FORMATTER = 
			new SimpleDateFormat("yyyyMMdd");
	
	/**
	 * 最多保存两周的日志
	 */
	private static final int EXPIRED_DAY = -14;
	/**
	 * getRecordString replaces line breaks with this control character so each record stays on the
	 * single line that println writes.
	 */
	private static final String ESC = "\033";
    public static final String PREF_USERID = "ksc_account";
	
	private static volatile ReportFactory sInstance;
	private final Context mContext;
	
	/**
	 * Double-checked locking on a volatile field. Only the context passed by the first caller is
	 * kept, and later contexts are ignored.
	 */
	public static ReportFactory getInstance(Context context) {
		ReportFactory result = sInstance;
		if(result == null) {
			synchronized(ReportFactory.class) {
				result = sInstance;
				if(result == null) {
					result = new ReportFactory(context);
					sInstance = result;
				}
			}
		}
		return result;
	}
	
	private ReportFactory(Context context) {
		mContext = context;
	}

	/**
	 * Returns false for a null or empty prefix, or a missing or non-regular file, and also on any
	 * exception or failed rename. The gzip goes to prefix.tmp and is only renamed to prefix.log at
	 * the end, so getSendFiles, which takes only .log names, does not pick up a half-written file.
	 */
	public boolean generateSendData(File storeFile, String prefix) {
		if(storeFile == null || TextUtils.isEmpty(prefix)
				|| !storeFile.exists() || !storeFile.isFile()) {
			return false;
		}
		
		boolean isFailed = false;
		try {
			File tmp = generateSendFile(prefix, TMP_POSTFIX);
			// Clears any leftover temp file from an earlier failed run before writing.
			tmp.delete();
			compress(storeFile, tmp);
			
			File result = generateSendFile(prefix, LOG_POSTFIX);
			// Removes an older result with the same name so the rename target is free.
			result.delete();
			if(!tmp.renameTo(result)) {
				isFailed = true;
			}
		} catch(Throwable t) {
			isFailed = true;
			Log.w(LOG_TAG, "Meet exception when genreate Send Data.", t);
		}
		
		return !isFailed;
	}
	
	/**
	 * Streams src through a 16 KiB buffer into a gzip stream. Closing outStream in finally closes
	 * the GZIPOutputStream, which writes the gzip trailer; without it the file would be
	 * incomplete.
	 */
	private void compress(File src, File dest) throws IOException {
		final int BUFFER = 16 * 1024;
		byte[] data = new byte[BUFFER];
		
		InputStream inStream = null;
		OutputStream outStream = null;
		try {
			inStream = new BufferedInputStream(new FileInputStream(
					src));
			
			outStream = new BufferedOutputStream(new GZIPOutputStream(
					new FileOutputStream(dest)));
			
			int len = 0;
			while((len = inStream.read(data)) >= 0) {
				outStream.write(data, 0, len);
			}
		} finally {
			if(outStream != null) {
				outStream.close();
			}
			if(inStream != null) {
				inStream.close();
			}
		}
	}
	
	private File generateSendFile(String prefix, String postfix) {
		File rootDir = mContext.getDir(DIR_SEND, Context.MODE_PRIVATE);
		return new File(rootDir, prefix + postfix);
	}
	
	/**
	 * Builds names like yyyyMMdd_account.log, or yyyyMMdd_account_postfix.log in a secondary
	 * process. An empty or null account is stored as no_user. Because each name starts with the
	 * date, getValidFiles can compare names with date strings.
	 */
	static File getRecordFile(Context context, Date date, String account) {
		File rootDir = context.getDir(DIR_RECORD, Context.MODE_PRIVATE);
		if(TextUtils.isEmpty(account)) {
			account = NO_USER;
		}
		String dateStr = getDateStr(date);
		String processPostfix = getProcessPostfix(context);
		String name = TextUtils.isEmpty(processPostfix)
				? String.format("%s_%s", dateStr, account)
				: String.format("%s_%s_%s", dateStr, account, processPostfix);
			
		File result = new File(rootDir, name + LOG_POSTFIX);
		return result;
	}
	
	/**
	 * Takes the part of the process name after the package name and one separator. For package
	 * "a.b" and process "a.b:push" the result is "push". A process name no longer than the
	 * package, such as the main process, gives "".
	 */
	private static String getProcessPostfix(Context context) {
		String appPackage = ConstInfo.getValue(context, ConstInfo.ConstKey.APP_PACKAGE);
		String processName = ConstInfo.getValue(context, ConstInfo.ConstKey.PROCESS_NAME);
		
		int appLen = appPackage == null ? 0 : appPackage.length();
		return (processName == null || processName.length() <= appLen)
				? "" : processName.substring(appLen + 1);
	}
	
	/**
	 * Strips the .log suffix, so "name.log" gives "name". Returns null for a null file or any
	 * other suffix.
	 */
	public String parseRecordPrefix(File recordFile) {
		String result = null;
		if(recordFile != null) {
			String name = recordFile.getName();
			if(name.endsWith(LOG_POSTFIX)) {
				int len = name.length() - LOG_POSTFIX.length();
				result = name.substring(0, len);
			}
		}
		return result;
	}
	
	/**
	 * The three checks are independent, so one report can go out over UDP and TCP and also be
	 * stored. Network availability is checked separately before each send.
	 */
	public void report(AbsReport report) {
		if(report.isUdpDirectSend()
				&& NetworkHelpers.isNetworkAvailable(mContext)) {
			udpSend(report);
		}
		
		if(report.isTcpDirectSend()
				&& NetworkHelpers.isNetworkAvailable(mContext)) {
			tcpSend(report);
		}
		
		if(report.isNeedStore()) {
			save(report);
		}
	}
	
	private void tcpSend(AbsReport report) {
		ReportHandler.tcpSend(mContext, report);
	}
	
	private void udpSend(AbsReport report) {
        ReportHandler.send(mContext, report);
	}
	
	private void save(AbsReport report) {
        ReportHandler.write(mContext, report);
	}
	
	/**
	 * Returns null for a null report or when building the store JSON fails; the failure is only
	 * logged.
	 */
	protected static String getRecordString(AbsReport report, Context context) {
        if(report != null) {
            try {
                String result = report.getStoreData(context).toString();
                result = result.replaceAll("\n", ESC);
                result = result.replaceAll("\r", ESC);
                return result;
            } catch (JSONException e) {
                Log.w(LOG_TAG, "Failed save report. type:"+ report.type, e);
            }
        }
		return null;
	}
	
	public List<File> getSendFiles() {
		return getValidFiles(DIR_SEND, LOG_POSTFIX);
	}
	
	public List<File> getRecordFiles() {
		return getValidFiles(DIR_RECORD, LOG_POSTFIX);
	}
	
	/**
	 * Returns null when the directory is missing or empty. Files are visited in path order, oldest
	 * date first.
	 */
	private List<File> getValidFiles(String dirPath, String postfix) {
		File dir = mContext.getDir(dirPath, Context.MODE_PRIVATE);
		File[] children = dir == null ? null : dir.listFiles();
		
		if(children != null && children.length > 0) {
			Arrays.sort(children, mComparator);
			String curDate = getDateStr(0);
			String expiredDate = getDateStr(EXPIRED_DAY);
			List<File> result = new ArrayList<File>();
			for(File c : children) {
				if(c == null || !c.isFile()) {
					continue;
				}
				
				String name = c.getName();
				// Plain string comparison against yyyyMMdd: a name starting with a date before the
				// cutoff sorts lower and is deleted, whatever its suffix. A name starting with
				// today's date sorts above the bare date string, because that string is its
				// prefix, so only earlier days are returned.
				if(expiredDate.compareTo(name) > 0) {
					c.delete();
				} else if(curDate.compareTo(name) > 0
						&& name.endsWith(postfix)) {
					result.add(c);
				}
			}
			
			return result;
		} 
		return null;
	}
	
	/**
	 * Equal or identical files compare as 0 and a null file sorts first; otherwise the absolute
	 * paths decide the order.
	 */
	private final Comparator<File> mComparator = new Comparator<File>() {
		public int compare(File object1, File object2) {
			if(LangUtils.equals(object1, object2)) {
				return 0;
			} else if(object1 == null) {
				return -1;
			} else if(object2 == null) {
				return 1;
			} 
			String path1 = object1.getAbsolutePath();
			String path2 = object2.getAbsolutePath();
			return path1.compareTo(path2);
		}
	};
	
	/**
	 * Shifts the current time by whole days before formatting, so EXPIRED_DAY (-14) gives the date
	 * two weeks back.
	 */
	private static String getDateStr(int dayDelta) {
		long time = System.currentTimeMillis();
		final int DAY = 86400 * 1000;
		time = time + dayDelta * DAY;
		Date date = new Date(time);
		return getDateStr(date);
	}
	
	private static String getDateStr(Date date) {
		synchronized(FORMATTER) {
			return FORMATTER.format(date);
		}
	}
}
