/*
 * Serves document backup through the IDocBackupService binder interface and the IKscService
 * lifecycle by forwarding each call to a BackupServiceImpl, whose base class
 * AbsKscFileBackupService does the work. The subclass only supplies the document-specific parts:
 * the per-space config file, an extension filter, the preferences name, log tag, remote backup
 * root, setting-changed action and content URI. Static helpers give the content URI, provider list
 * and config file location without needing an instance.
 */
package cn.sybedor.android.service.impl.backup.file;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.RemoteException;

import cn.sybedor.android.provider.AbsSubProvider;
import cn.sybedor.android.provider.FileBackupProvider;
import cn.sybedor.android.provider.KssProvider;
import cn.sybedor.android.service.IKscService;
import cn.sybedor.android.service.KscService;
import cn.sybedor.android.service.aidl.BackupState;
import cn.sybedor.android.service.aidl.IDocBackupService;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DocBackupService extends IDocBackupService.Stub
        implements IKscService {

    public static final String BACKUP_TAG = "DocBackup";

    /**
     * Turned into a full action string by mAppConfig.getAction in getSettingChangedAction.
     */
    public static final String ACTION_POSTFIX_SETTING_CHANGED =
            "DOC_BACKUP_SETTING_CHANGED";

    private static final String PREF_NAME = "service_doc_backup";

    private static final String BACKUP_ROOT = "/[MobileBackup]/[Documents]";

    /**
     * Config files sit in the app's files directory, e.g. spaceId "42" gives backup_doc_42.conf.
     */
    private static final String CONFIG_PREFIX = "backup_doc_";
    private static final String CONFIG_POSTFIX = ".conf";

    private static final String DATABASE = "doc_backup.db";
    private static final String CONTENT_NAME = "doc_backup";

    /**
     * Built on the first getContentUri call and reused afterwards.
     */
    private static Uri sContentUri;

    public static Uri getContentUri() {
        if (sContentUri == null)
            sContentUri = Uri.withAppendedPath(KssProvider.getContentUri(),
                    CONTENT_NAME);
        return sContentUri;
    }

    public static String[] getDepends() {
        return AbsKscFileBackupService.getDepends();
    }

    /**
     * Registers one FileBackupProvider that serves CONTENT_NAME from the DATABASE file under the
     * parent provider.
     */
    public static ArrayList<AbsSubProvider<KssProvider>> createProvider(
            KssProvider parent, String authority) {
        ArrayList<AbsSubProvider<KssProvider>> ret =
                new ArrayList<AbsSubProvider<KssProvider>>(1);
        ret.add(new FileBackupProvider(parent, authority, CONTENT_NAME,
                DATABASE));
        return ret;
    }

    public static File getConfigFile(Context context, String spaceId) {
        return new File(context.getFilesDir(), CONFIG_PREFIX + spaceId
                + CONFIG_POSTFIX);
    }

    /**
     * One Matcher is created once and reset for each name. matches() needs the whole name to end
     * in a listed extension, so "a.docx.bak" is rejected.
     */
    private static final Matcher EXT_MATCHER = Pattern.compile(
            ".*\\.(pdf|wps|csv|prn|et|dps|txt|rtf|mht|"
                    + "doc|dot|xls|xlt|xla|ppt|pps|pot|ppa|"
                    + "docx|docm|dotx|dotm|xlsx|xlsm|xltx|xltm|"
                    + "xlsb|xlam|pptx|pptm|ppsx|ppsm|potx|potm|ppam)")
            .matcher("");

    private static class BackupServiceImpl extends AbsKscFileBackupService {

        /**
         * Lower-cases the name first, so "Report.DOCX" is accepted.
         */
        private static final FileFilter FILTER = new FileFilter() {

            @Override
            public boolean accept(File pathname) {
                String fName = pathname.getName().toLowerCase();
                return EXT_MATCHER.reset(fName).matches();
            }
        };

        public BackupServiceImpl(KscService service) {
            super(service);
        }

        @Override
        protected File getConfigFile(String spaceId) {
            // Passes mService as the Context, so config files land in that service's files
            // directory.
            return DocBackupService.getConfigFile(mService, spaceId);
        }

        @Override
        protected FileFilter getFileFilter() {
            return FILTER;
        }

        @Override
        protected String getPreferenceName() {
            return PREF_NAME;
        }

        @Override
        protected String getBackupTag() {
            return DocBackupService.BACKUP_TAG;
        }

        @Override
        protected String getBackupRoot() {
            return BACKUP_ROOT;
        }
        
        @Override
        protected String getSettingChangedAction() {
            return mAppConfig.getAction(ACTION_POSTFIX_SETTING_CHANGED);
        }

        @Override
        protected Uri getBaseUri() {
            return DocBackupService.getContentUri();
        }

    }

    /**
     * Every IKscService and IDocBackupService call below goes to this object unchanged.
     */
    private final AbsKscFileBackupService mServiceImpl;

    public DocBackupService(KscService service) {
        this.mServiceImpl = new BackupServiceImpl(service);
    }

    @Override
    public void onCreate() {
        mServiceImpl.onCreate();
    }

    @Override
    public void onStart() {
        mServiceImpl.onStart();
    }

    @Override
    public void onDestroy() {
        mServiceImpl.onDestroy();
    }

    @Override
    public void onReceiveEvent(IKscService eventService, Intent event) {
        mServiceImpl.onReceiveEvent(eventService, event);
    }

    @Override
    public void onEventSent(Intent event) {
        mServiceImpl.onEventSent(event);
    }

    @Override
    public void onReceiveAction(Intent action) {
        mServiceImpl.onReceiveAction(action);
    }

    /**
     * Returns the base class's value unchanged.
     */
    @Override
    public long needKeepService() {
        return mServiceImpl.needKeepService();
    }

    @Override
    public void setBackupAuto(String spaceId, boolean auto)
            throws RemoteException {
        mServiceImpl.setBackupAuto(spaceId, auto);
    }

    @Override
    public boolean isBackupAuto(String spaceId) throws RemoteException {
        return mServiceImpl.isBackupAuto(spaceId);
    }

    @Override
    public void setNetType(String spaceId, int netType)
            throws RemoteException {
        mServiceImpl.setNetType(spaceId, netType);
    }

    @Override
    public int getNetType(String spaceId) throws RemoteException {
        return mServiceImpl.getNetType(spaceId);
    }

    @Override
    public long getLatestWorkingTime(String spaceId) throws RemoteException {
        return mServiceImpl.getLatestWorkingTime(spaceId);
    }

    /**
     * Returns the BackupState produced by the base class for this space.
     */
    @Override
    public BackupState startManualBackup(String spaceId) {
        return mServiceImpl.startManualBackup(spaceId);
    }

    @Override
    public void stopManualBackup(String spaceId) {
        mServiceImpl.stopManualBackup(spaceId);
    }

    @Override
    public BackupState getManualBackupState(String spaceId)
            throws RemoteException {
        return mServiceImpl.getManualBackupState(spaceId);
    }

}
