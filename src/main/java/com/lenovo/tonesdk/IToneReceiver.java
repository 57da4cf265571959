/*
 * Contract for a tone listener that is started with a result callback, stopped, and queried.
 */
package com.lenovo.tonesdk;

public interface IToneReceiver {
    boolean isRunning();

    void start(ToneReceiverListener toneReceiverListener);

    void stop();
}
