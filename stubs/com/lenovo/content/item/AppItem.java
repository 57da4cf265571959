// Stand-in for the transfer SDK's app item: an installed app's package file.
package com.lenovo.content.item;

import com.lenovo.content.base.ContentItem;
import com.lenovo.content.base.ContentProperties;
import com.lenovo.content.base.ContentType;

import org.json.JSONException;
import org.json.JSONObject;

public class AppItem extends ContentItem {
    public AppItem(JSONObject jo) throws JSONException {
        super(ContentType.APP, jo);
    }

    public AppItem(ContentProperties props) {
        super(ContentType.APP, props);
    }

    public AppItem(AppItem item) {
        super(item);
    }
}
