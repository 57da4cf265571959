// Stand-in for the transfer SDK's content base: anything a ContentPath can point at (nothing here
// reads the path back).
package com.lenovo.content.base;

public abstract class ContentObject {

    public void setContentPath(ContentPath contentPath) {
    }
}
