// Stand-in for the transfer SDK's content container: a group of items (a folder, an album).
package com.lenovo.content.base;

import java.util.ArrayList;
import java.util.List;

public class ContentContainer extends ContentObject {
    private final List<ContentItem> items = new ArrayList<ContentItem>();

    public List<ContentItem> getAllItems() {
        return items;
    }
}
