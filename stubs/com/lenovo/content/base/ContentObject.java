// Stand-in for the transfer SDK's content base: anything a ContentPath can point at.
package com.lenovo.content.base;

public abstract class ContentObject {
    private ContentPath contentPath;

    public ContentPath getContentPath() {
        return contentPath;
    }

    public void setContentPath(ContentPath contentPath) {
        this.contentPath = contentPath;
    }
}
