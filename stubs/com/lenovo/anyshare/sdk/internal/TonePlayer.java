// Stand-in for the tone codec's player. Playing tones needs a speaker, a device this machine lacks:
// it counts as playing between play and stop and makes no sound.
package com.lenovo.anyshare.sdk.internal;

import android.content.Context;

public class TonePlayer {
    private final TonePlayerListener listener;
    private boolean playing;

    public TonePlayer(Context context, TonePlayerListener listener) {
        this.listener = listener;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void play(String data, int times, int silenceMs) {
        playing = true;
        LogUtils.debug("SDK.TonePlayer", "playing " + data + " (no speaker here)");
    }

    public void stop() {
        playing = false;
    }
}
