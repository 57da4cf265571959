package cn.sybedor.android.sdk.model;

import cn.sybedor.android.sdk.exception.KscException;

import java.util.Map;
import java.util.zip.DataFormatException;

/**
 * Data parsed from a server answer. Each result class offers a static PARSER.
 */
public interface IKscData {

    interface Parser<T> {
        /**
         * Builds the result from the answer's map; require names keys that must be present.
         */
        T parserMap(Map<String, Object> map, String... require) throws DataFormatException,
                KscException;
    }
}
