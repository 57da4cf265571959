// Stand-in for the transfer SDK's map type.
package com.lenovo.anyshare.sdk.internal;

import java.util.HashMap;

public class KeyValueMap<K, V> extends HashMap<K, V> {
}
