/*
 * Turns a decoded server error map into an ErrorMsg holding a numeric code, a message and a text,
 * all final. The constructor is private, so PARSER is the only way to build one.
 */
package cn.sybedor.android.sdk.model;

import java.util.Map;

/**
 * 错误信息
 * {"error": "blablabla","error_code": "code","error_text": "blablabla"}
 *
 */
public class ErrorMsg extends AbsKscData {
    public static final String KEY_ERROR = "error";
    public static final String KEY_ERROR_CODE = "error_code";
    public static final String KEY_ERROR_TEXT = "error_text";


    public static final IKscData.Parser<ErrorMsg> PARSER = new IKscData.Parser<ErrorMsg>() {

        @Override
        public ErrorMsg parserMap(Map<String, Object> map, String... require) {
            // A null map yields null rather than an ErrorMsg, so callers must check the result
            // before reading its fields.
            if(map == null){
                return null;
            }
            // The code value is read through asNumber and then narrowed to int with intValue.
            int code = AbsKscData.asNumber(map.get(KEY_ERROR_CODE), null).intValue();
            String msg = AbsKscData.asStringOrThrow(map, KEY_ERROR);
            String text = AbsKscData.asStringOrThrow(map, KEY_ERROR_TEXT);
            return new ErrorMsg(code, msg, text);
        }
    };
    
    
    public final String errMsg;
    public final int errCode;
    public final String errText;
    
    private ErrorMsg(int errCode, String errMsg, String errText) {
        this.errCode = errCode;
        this.errMsg = errMsg;
        this.errText = errText;
    }

}
