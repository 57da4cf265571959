// Stand-in for the transfer SDK's send listener; the SDK calls it on the main thread.
package com.lenovo.channel.base;

import com.lenovo.channel.exception.TransmitException;

import java.util.Collection;

public interface IShareSendListener {
    void onSent(Collection<ShareRecord> records);

    void onStarted(ShareRecord record, long totalLength);

    void onProgress(ShareRecord record, long totalLength, long completedLength);

    void onResult(ShareRecord record, boolean succeeded, TransmitException error);
}
