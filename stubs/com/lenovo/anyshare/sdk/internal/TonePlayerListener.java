// Stand-in for the tone codec: told when a tone has been played.
package com.lenovo.anyshare.sdk.internal;

public interface TonePlayerListener {
    void onPlayerCompletion();
}
