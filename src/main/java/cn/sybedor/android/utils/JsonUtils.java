package cn.sybedor.android.utils;

import android.util.JsonReader;
import android.util.JsonToken;

import cn.sybedor.android.sdk.model.AbsKscData;

import java.io.IOException;
import java.io.Reader;

public class JsonUtils {

    /**
     * Reads one JSON value: an object as an ObtainabelHashMap, an array as an ObtainabelList, a
     * number as an Integer, Long or Double, and text, true, false and null as themselves.
     */
    public static Object parser(Reader in) throws IOException {
        return read(new JsonReader(in));
    }

    private static Object read(JsonReader reader) throws IOException {
        JsonToken token = reader.peek();
        switch (token) {
        case BEGIN_OBJECT:
            ObtainabelHashMap<String, Object> map = new ObtainabelHashMap<String, Object>();
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                map.put(name, read(reader));
            }
            reader.endObject();
            return map;
        case BEGIN_ARRAY:
            ObtainabelList<Object> list = new ObtainabelList<Object>();
            reader.beginArray();
            while (reader.hasNext()) {
                list.add(read(reader));
            }
            reader.endArray();
            return list;
        case NUMBER:
            return AbsKscData.asNumber(reader.nextString(), null);
        case BOOLEAN:
            return reader.nextBoolean();
        case NULL:
            reader.nextNull();
            return null;
        default:
            return reader.nextString();
        }
    }
}
