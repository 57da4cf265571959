/*
 * Names the kind of file within a content object by a lowercase string. Lookups go through a map
 * filled once from values() and lowercase the input, so "Raw" gives RAW and unknown strings give
 * null.
 */
package com.lenovo.content.base;

import java.util.HashMap;
import java.util.Map;

public enum FileType {
	RAW("raw"),
	THUMBNAIL("thumbnail"),
	DATA("data"),
	STORAGE("storage"),
	PACKAGE("package");
	
	private static final Map<String, FileType> valueMap = new HashMap<String, FileType>();

	static {
        for (FileType item : values()) {
            valueMap.put(item.value, item);
        }
	}

	private String value;

    private FileType(String value) {
        this.value = value;
    }

    public static FileType fromString(String value) {
        return valueMap.get(value.toLowerCase());
    }

    public String toString() {
		return this.value;
	}
}
