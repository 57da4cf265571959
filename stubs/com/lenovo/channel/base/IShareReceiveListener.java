// Stand-in for the transfer SDK's receive listener; the SDK calls it on the main thread.
package com.lenovo.channel.base;

import com.lenovo.channel.exception.TransmitException;

import java.util.Collection;

public interface IShareReceiveListener {
    void onReceived(Collection<ShareRecord> records);

    void onProgress(ShareRecord record, long totalLength, long completedLength);

    void onResult(ShareRecord record, boolean succeeded, TransmitException error, boolean isThumbnail);
}
