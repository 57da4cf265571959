/*
 * Prepares items in state -1 before any transfer, reading the local path for uploads and the
 * remote metadata for downloads. A folder is created on the destination side, and its child names
 * are added as new rows through TransProvider. The folder item itself is marked completed. A file
 * gets its type, size and SHA-1, is marked prepared and is handed to the execute queue. Some error
 * codes get one immediate retry on the same item.
 */
package cn.sybedor.android.service.impl.transport;

import cn.sybedor.android.provider.TransItem;
import cn.sybedor.android.provider.TransProvider;
import cn.sybedor.android.sdk.exception.IKscError;
import cn.sybedor.android.sdk.exception.KscException;
import cn.sybedor.android.sdk.internal.OAuthApi;
import cn.sybedor.android.sdk.model.SybedorFile;
import cn.sybedor.android.service.KscService;
import cn.sybedor.android.service.impl.KscTransportService;
import cn.sybedor.android.utils.Encode;
import cn.sybedor.android.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class PrepareThread extends AbsThread {

    private static final String THREAD_NAME = "TransPrepareThread - #";

    private static int sCount = 0;

    /**
     * Error codes that earn one retry in onError.
     */
    private static final Set<Integer> RETRY_ERROR = new HashSet<Integer>();

    /**
     * Prevents nested retries; it is reset in a finally block once the retry returns.
     */
    private boolean mRetrying = false;

    static {
        RETRY_ERROR.add(504110);
        RETRY_ERROR.add(504111);
        RETRY_ERROR.add(504113);
        RETRY_ERROR.add(504400);
    }

    public PrepareThread(KscService service, TransportQueue queue) {
        super(service, queue);
        setName(THREAD_NAME + sCount++);
    }

    @Override
    protected final int getInitState() {
        return -1;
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
        // Files and folders are both marked prepared; only files go on to the execute queue, while
        // folders finish here because their children are separate items.
        mItem.setInt("_prepared", 1);
        if (mItem.isDirectory()) {
            mItem.setInt("state", TransItem.STATE_COMPLETED);
        }
        commitChange();

        if (mItem.isFile()) {
            mTransportService.getExecuteQueue().addByOrder(mItem);
        }
    }

    @Override
    protected void onError(Throwable t, KscTransportService.Wait wait) {

        int error = getError(t);

        // Errors listed in RETRY_ERROR run the task again once, right away.
        if (RETRY_ERROR.contains(error) && !mRetrying) {
            // The retry happens inside the current innerRun on the same item. A repeat of one
            // of these codes during the retry marks the item failed.
            mRetrying = true;
            try {
                super.innerRun();
            } finally {
                mRetrying = false;
            }
        } else {
            mItem.setInt("state", TransItem.STATE_FAILED);
            mItem.setInt("error", error);
            commitChange();
        }
    }

    //*******************************************
    // upload & download
    //*******************************************

    private void upload() throws Exception {

        OAuthApi api = getApi();
        File target = new File(mFrom);
        if (target.isDirectory()) {
            mItem.setInt("file_type", 1);
            mkdirs(api, mTo);

            // list() gives names only; a null or empty result adds no children.
            String[] childs = target.list();
            if (childs != null && childs.length > 0) {
                TransProvider.callAddChilds(mResolver, mId, childs);
            }
        } else if (target.isFile()) {
            mItem.setInt("file_type", 0);
            mItem.setLong("total_size", target.length());
            // The hash of the whole local file is computed here, on this thread.
            mItem.setString("sha1", Encode.SHA1Encode(target));
        } else {
            throw new KscException(403002,
                    "target is not a file or a folder!");
        }
    }

    private void download() throws Exception {

        OAuthApi api = getApi();
        SybedorFile sc = metadata(api, mFrom);
        if (sc.isDirectory()) {
            mItem.setInt("file_type", 1);
            // A failed local mkdirs is reported as 403000.
            if (!FileUtils.mkdirs(mTo)) {
                throw new KscException(403000);
            }

            String[] childs = getChilds(sc);
            if (childs != null && childs.length > 0) {
                TransProvider.callAddChilds(mResolver, mId, childs);
            }
        } else if (sc.isFile()) {
            mItem.setInt("file_type", 0);
            mItem.setLong("total_size", sc.size);
            mItem.setString("sha1", sc.sha1);
        } else {
            throw new KscException(240401,
                    "target is not a file or a folder!");
        }
    }

    /**
     * Collects the child names from the metadata; with no children list, it returns an empty
     * array.
     */
    private static String[] getChilds(SybedorFile f) {
        ArrayList<String> r = new ArrayList<String>();
        for (int i = 0; f.getChildren() != null && i < f.getChildren().size(); i++) {
            r.add(f.getChildren().get(i).name);
        }
        return r.toArray(new String[r.size()]);
    }

    //*************************************************
    // misc
    //*************************************************

    private static int getError(Throwable e) {
        int error = 403999;
        if (e instanceof IOException) {
        	error = 403000;
        } else if (e instanceof IKscError) {
            IKscError err = (IKscError) e;
            error = err.getErrorCode();
        }

        return error;
    }
}
