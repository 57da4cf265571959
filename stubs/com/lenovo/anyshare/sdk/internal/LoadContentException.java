// Stand-in for the transfer SDK: content that cannot be loaded.
package com.lenovo.anyshare.sdk.internal;

public class LoadContentException extends Exception {
}
