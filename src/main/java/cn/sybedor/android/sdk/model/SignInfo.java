/*
 * Parses the check-in answer by copying the whole map into a SignInfo once fill has checked that
 * every required key has a non-null value; otherwise DataFormatException is thrown.
 */
package cn.sybedor.android.sdk.model;

import java.util.Map;
import java.util.zip.DataFormatException;

/**
 * The answer of the daily check-in, read by key.
 */
public class SignInfo extends CommonData {
    private static final long serialVersionUID = 1L;

    public static final IKscData.Parser<SignInfo> PARSER = new IKscData.Parser<SignInfo>() {
        @Override
        public SignInfo parserMap(Map<String, Object> map, String... require)
                throws DataFormatException {
            return fill(new SignInfo(), map, require);
        }
    };
}
