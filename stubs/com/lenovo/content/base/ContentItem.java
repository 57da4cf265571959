// Stand-in for the transfer SDK's content item: one file-backed thing to share, with its JSON form.
package com.lenovo.content.base;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentItem extends ContentObject {
    private final ContentType contentType;
    private String id;
    private String name;
    private long size;
    private String filePath;
    private String thumbnailPath;

    public ContentItem(ContentType contentType, ContentProperties props) {
        this.contentType = contentType;
        id = props.getString(ContentProperties.ItemProps.KEY_ID);
        name = props.getString(ContentProperties.ItemProps.KEY_NAME);
        size = props.getLong(ContentProperties.ItemProps.KEY_FILE_SIZE, 0);
        filePath = props.getString(ContentProperties.ItemProps.KEY_FILE_PATH);
        thumbnailPath = props.getString(ContentProperties.ItemProps.KEY_THUMBNAIL_PATH);
    }

    public ContentItem(ContentType contentType, JSONObject jo) throws JSONException {
        this.contentType = contentType;
        readJSON(jo);
    }

    protected ContentItem(ContentItem item) {
        contentType = item.contentType;
        id = item.id;
        name = item.name;
        size = item.size;
        filePath = item.filePath;
        thumbnailPath = item.thumbnailPath;
    }

    /** Only what the peer needs travels: paths stay on the device that has them. */
    protected void readJSON(JSONObject jo) throws JSONException {
        id = jo.getString("id");
        name = jo.getString("name");
        size = jo.getLong("size");
    }

    protected void writeJSON(JSONObject jo) throws JSONException {
        jo.put("type", contentType.toString()).put("id", id).put("name", name).put("size", size);
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject jo = new JSONObject();
        writeJSON(jo);
        return jo;
    }

    public ContentType getContentType() {
        return contentType;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }
}
