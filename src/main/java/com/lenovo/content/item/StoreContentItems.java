/*
 * Defines StoreAppItem, an AppItem that also carries a rating and a download count, both read from
 * ContentProperties.
 */
package com.lenovo.content.item;

import com.lenovo.content.base.ContentProperties;

import org.json.JSONException;
import org.json.JSONObject;

public final class StoreContentItems {
    public static class StoreAppItem extends AppItem {
        protected float rating;
        protected int downloads;

        public StoreAppItem(JSONObject jsonObject) throws JSONException {
            super(jsonObject);
        }

        public StoreAppItem(ContentProperties props) {
            super(props);
        }

        /**
         * Runs the parent's a first, then fills rating and downloads; a missing key leaves that
         * field at 0.
         */
        @Override
        protected void a(ContentProperties props) {
            super.a(props);
            rating = props.getFloat("rating", 0);
            downloads = props.getInt("downloads", 0);
        }

        public float getRating() {
            return rating;
        }

        public int getDownloads() {
            return downloads;
        }
    }

}
