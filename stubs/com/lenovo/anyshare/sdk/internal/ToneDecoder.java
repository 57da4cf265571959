// Stand-in for the tone codec's decoder. Decoding tones needs a microphone, a device this machine
// lacks: it runs between start and stop and never hears a message.
package com.lenovo.anyshare.sdk.internal;

public class ToneDecoder {
    private final ToneDecoderListener listener;
    private boolean running;

    public ToneDecoder(ToneDecoderListener listener) {
        this.listener = listener;
    }

    public void start() {
        running = true;
        LogUtils.debug("SDK.ToneDecoder", "listening (no microphone here)");
    }

    public void stop() {
        running = false;
    }
}
