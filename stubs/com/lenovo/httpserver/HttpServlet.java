// Stand-in for the transfer SDK's servlet: answers a GET of the embedded HTTP server.
package com.lenovo.httpserver;

import java.io.IOException;
import java.io.OutputStream;

public abstract class HttpServlet {
    /** Writes a whole HTTP response for the path and returns true, or returns false to pass. */
    public abstract boolean doGet(String path, OutputStream out) throws IOException;
}
