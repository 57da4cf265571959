// Stand-in for the tone SDK: a message heard by sound.
package com.lenovo.tonesdk;

public interface ToneReceiverListener {
    void onResult(String message);
}
