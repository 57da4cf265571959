/*
 * Adapts ToneDecoder to IToneReceiver. start creates the decoder the first time and starts it,
 * stop stops it and drops it, and isRunning reports whether a decoder is held.
 */
package com.lenovo.tonesdk;

import com.lenovo.anyshare.sdk.internal.ActivityChecker;
import com.lenovo.anyshare.sdk.internal.ToneDecoder;
import com.lenovo.anyshare.sdk.internal.ToneDecoderListener;

public final class ToneReceiver implements IToneReceiver {
    private ToneDecoder decoder = null;

    @Override
    public void start(final ToneReceiverListener listener) {
        ActivityChecker.checkNotNull(listener);
        // The decoder is reused while it exists, so calling start again keeps the listener given
        // on the first call.
        if (this.decoder == null) {
            this.decoder = new ToneDecoder(new ToneDecoderListener() {
                @Override
                public void onResult(int errorCode, String message) {
                    // The result is forwarded only if the code shares a bit with 14 (binary 1110)
                    // and a message exists; for example code 2 or 8 passes, while code 1 or 16 is
                    // dropped.
                    if ((errorCode & 14) != 0 && message != null) {
                        listener.onResult(message);
                    }
                }
            });
        }
        this.decoder.start();
    }

    @Override
    public void stop() {
        if (this.decoder != null) {
            this.decoder.stop();
            this.decoder = null;
        }
    }

    @Override
    public boolean isRunning() {
        // This reflects only whether a decoder object is held, not whether the decoder itself is
        // still active.
        return this.decoder != null;
    }
}
