// Stand-in for the transfer SDK's reflection helper: reads and writes a declared field.
package com.lenovo.anyshare.sdk.internal;

import java.lang.reflect.Field;

public final class ReflectUtils {
    private ReflectUtils() {
    }

    public static Object getFieldValue(Object object, String name) throws Exception {
        return field(object, name).get(object);
    }

    public static void setFieldValue(Object object, String name, Object value) throws Exception {
        field(object, name).set(object, value);
    }

    private static Field field(Object object, String name) throws NoSuchFieldException {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
