// Stand-in for the tone codec: what a decoder heard (an error mask and the message).
package com.lenovo.anyshare.sdk.internal;

public interface ToneDecoderListener {
    void onResult(int errorCode, String message);
}
