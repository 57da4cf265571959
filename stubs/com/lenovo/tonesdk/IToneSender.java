// Stand-in for the tone SDK: plays a message as sound.
package com.lenovo.tonesdk;

public interface IToneSender {
    void configure(int playTimes, int silence);

    void start(String data);

    void stop();

    boolean isRunning();
}
