/*
 * Copies each item under "tokens" into a list of strings with String.valueOf, so the number 12
 * becomes "12"; a missing key gives an empty list.
 */
package cn.sybedor.android.sdk.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

/**
 * The open-API tokens of the user, listed under "tokens".
 */
public class TokenArray extends AbsKscData {

    public static final IKscData.Parser<TokenArray> PARSER = new IKscData.Parser<TokenArray>() {
        @Override
        public TokenArray parserMap(Map<String, Object> map, String... require) {
            return new TokenArray(map);
        }
    };

    private final ArrayList<String> mList = new ArrayList<String>();

    TokenArray(Map<String, Object> map) {
        Collection<?> tokens = (Collection<?>) map.get("tokens");
        if (tokens != null) {
            for (Object token : tokens) {
                // String.valueOf turns a null item into the text "null" rather than skipping it.
                mList.add(String.valueOf(token));
            }
        }
    }

    public ArrayList<String> getList() {
        return mList;
    }
}
