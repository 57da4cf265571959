/*
 * Transfers one prepared file per item. An upload sends the local file; a download either fetches
 * the remote file or copies a local file whose SHA-1 matches. Queue-backed instances take items in
 * state 1 from a TransportQueue, while the single-item constructor runs one given item.
 * TransportListener turns progress callbacks into speed and cur_size values, which AbsThread
 * commits in throttled batches. On success the item is marked completed and the local-remote pair
 * is recorded; uploads also ask for the remote path to be refreshed. On error the failure is
 * mapped to a code and the item is marked failed.
 */
package cn.sybedor.android.service.impl.transport;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import cn.sybedor.android.http.IKscTransferListener;
import cn.sybedor.android.http.KscSpeedManager;
import cn.sybedor.android.http.KscSpeedMonitor;
import cn.sybedor.android.provider.FileReq;
import cn.sybedor.android.provider.TransItem;
import cn.sybedor.android.sdk.exception.IKscError;
import cn.sybedor.android.sdk.exception.KscException;
import cn.sybedor.android.sdk.internal.OAuthApi;
import cn.sybedor.android.service.KscService;
import cn.sybedor.android.service.aidl.FileStoreInfo;
import cn.sybedor.android.service.impl.KscLocalFileService;
import cn.sybedor.android.service.impl.KscThumbService;
import cn.sybedor.android.service.impl.KscTransportService;
import cn.sybedor.android.utils.Encode;
import cn.sybedor.android.utils.FileUtils;
import cn.sybedor.android.utils.NetworkHelpers;

import java.io.File;

public class ExecuteThread extends AbsThread {
    
    private static final String LOG_TAG = "ExecuteThread";
    private static int sCount = 0;
    /**
     * Passed to getAverageSpeed as the averaging window; the shared manager is built with one more
     * than this value.
     */
    private static final int SPEED_DUR = 5;

    private static final String THREAD_NAME = "TransExecuteThread - #";
    private static final String TMP_FILENAME_FORMAT = ".%d.tmp";
    
    private KscLocalFileService mLocalService;
    /**
     * Static, so every execute thread records into one manager, with one monitor per item id.
     */
    private static final KscSpeedManager mSpeeder = new KscSpeedManager(SPEED_DUR + 1);
    private KscThumbService mThumbService;
    
    public ExecuteThread(KscService service, TransportQueue queue) {
        super(service, queue);
        setName(THREAD_NAME + sCount++);
        mLocalService = (KscLocalFileService) service.getSubService("local_file");
        mThumbService = (KscThumbService) service.getSubService("thumb");
    }
    
    /**
     * Single-item form: no thread name is set and mThumbService stays null, so geLocal looks only
     * at the local file service.
     */
    public ExecuteThread(KscService service, TransItem item) {
        super(service, item);
        mLocalService = (KscLocalFileService) service.getSubService("local_file");
    }

    @Override
    protected void onProcess() throws Exception {
        if (isUpload) {
            upload();
        } else {
            download();
        }
    }

    @Override
    protected void onSuccess() {
        mItem.setInt("state", TransItem.STATE_COMPLETED);
        // finish_time is stored as wall-clock milliseconds.
        mItem.setLong("finish_time", System.currentTimeMillis());
        commitChange();
        
        addLocalNode();
        if (isUpload) {
            // For an upload, mTo is the remote path, so that path is refreshed.
            requestRefresh(mAccount, mTo);
        }
    }

    @Override
    protected void onError(Throwable t, KscTransportService.Wait wait) {
        int error = getError(t);

        mItem.setInt("state", TransItem.STATE_FAILED);
        mItem.setInt("error", error);
        commitChange();
    }
    
    @Override
    protected void onReset() {
        if (mItem != null) {
            try {
                // A net_type of 0 is passed as the Wi-Fi flag to the availability check; if the
                // required network is missing, the transfer is interrupted and the item goes back
                // to waiting.
                boolean isWifi = mItem.getInt("net_type") == 0;
                boolean isAvalable = NetworkHelpers.isNetworkAvailable(mService, isWifi, true);
                if (!isAvalable) {
                    interrupt();
                    mItem.setInt("state", TransItem.STATE_WAITING);
                    commitChange();
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "onReset", e);
            }
        }
    }

    @Override
    protected final int getInitState() {
        return 1;
    }
    
    //*******************************************************
    // upload & download
    //*******************************************************

    private void upload() throws Exception {
        OAuthApi api = getApi();
        File from = new File(mFrom);
        // A directory needs nothing here and counts as success; only a missing path raises 403002.
        if (from.isFile()) {
            upload(api, from, mTo,
                    new TransportListener(mItem));
        } else if (!from.exists()) {
            throw new KscException(403002,
                    "target is not a file or a folder!");
        }
    }

    private void download() throws Exception {
        if (!mItem.isFile()) {
            throw new IllegalArgumentException("target is not a file!");
        }

        OAuthApi api = getApi();
        File destFile = new File(mTo);
        
        String sha1 = mItem.getString("sha1");
        // A local file with the same SHA-1 is reused instead of downloading.
        File fromLocal = geLocal(mAccount, mFrom, sha1);
        boolean success = false;
        File tmpFile = null;
        // The destination already is the verified local copy, so there is nothing to transfer.
        if (destFile.equals(fromLocal)) {
            success = true;
        } else {
            try {
                // Reached only when bytes must be written; isNoSpace compares free external
                // storage with total_size.
                if (isNoSpace()) {
                    throw new KscException(403028);
                }
    
                if (fromLocal != null) {
                    success = FileUtils.deletes(destFile)
                            && FileUtils.copyFiles(fromLocal, destFile);
                } else {
                    // Data lands in a hidden temp file beside the destination (id 42 gives
                    // .42.tmp), which replaces the destination only after the whole download
                    // finishes.
                    tmpFile = new File(
                            destFile.getParent(),
                            String.format(TMP_FILENAME_FORMAT, mId));
                    // A temp file left by an earlier attempt turns on append, so the download
                    // resumes.
                    boolean resume = tmpFile.isFile() && tmpFile.exists();
                    
                    download(api, mFrom, -1, tmpFile, resume,
                            new TransportListener(mItem));
                    success = FileUtils.deletes(destFile)
                            && FileUtils.move(tmpFile, destFile);
                }
                if (!success) {
                    throw new KscException(403000);
                }
            } catch(Exception e) {
                // For codes 403028 and 403002 the partial temp file is cleaned up; for other
                // errors it stays for a later resume. The exception is rethrown to innerRun either
                // way.
                int error = KscException.newException(e, null).getErrorCode();
                if ((error == 403028
                        || error == 403002)
                        && tmpFile != null
                        && tmpFile.exists()) {
                    api.cleanKssDownload(tmpFile);
                }
                throw e;
            }
        }
    }

    /**
     * Fills a FileStoreInfo by SHA-1 from the local file service and accepts its path only if that
     * file's hash matches; otherwise it tries the thumb service's original. It returns null when
     * no candidate verifies.
     */
    private File geLocal(String account, String scPath, String sha1) {
        FileStoreInfo info = new FileStoreInfo();
        info.setSha1(sha1);
        info.setRemote(scPath);
        mLocalService.updateInfoBySha1(account, info);
        String path = info.getPath();
        File rst = null;
        if (!TextUtils.isEmpty(path) && verifySha1(path, sha1)) {
            rst = new File(path);
        } else if (mThumbService != null) {
            rst = mThumbService.fetchFromOriginal(sha1);
            if (rst != null) {
                return verifySha1(rst.getAbsolutePath(), sha1) ? rst : null;
            }
        }
        return rst;
    }

    private void addLocalNode() {
        if (isUpload) {
            // Both branches pass (remote, local): mTo is the remote path for uploads and mFrom is
            // the remote path for downloads.
            mLocalService.addNode(mAccount, mTo, mFrom);
        } else {
            mLocalService.addNode(mAccount, mFrom, mTo);
        }
    }
    
    private void requestRefresh(String account, String scPath) {
        // Builds a FileReq URI with the FORCE action rule for the remote path and sends it as a
        // REFRESH event carrying the account.
        Uri uri = FileReq.generateUri(
                scPath, 0, 0, FileReq.FileType.FILE,
                -1, null, FileReq.ActionRule.FORCE, false);
        Intent intent = new Intent("IFileInfoService.REFRESH", uri);
        intent.putExtra("IKscService.ACCOUNT", account);
        mService.sendEvent(mTransportService, intent);
    }

    //********************************************
    // misc
    //********************************************

    protected int getError(Throwable e) {
        // IKscError codes are kept; other checked throwables are converted through
        // KscException.newInstance; runtime exceptions that are not IKscError stay 403999.
        int error = 403999;
        if (e instanceof IKscError) {
            IKscError err = (IKscError) e;
            error = err.getErrorCode();
        } else if (!(e instanceof RuntimeException)) {
            error = KscException.newInstance(e, null).getErrorCode();
        }

        // 403002 is reported as the no-space code 403028 when a download lacks room for
        // total_size.
        if (error == 403002 && isNoSpace()) {
            error = 403028;
        }
        return error;
    }

    private boolean isNoSpace() {
        // Uploads never count as lacking space.
        if (!isUpload
                && FileUtils.getFreeSize(Environment
                        .getExternalStorageDirectory()
                        .getAbsolutePath()) < mItem
                        .getLong("total_size")) {
            return true;
        }
        return false;
    }

    /**
     * Hashes the file with Encode.SHA1Encode; an empty hash fails, and otherwise the comparison
     * ignores case.
     */
    private static boolean verifySha1(String path, String sha1) {
        File target = new File(path);
        String tmpSha1 = Encode.SHA1Encode(target);
        return !TextUtils.isEmpty(tmpSha1)
            && tmpSha1.equalsIgnoreCase(sha1);
    }

    public class TransportListener extends
            IKscTransferListener.KscTransferListener {

        /**
         * Stays -1 until the first callback, which only records the position, so speed is always
         * measured between two callbacks.
         */
        private long mLatest = -1;
        private final KscSpeedMonitor mMonitor;
        private final TransItem mItem;
        private final boolean mIsUpload;

        private TransportListener(TransItem item) {
            mItem = item;
            mIsUpload = item.isUpload();
            mMonitor = mSpeeder.getMoniter("Localhost:" + item.getId());
        }

        @Override
        public void onDataSended(long sended, long total) {
            if (mIsUpload) {
                onTransData(sended, total);
            }
        }

        @Override
        public void onDataReceived(long reved, long total) {
            if (!mIsUpload) {
                onTransData(reved, total);
            }
        }

        private void onTransData(long pos, long total) {
            // Only forward progress is sampled: with mLatest at 1000 and pos at 5000, 4000 bytes
            // are recorded; a smaller pos still sets cur_size but adds no sample.
            if (pos > mLatest && mLatest >= 0) {
                mMonitor.recode(pos - mLatest);
                mItem.setLong("speed",
                        mSpeeder.getAverageSpeed(mMonitor.getHost(), SPEED_DUR));
            }

            mItem.setLong("cur_size", pos);
            mLatest = pos;
            // Runs for every chunk; AbsThread's throttle keeps database writes to at most one per
            // MIN_COMMIT_DUR.
            ExecuteThread.this.commitChange();
        }
    }

}
