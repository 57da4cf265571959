/*
 * Wraps android.util.JsonWriter, passing each call through and returning itself so calls can
 * chain. The caller must still open and close objects and arrays, and give names, in the order the
 * wrapped writer demands. value(Object) adds a way to write a value whose type is only known at
 * run time.
 */
package cn.sybedor.android.json;

import java.io.Closeable;
import java.io.IOException;
import java.io.Writer;

/**
 * Writes a JSON document, as android.util.JsonWriter does, and also takes values of any type.
 */
public class JsonWriter implements Closeable {
    private final android.util.JsonWriter mOut;

    public JsonWriter(Writer out) {
        mOut = new android.util.JsonWriter(out);
    }

    public JsonWriter beginObject() throws IOException {
        mOut.beginObject();
        return this;
    }

    public JsonWriter endObject() throws IOException {
        mOut.endObject();
        return this;
    }

    public JsonWriter beginArray() throws IOException {
        mOut.beginArray();
        return this;
    }

    public JsonWriter endArray() throws IOException {
        mOut.endArray();
        return this;
    }

    public JsonWriter name(String name) throws IOException {
        mOut.name(name);
        return this;
    }

    public JsonWriter value(String value) throws IOException {
        mOut.value(value);
        return this;
    }

    public JsonWriter value(long value) throws IOException {
        mOut.value(value);
        return this;
    }

    public JsonWriter value(Number value) throws IOException {
        mOut.value(value);
        return this;
    }

    /**
     * A number or boolean as such, null as null, anything else as its text.
     */
    public JsonWriter value(Object value) throws IOException {
        if (value instanceof Number) {
            mOut.value((Number) value);
        } else if (value instanceof Boolean) {
            mOut.value((Boolean) value);
        } else {
            // Strings and every other type go as their toString text, so a Character or an enum
            // becomes a JSON string. A null is written through the String overload.
            mOut.value(value == null ? null : value.toString());
        }
        return this;
    }

    @Override
    public void close() throws IOException {
        // Closes the wrapped writer, which also closes the Writer given to the constructor.
        mOut.close();
    }
}
