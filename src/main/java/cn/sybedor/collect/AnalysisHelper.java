/*
 * Builds a Base64-encoded JSON profile of the device, app and account, queues it in a list kept on
 * disk, and posts queued entries to a fixed HTTPS endpoint. The constructor calls check(), which
 * fixes the cache file path and fills the list, either with a fresh empty list written to a new
 * file or with the list read back from an existing one. push() limits reports per account through
 * a stored timestamp, appends the encoded report, rewrites the file and calls send() when a
 * network is available. send() posts each entry in order, drops those answered with HTTP 200,
 * keeps the rest for a later call and saves again. The list object is the lock for appending,
 * sending and saving.
 */
package cn.sybedor.collect;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import cn.sybedor.android.log.Log;
import cn.sybedor.android.utils.Base64;
import cn.sybedor.android.utils.NetworkHelpers;
import cn.sybedor.android.utils.Preferences;
import cn.sybedor.android.utils.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class AnalysisHelper {
    public static final String COLLECT_URL = "https://collect.example/android/collect";
    /**
     * One day in milliseconds, 24 * 60 * 60 * 1000 = 86,400,000; the long literal makes the
     * product a long.
     */
    public static final long DEFAULT_SESSION_INTERVAL = 24 * 60 * 60 * 1000l; // 24小时

    private static final String KEY_LAST_PUSH_TIME = "key_last_push_time";

    /**
     * Static, so it is shared by every instance; it is the divisor in needPush(), where a value of
     * zero would throw ArithmeticException.
     */
    private static long sessionInterval = DEFAULT_SESSION_INTERVAL;

    /**
     * Package names checked in getCpInfo(); only installed packages found in this set appear in
     * the "cp" field.
     */
    private static final Set<String> sCpSet = new HashSet<String>();
    static {
        sCpSet.add("com.huawei.dbank.v7");
        sCpSet.add("com.dropbox.android");
        sCpSet.add("com.kanbox.wp");
        sCpSet.add("com.snda.everbox");
        sCpSet.add("com.baidu.netdisk");
        sCpSet.add("com.qihoo.yunpan");
        sCpSet.add("com.qq.qcloud");
        sCpSet.add("com.google.android.apps.docs");
    }

    /**
     * Changes the interval for all instances, taking effect at the next needPush() call.
     */
    public static void setSessionContinueMillis(long v) {
        sessionInterval = v;
    }

    private Context mContext;

    /**
     * Pending encoded reports in insertion order, and also the monitor that push(), send() and
     * save() synchronize on.
     */
    private LinkedList<String> mCacheList;
    private File mCacheFile;

    /**
     * Reads or creates the cache file on the calling thread before the object can be used.
     */
    public AnalysisHelper(Context ctx) {
        mContext = ctx;
        check();
    }

    public void push(String account) {
        if (!needPush(account)) {
            return;
        }

        String msg = getReportData(account);
        // Appending under the lock keeps this from disturbing the iterator in a concurrent send().
        synchronized (mCacheList) {
            mCacheList.add(msg);
            Log.i("AnalysisHelper:", "add:" + mCacheList.size());
        }
        // Persisting before the network attempt keeps the entry on disk even if sending fails or
        // never starts.
        save();

        if (NetworkHelpers.isNetworkAvailable(mContext)) {
            send();
        }
    }

    /**
     * Due when no time is stored, or when the current time falls in a later interval bucket than
     * the last push; buckets are counted from the epoch, not from the last push. With the default
     * interval, last 90,000,000 (bucket 1) and now 172,900,000 (bucket 2) give a push after only
     * 82,900,000 ms.
     */
    private boolean needPush(String account) {
        boolean needPush = false;
        Preferences pref = Preferences.getById(mContext, account);
        long lastTime = pref.getLong(KEY_LAST_PUSH_TIME, 0);
        long curTime = System.currentTimeMillis();
        if (lastTime == 0) {
            needPush = true;
        }
        long count0 = lastTime / sessionInterval;
        long count1 = curTime / sessionInterval;
        if (count1 > count0) {
            needPush = true;
        }
        if (needPush) {
            // The timestamp is stored as soon as a push is due, before any send; a failed send is
            // not retried through this check, but its entry stays in the cache.
            pref.edit()
                .putLong(KEY_LAST_PUSH_TIME, curTime)
                .commit();
        }
        return needPush;
    }

    /**
     * The lock is held across every HTTP call, which run one after another on the calling thread,
     * so push() blocks until the loop ends; failed entries keep their order.
     */
    public void send() {
        synchronized (mCacheList) {
            Iterator<String> itr = mCacheList.iterator();
            while (itr.hasNext()) {
                String msg = itr.next();
                boolean ret = sendData(msg);
                if (ret) {
                    itr.remove();
                    Log.i("AnalysisHelper:", "send:" + mCacheList.size());
                }
            }
        }
        // Writes the list after removals so that delivered entries are not reloaded later; save()
        // takes the same lock again.
        save();
    }

    private void check() {
        // create() must run first because load() reads from mCacheFile.
        if (mCacheFile == null) {
            create();
        }
        if (mCacheList == null) {
            mCacheList = new LinkedList<String>();
            load();
        }
    }

    private void create() {
        // The queue lives at "analysis/cache.data" under the directory returned by
        // Util.getCachePath().
        String path = Util.getCachePath(mContext).getAbsolutePath() + "/analysis/cache.data";
        mCacheFile = new File(path);
        if (!mCacheFile.exists()) {
            File dir = mCacheFile.getParentFile();
            if (!dir.exists()) dir.mkdirs();
            try {
                mCacheFile.createNewFile();
                // A new file gets an empty serialized list so that a later load() finds a readable
                // stream; mCacheList is now non-null, so check() skips load().
                mCacheList = new LinkedList<String>();
                save();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Falls back to "1.0" when the package is not found or has no versionName.
     */
    private String getAppVersion() {
        String ret = "1.0";
        PackageManager pm = mContext.getPackageManager();

        String packageName = mContext.getPackageName();
        try {
            PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);

            if (info.versionName != null) {
                ret = info.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }

        return ret;
    }

    private String getCpInfo() {
        StringBuilder builder = new StringBuilder();

        PackageManager pm = mContext.getPackageManager();
        // GET_UNINSTALLED_PACKAGES also lists apps removed with their data kept, so such apps can
        // still match the set.
        final List<PackageInfo> packs = pm.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
        if (packs != null) {
            for (PackageInfo pi : packs) {
                String pkgname = pi.packageName;
                if (sCpSet.contains(pkgname)) {
                    // Each match is wrapped in angle brackets and appended in the order
                    // PackageManager returns them, e.g. "<com.dropbox.android><com.qq.qcloud>"; no
                    // match gives an empty string.
                    builder.append("<" + pkgname + ">");
                }
            }
        }

        return builder.toString();
    }

    private String getInternet() {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        // "WIFI" is reported only for TYPE_WIFI; having no active network or any other type yields
        // "GPRS".
        String name = "GPRS";
        if (activeNetInfo != null) {
            int type = activeNetInfo.getType();
            if (type == ConnectivityManager.TYPE_WIFI) {
                name = "WIFI";
            }
        }
        return name;
    }

    private String getOperators() {
        TelephonyManager tel = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        // getSimOperator() gives the MCC+MNC string and may be empty when there is no SIM.
        return tel.getSimOperator();
    }

    //上报字段：cp、设备唯一标识、版本、渠道、机型、系统版本、分辨率、运营商、网络信息、账号，others 为附加字段。
    public String getReportData(String account) {
        String result = "";
        JSONObject collect = new JSONObject();
        try {
            collect.put("cp", getCpInfo());
            collect.put("deviceid", Util.getDeviceId(mContext));
            collect.put("version", getAppVersion());
            collect.put("channel", Util.getAppMetadata(mContext, "UMENG_CHANNEL"));
            collect.put("model", Build.MODEL);
            collect.put("sysver", Build.VERSION.RELEASE);
            collect.put("resolution", getResolution());
            collect.put("operators", getOperators());
            collect.put("internet", getInternet());
            // A null account leaves out the "username" key instead of writing an empty value.
            if(account != null){
                collect.put("username", account);
            }
            collect.put("others", "");
            String collectMsg = collect.toString();
            if (collectMsg != null && collectMsg.length() > 0) {
                // The "data=" prefix turns the encoded JSON into a form-style field for the POST
                // body; getBytes() uses the platform default charset.
                result = "data="
                        + Base64.encodeToString(collectMsg.getBytes(), 0);
                // Strips any line breaks from the encoder output so the value stays on one line.
                result = result.replaceAll("\n", "");
            }
        } catch (Exception e) {
            // Any failure while building the payload is logged and leaves the result as an empty
            // string.
            Log.w("AnalysisHelper", "getReportData", e);
        }

        return result;
    }

    /**
     * Same payload and error handling as getReportData(), but the Base64 text carries no "data="
     * prefix.
     */
    public String getPostReportData(String account) {
        String result = "";
        JSONObject collect = new JSONObject();
        try {
            collect.put("cp", getCpInfo());
            collect.put("deviceid", Util.getDeviceId(mContext));
            collect.put("version", getAppVersion());
            collect.put("channel", Util.getAppMetadata(mContext, "UMENG_CHANNEL"));
            collect.put("model", Build.MODEL);
            collect.put("sysver", Build.VERSION.RELEASE);
            collect.put("resolution", getResolution());
            collect.put("operators", getOperators());
            collect.put("internet", getInternet());
            if(account != null){
                collect.put("username", account);
            }
            collect.put("others", "");
            String collectMsg = collect.toString();
            if (collectMsg != null && collectMsg.length() > 0) {
                result = Base64.encodeToString(collectMsg.getBytes(), 0);
                result = result.replaceAll("\n", "");
            }
        } catch (Exception e) {
            Log.w("AnalysisHelper", "getReportData", e);
        }

        return result;
    }

    private String getResolution() {
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        // Formatted as width-height in pixels, e.g. "1080-1920".
        return String.format("%d-%d", dm.widthPixels, dm.heightPixels);
    }

    @SuppressWarnings("unchecked")
    private void load() {
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(
                    mCacheFile)));
            mCacheList = (LinkedList<String>) in.readObject();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void save() {
        ObjectOutputStream out = null;
        synchronized (mCacheList) {
        try {
            // append=false overwrites the file, so every save writes the whole current list;
            // errors are only printed and leave the in-memory list unchanged.
            out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(
                    mCacheFile, false)));
            out.writeObject(mCacheList);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        }
    }

    /**
     * Posts one entry as a UTF-8 body with a new client per call and returns true only for status
     * 200.
     */
    private boolean sendData(String msg) {
        boolean ret = false;
        DefaultHttpClient client = new DefaultHttpClient();
        try {
            HttpPost request = new HttpPost(COLLECT_URL);
            StringEntity data = new StringEntity(msg, "UTF-8");
            request.setEntity(data);
            org.apache.http.HttpResponse response =
                    client.execute(request);

            if (response.getStatusLine().getStatusCode() == 200) {
                ret = true;
            } else {
                // Any other status takes the same path as a network error: it is printed and false
                // is returned, so the entry stays queued.
                throw new RuntimeException();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Shutting down the connection manager releases this call's connections whether or not
            // the request succeeded.
            client.getConnectionManager().shutdown();
        }

        return ret;
    }

}
