/*
 * Builds the device list from a map: each map under "sources" goes through DeviceData.parser,
 * keeping list order, and a missing key gives an empty list.
 */
package cn.sybedor.android.sdk.model.sync;

import cn.sybedor.android.sdk.model.AbsKscData;
import cn.sybedor.android.sdk.model.IKscData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

/**
 * The devices of the account, listed under "sources".
 */
public class DeviceList extends AbsKscData {

    public static final IKscData.Parser<DeviceList> PARSER = new IKscData.Parser<DeviceList>() {
        @Override
        public DeviceList parserMap(Map<String, Object> map, String... require) {
            return new DeviceList(map);
        }
    };

    private final ArrayList<DeviceData> mList = new ArrayList<DeviceData>();

    @SuppressWarnings("unchecked")
    DeviceList(Map<String, Object> map) {
        // The map itself must not be null, and a "sources" value that is not a collection of maps
        // fails with ClassCastException.
        Collection<Map<String, Object>> sources = (Collection<Map<String, Object>>) map.get("sources");
        if (sources != null) {
            for (Map<String, Object> source : sources) {
                mList.add(DeviceData.parser(source));
            }
        }
    }

    public ArrayList<DeviceData> getList() {
        // Returns the live list, not a copy.
        return mList;
    }
}
