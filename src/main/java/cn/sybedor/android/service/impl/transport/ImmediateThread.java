/*
 * Downloads one item at once, outside the queues: it fetches the remote metadata itself, marks the
 * item prepared, then runs the normal ExecuteThread download.
 */
package cn.sybedor.android.service.impl.transport;

import cn.sybedor.android.provider.TransItem;
import cn.sybedor.android.sdk.exception.KscException;
import cn.sybedor.android.sdk.internal.OAuthApi;
import cn.sybedor.android.sdk.model.SybedorFile;
import cn.sybedor.android.service.KscService;

public class ImmediateThread extends ExecuteThread {

    public ImmediateThread(KscService service, TransItem item) {
        super(service, item);
        // Uploads are rejected up front, because prepare reads only remote metadata.
        if (item.isUpload()) {
            throw new IllegalArgumentException(
                    "Immediate Thread can only run download task!");
        }
    }

    @Override
    protected void onProcess() throws Exception {
        prepare();
        super.onProcess();
    }

    @Override
    protected void onCancel() {
        // After a cancel, asks the execute queue to run its query again.
        mTransportService.getExecuteQueue().requery();
    }

    /**
     * Just overwrite the prepare model
     * @throws Exception
     */
    private void prepare() throws Exception {

        OAuthApi api = getApi();
        // Folders and unknown kinds are refused; a file's size and SHA-1 are set before the
        // download, so isNoSpace and the local-copy lookup can use them.
        SybedorFile sc = metadata(api, mFrom);
        if (sc.isFile()) {
            mItem.setInt("file_type", 0);
            mItem.setLong("total_size", sc.size);
            mItem.setString("sha1", sc.sha1);
            mItem.setInt("_prepared", 1);
        } else if (sc.isDirectory()) {
            throw new IllegalArgumentException(
                    "Immediate Thread can not download folder");
        } else {
            throw new KscException(240401,
                    "target is not a file or a folder!");
        }
    }
}
