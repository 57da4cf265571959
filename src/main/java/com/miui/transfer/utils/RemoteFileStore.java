package com.miui.transfer.utils;

import android.content.Context;
import android.os.Environment;

import com.lenovo.channel.base.IRemoteFileStore;
import com.lenovo.content.base.ContentItem;
import com.lenovo.content.base.ContentType;

import java.io.File;

/**
 * Where received items go: MIUI/Transfer/<type> on the external storage, with files still arriving
 * (and files made to be sent) in MIUI/Transfer/.tmp.
 */
public class RemoteFileStore implements IRemoteFileStore {

    public RemoteFileStore(Context context) {
    }

    public static String getRemoteItemDir(ContentType type) {
        return new File(Environment.getExternalStorageDirectory(), "MIUI/Transfer/" + type).getAbsolutePath();
    }

    @Override
    public File createTempFileName(String name) {
        File dir = new File(Environment.getExternalStorageDirectory(), "MIUI/Transfer/.tmp");
        dir.mkdirs();
        return new File(dir, name);
    }

    @Override
    public File getItemFile(ContentItem item) {
        File dir = new File(getRemoteItemDir(item.getContentType()));
        dir.mkdirs();
        return new File(dir, new File(item.getName()).getName());
    }
}
