// Stand-in for the transfer SDK: a scanning client heard a host's name by sound.
package com.lenovo.network.base;

public interface IApClientToneListener {
    void onConnecting(String name);
}
