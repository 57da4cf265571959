// Stand-in for the transfer SDK's storage hook: the app tells where received bytes go.
package com.lenovo.channel.base;

import com.lenovo.content.base.ContentItem;

import java.io.File;

public interface IRemoteFileStore {
    /** A file to write an item into while it is still arriving. */
    File createTempFileName(String name);

    /** Where a completely received item is kept. */
    File getItemFile(ContentItem item);
}
