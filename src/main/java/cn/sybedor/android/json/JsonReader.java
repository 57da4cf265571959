package cn.sybedor.android.json;

import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;

/**
 * Holds the source of a JSON document; the document is read with
 * {@link cn.sybedor.android.utils.JsonUtils#parser(Reader)} on the same source.
 */
public class JsonReader implements Closeable {
    private final Reader mIn;

    public JsonReader(Reader in) {
        mIn = in;
    }

    @Override
    public void close() throws IOException {
        mIn.close();
    }
}
