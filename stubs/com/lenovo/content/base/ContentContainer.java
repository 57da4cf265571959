// Stand-in for the transfer SDK's content container: a named group of items (a folder, an album).
package com.lenovo.content.base;

import java.util.ArrayList;
import java.util.List;

public class ContentContainer extends ContentObject {
    private final ContentType contentType;
    private final String id;
    private final String name;
    private final List<ContentItem> items = new ArrayList<ContentItem>();

    public ContentContainer(ContentType contentType, String id, String name) {
        this.contentType = contentType;
        this.id = id;
        this.name = name;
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

    public List<ContentItem> getAllItems() {
        return items;
    }
}
