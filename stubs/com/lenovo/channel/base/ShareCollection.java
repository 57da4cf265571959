// Stand-in for the transfer SDK's collection: the items of a container sent together.
package com.lenovo.channel.base;

import com.lenovo.content.base.ContentContainer;

public class ShareCollection {
    private final ContentContainer container;

    private ShareCollection(ContentContainer container) {
        this.container = container;
    }

    public static ShareCollection create(ContentContainer container) {
        return new ShareCollection(container);
    }

    public ContentContainer getContainer() {
        return container;
    }
}
