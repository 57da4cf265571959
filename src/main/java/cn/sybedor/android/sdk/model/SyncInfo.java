package cn.sybedor.android.sdk.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;

/**
 * A sync answer: its "cursor"; for a push answer also the device that made the change
 * ("device") and the new cursor of each kind that changed (keys "file", "share").
 */
public class SyncInfo extends AbsKscData implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum CursorType {
        file, share
    }

    public static final IKscData.Parser<SyncInfo> PARSER = new IKscData.Parser<SyncInfo>() {
        @Override
        public SyncInfo parserMap(Map<String, Object> map, String... require) {
            return new SyncInfo(map);
        }
    };

    public String cursor;
    private final String mDeviceId;
    private final EnumMap<CursorType, String> mCursors = new EnumMap<CursorType, String>(
            CursorType.class);

    SyncInfo(Map<String, Object> map) {
        cursor = asString(map, "cursor");
        mDeviceId = asString(map, "device");
        for (CursorType type : CursorType.values()) {
            String value = asString(map, type.name());
            if (value != null) {
                mCursors.put(type, value);
            }
        }
    }

    public CursorType[] getUpdatedCursor() {
        return new ArrayList<CursorType>(mCursors.keySet()).toArray(new CursorType[0]);
    }

    public String getCursor(CursorType type) {
        return mCursors.get(type);
    }

    public String getDeviceId() {
        return mDeviceId;
    }
}
