/*
 * Wraps a native frequency filter library behind one shared instance, and the native calls are
 * meant to be made in a set order. getInstance creates that instance and tries to load the library
 * once. prepare then stores the sample rate, frame length and hop, and only on its first call
 * initialises the native side. RecognizeFrequency scales 16-bit PCM to floats, counts how many
 * frames fit, and lets the native code fill one flat buffer that is then split into per-frame
 * arrays. When the library failed to load, every native call is skipped, so frames come back
 * filled with zeros and free does nothing.
 */
package com.lenovo.tonecodec.decoder.filter;

import com.lenovo.anyshare.sdk.internal.Logger;

public final class FreqFilterNative {
    private static FreqFilterNative instance;

    private boolean loaded = false;

    private boolean prepared = false;
    private int sampleRate = 0;
    private int frameLength = 0;
    private int overlap = 0;

    /**
     * Returns true only when System.loadLibrary succeeds; a link error or other exception is
     * logged and turned into false instead of being thrown.
     */
    private boolean loadNativeLibrary() {
        boolean result = false;
        try {
            System.loadLibrary("FreqFilter");
            Logger.d("FreqFilter", "FreqFilter: load native library success!");
            result = true;
        } catch (UnsatisfiedLinkError e) {
            Logger.e("FreqFilter", "Couldn't load native library: " + e.getMessage());
        } catch (Exception e) {
            Logger.e("FreqFilter", "Couldn't load native library: " + e.getMessage());
        }
        return result;
    }

    /**
     * The library load runs only inside the null check, so it is attempted once per process, and
     * its outcome is stored in loaded.
     */
    public static synchronized FreqFilterNative getInstance() {
        FreqFilterNative snr;
        synchronized (FreqFilterNative.class) {
            if (instance == null) {
                instance = new FreqFilterNative();
                instance.loaded = instance.loadNativeLibrary();
            }
            snr = instance;
        }
        return snr;
    }

    public void prepare(int samplerate, int framelength, int overlap, int minfrequency, int maxfrequency) {
        // Only the first call takes effect; later calls with different values are ignored, and the
        // stored values stay as first given.
        if (!this.prepared) {
            this.sampleRate = samplerate;
            this.frameLength = framelength;
            this.overlap = overlap;
            if (this.loaded) {
                native_FreqFilterInit(samplerate, framelength, overlap, minfrequency, maxfrequency);
            }
            this.prepared = true;
        }
    }

    public boolean isLoaded() {
        return this.loaded;
    }

    /**
     * Integer arithmetic that needs prepare first, since a frameLength of 0 makes the division
     * throw ArithmeticException; for example a rate of 44100, a frameLength of 1024 and index 100
     * give 4410000 / 1024 = 4306.
     */
    public int IndexToFrequency(int index) {
        return (this.sampleRate * index) / this.frameLength;
    }

    public float[][] RecognizeFrequency(short[] monopcmdata) {
        float[] samples = new float[monopcmdata.length];
        for (int i = 0; i < samples.length; i++) {
            // Dividing by 32768 maps the short range -32768..32767 onto -1.0 up to just under 1.0.
            samples[i] = monopcmdata[i] / 32768.0f;
        }
        return recognizeFrames(samples);
    }

    private int computeFrameCount(float[] src) {
        // overlap is used as the step between frame starts and must not be 0; for example 4096
        // samples, a frameLength of 1024 and an overlap of 512 give (3072 / 512) + 1 = 7 frames.
        return src.length < this.frameLength ? 0 : ((src.length - this.frameLength) / this.overlap) + 1;
    }

    private float[][] recognizeFrames(float[] src) {
        float[][] result;
        int framecount = computeFrameCount(src);
        // Input shorter than one frame yields no frames
        if (framecount <= 0) {
            result = (float[][]) null;
        } else {
            result = new float[framecount][];
            for (int i = 0; i < framecount; i++) {
                result[i] = new float[this.frameLength];
            }
            // All frames are laid end to end in one buffer sized frameLength × framecount, so
            // frame i starts at offset frameLength × i.
            float[] dst = new float[(this.frameLength * framecount)];
            if (this.loaded) {
                native_FreqFilterRecognizeFrequency(src, src.length, dst, dst.length);
            }
            for (int i = 0; i < framecount; i++) {
                // Splits the flat buffer into separate frame arrays so callers can index
                // result[frame][bin].
                System.arraycopy(dst, this.frameLength * i, result[i], 0, this.frameLength);
            }
        }
        return result;
    }

    public void free() {
        if (this.loaded) {
            native_FreqFilterFree();
        }
    }

    private static native int native_FreqFilterFree();

    private static native int native_FreqFilterInit(int sampleRate, int frameLength, int overlap, int minFrequency, int maxFrequency);

    private static native int native_FreqFilterRecognizeFrequency(float[] src, int srcLength, float[] dst, int dstLength);
}
