/*
 * Plays a string as sound through one reused TonePlayer. It takes audio focus when start is called
 * and gives it up on stop. configure clamps the repeat count to at least 1 and the silence gap to
 * at least 0, and these values apply from the next start. The defaults of 1000 hold until
 * configure is called.
 */
package com.lenovo.tonesdk;

import android.content.Context;
import android.media.AudioManager;

import com.lenovo.anyshare.sdk.internal.ActivityChecker;
import com.lenovo.anyshare.sdk.internal.TonePlayer;
import com.lenovo.anyshare.sdk.internal.TonePlayerListener;

public final class ToneSender implements IToneSender {
    private TonePlayer player = null;
    /**
     * The listener ignores every focus change; keeping it in a field lets the same object be
     * passed to both requestAudioFocus and abandonAudioFocus.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
        }
    };
    private Context context = null;
    private int playTimes = 1000;
    private int silenceDuration = 1000;

    public ToneSender(Context context) {
        this.context = context;
    }

    @Override
    public void configure(int playtimes, int slience) {
        this.playTimes = playtimes <= 0 ? 1 : playtimes;
        this.silenceDuration = slience <= 0 ? 0 : slience;
    }

    @Override
    public void start(String data) {
        ActivityChecker.checkNotNull(data);
        // "audio" is the value of Context.AUDIO_SERVICE, and focus is requested for music playback
        // with full gain.
        AudioManager am = (AudioManager) this.context.getSystemService("audio");
        am.requestAudioFocus(this.audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (this.player == null) {
            this.player = new TonePlayer(this.context, new TonePlayerListener() {
                @Override
                public void onPlayerCompletion() {
                }
            });
        }
        // Any playback in progress is stopped first, so the new data replaces it instead of
        // overlapping.
        if (this.player.isPlaying()) {
            this.player.stop();
        }
        this.player.play(data, this.playTimes, this.silenceDuration);
    }

    @Override
    public void stop() {
        if (this.player != null) {
            this.player.stop();
            // Clearing the player makes isRunning false and makes the next start build a fresh
            // TonePlayer.
            this.player = null;
        }
        ((AudioManager) this.context.getSystemService("audio")).abandonAudioFocus(this.audioFocusListener);
    }

    @Override
    public boolean isRunning() {
        return this.player != null;
    }
}
