// Stand-in for the transfer SDK: a thumbnail that cannot be loaded.
package com.lenovo.anyshare.sdk.internal;

public class LoadThumbnailException extends Exception {
}
