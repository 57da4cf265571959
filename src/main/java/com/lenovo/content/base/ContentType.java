/*
 * Names each kind of content by a lowercase string that toString returns. fromString lowercases
 * its input first, so "MUSIC" gives MUSIC, an unknown name gives null and a null input throws
 * NullPointerException.
 */
package com.lenovo.content.base;

import java.util.HashMap;
import java.util.Map;

public enum ContentType {
    MUSIC("music"),
	VIDEO("video"),
	PHOTO("photo"),
	APP("app"),
    CONTACT("contact"),
    FILE("file"),    
    CALLLOG("calllog"),
	SMS("sms"),
	MMS("mms");

	private static final Map<String, ContentType> valueMap = new HashMap<String, ContentType>();

	static {
        for (ContentType item : values()) {
            valueMap.put(item.value, item);
        }
	}

	private String value;

    private ContentType(String value) {
        this.value = value;
    }

    public static ContentType fromString(String value) {
        return valueMap.get(value.toLowerCase());
    }

    public String toString() {
		return this.value;
	}
}
