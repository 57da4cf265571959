/*
 * Pairs a ContentType with a FileType and converts lists of such pairs to and from JSON shaped as
 * {"items":[{"type":"music","filetype":"raw"}, ...]}. Writing goes from toJSONString through the
 * static toJSON, which calls each instance's toJSON. Reading goes from fromJSONString through
 * fromJSON into the JSONObject constructor. Failures are logged, not thrown: a bad single pair is
 * dropped from the list, while a failure at list level gives null or, for an unparsable string, an
 * empty list.
 */
package com.lenovo.content.base;

import com.lenovo.anyshare.sdk.internal.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentPermit {
    private ContentType contentType;
    private FileType fileType;

    public ContentPermit(ContentType type, FileType filetype) {
        contentType = type;
        fileType = filetype;
    }

    /**
     * Both keys are required or JSONException is thrown, but a value that names no enum constant
     * is not an error here; it just leaves the field null, e.g. "type":"book" gives a null
     * ContentType.
     */
    public ContentPermit(JSONObject jo) throws JSONException {
        contentType = ContentType.fromString(jo.getString("type"));
        fileType = FileType.fromString(jo.getString("filetype"));
    }

    public ContentType getContentType() {
        return contentType;
    }

    public FileType getFileType() {
        return fileType;
    }

    public boolean isSame(ContentType type, FileType filetype) {
        return (contentType == type && fileType == filetype);
    }

    public JSONObject toJSON() {
        JSONObject jo = new JSONObject();
        try {
            // A null field, from the first constructor or from an unknown string, makes the pair
            // unwritable, so null is returned and the list writer skips it.
            if (contentType == null || fileType == null)
                throw new JSONException("unknown type or filetype");
            jo.put("type", contentType.toString());
            jo.put("filetype", fileType.toString());
        } catch (JSONException e) {
            LogUtils.e("ContentPermit", "toJSON:" + e.toString());
            jo = null;
        }
        return jo;
    }

    public static String toJSONString(List<ContentPermit> permits) {
        JSONObject jo = toJSON(permits);
        // Gives "" rather than null when the list could not be written.
        return jo == null ? "" : jo.toString();
    }

    public static JSONObject toJSON(List<ContentPermit> permits) {
        JSONObject jo = new JSONObject();
        try {
            JSONArray ja = new JSONArray();
            for (int i = 0; i < permits.size(); ++i) {
            	ContentPermit item = permits.get(i);
            	JSONObject joItem = item.toJSON();
                if (joItem != null) ja.put(joItem);
            }
            jo.put("items", ja);
        } catch (JSONException e) {
            LogUtils.e("ContentPermit", "toJSON:" + e.toString());
            jo = null;
        }
        return jo;
    }

    /**
     * Only a parse error in str gives an empty list; if str parses but has no "items" array, the
     * null from fromJSON is passed through.
     */
    public static List<ContentPermit> fromJSONString(String str) {
        List<ContentPermit> permits;
        try {
        	JSONObject jo = new JSONObject(str);
            permits = fromJSON(jo);
        } catch (JSONException e) {
            LogUtils.e("ContentPermit", "fromJSON:" + e.toString());
            permits = new ArrayList<ContentPermit>();
        }
        return permits;
    }

    public static List<ContentPermit> fromJSON(JSONObject jo) {
        List<ContentPermit> permits = null;
        try {
            permits = new ArrayList<ContentPermit>();
            JSONArray ja = jo.getJSONArray("items");
            for (int i = 0; i < ja.length(); ++i) {
            	// Entries that are not objects are skipped, and a per-entry JSONException drops
            	// just that entry, so one bad pair does not lose the rest.
            	JSONObject joItem = ja.optJSONObject(i);
                if (joItem != null) {
                	try {
                		ContentPermit item = new ContentPermit(joItem);
                        permits.add(item);
                    } catch (JSONException je) {
                        LogUtils.d("ContentPermit", "fromJSON:" + je.toString());
                    }
                }
            }
        } catch (JSONException e) {
            LogUtils.e("ContentPermit", "fromJSON:" + e.toString());
            permits = null;
        }
        return permits;
    }
}
