/*
 * Supplies the settings the shared service layer reads through Config: the OAuth session, the
 * local file root, the required service names, the action prefix, log retention and backup setup.
 * The consumer key pair is chosen once at class load by the internal debug flag. Backup entries
 * come from mFolders, are built only when the SD card is ready, and keep only paths that exist as
 * directories.
 */
package cn.sybedor.mishare;

import android.content.Context;
import android.os.Environment;
import android.util.Pair;

import cn.sybedor.android.sdk.oauth.OAuthSession;
import cn.sybedor.android.sdk.oauth.Session;
import cn.sybedor.android.service.Config;
import cn.sybedor.android.service.aidl.BakInfo;
import cn.sybedor.android.service.aidl.UserBakConfig;
import cn.sybedor.android.utils.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MidConfig extends Config {
    /**
     * Resolved once when the class loads; add2Folders builds its paths under it.
     */
    private static final String SDCARD = Util.getSdDirectory();
    
    private static String CONSUMER_KEY;
    private static String CONSUMER_SECRET;
    
    static {
        // Key and secret come from the same branch, so the pair always matches the build mode.
        if (cn.sybedor.android.sdk.internal.Constants.DEBUG_INTERNAL) {
            CONSUMER_KEY = "YOUR_DEBUG_CONSUMER_KEY";
            CONSUMER_SECRET = "YOUR_DEBUG_CONSUMER_SECRET";
        } else {
            CONSUMER_KEY = "YOUR_CONSUMER_KEY";
            CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";
        }
        
    }

    /**
     * Pairs of absolute folder path and display name; the constructor creates it empty and
     * add2Folders appends to it.
     */
    private List<Pair<String, String>> mFolders;

    public MidConfig(Context c) {
        super(c);
        initFolders();
    }

    /**
     * Each call builds a new session with the key pair chosen at class load.
     */
    @Override
    public Session generateEmptySession() {
        return new OAuthSession(mContext, CONSUMER_KEY,
                CONSUMER_SECRET, Session.Root.SYBEDOR);
    }

    @Override
    public String getLocalFileRoot() {
        return new File(Environment.getExternalStorageDirectory(),
                "我的快盘").getAbsolutePath();
    }

    @Override
    public String[] getRequireServices() {
        return new String[] {
            "account",
            "file_info",
            "file_oper",
            "local_file",
            "thumb",
            "transport",
            "report",
            "presharing"
        };
    }

    @Override
    public String getActionPrefix() {
        return "com.miui.transfer";
    }
    
    @Override
    public UserBakConfig createUserBakConfig() {
        // Backup starts disabled and wifi-only; when no SD card is ready, the folder list is left
        // unset.
        UserBakConfig bakConfig = new UserBakConfig();
        bakConfig.setEnabled(false);
        bakConfig.setOnlyWifi(true);
        if (Util.isSDCardReady()) {
            bakConfig.setBaks(cteateBakInfos());
        }
        return bakConfig;
    }
    
    @Override
    public long reportLogExistDuration() {
        return 0;
    }
    
    private void initFolders() {
        mFolders = new ArrayList<Pair<String, String>>();
    }
    
    private void add2Folders(String relatePath, int nameId) {
    	mFolders.add(new Pair<String, String>(
    			new File(SDCARD, relatePath).getPath(),
    			mContext.getString(nameId)));
    }
    
    /**
     * Skips folders that don't exist or aren't directories, so the result may be empty.
     */
    private ArrayList<BakInfo> cteateBakInfos() {
        ArrayList<BakInfo> result = new ArrayList<BakInfo>();
        for (Pair<String, String> pair: mFolders) {
            File f = new File(pair.first);
            if (f.exists() && f.isDirectory()) {
                result.add(createBakInfo(pair.first, pair.second));
            }
        }
        return result;
    }
    
    private BakInfo createBakInfo(String localPath, String name){
        BakInfo bakInfo = new BakInfo();
        // Marks each entry as a system backup not yet in use.
        bakInfo.setSystem(true);
        bakInfo.setUsed(false);
        bakInfo.setLocal(localPath);
        bakInfo.setName(name);
        bakInfo.setRemote(getRemote(localPath, name));
        
        return bakInfo;
    }

    /**
     * The remote path is the local folder's name under /[MobileBackup]; e.g. if
     * Util.getNameFromFilepath gives Camera, the result is /[MobileBackup]/Camera.
     */
    private String getRemote(String localPath, String name) {
        String folder = Util.getNameFromFilepath(localPath);
        return new File("/[MobileBackup]", folder).getPath();
    }

}
