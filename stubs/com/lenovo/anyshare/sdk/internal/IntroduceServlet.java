// Stand-in for the transfer SDK's invite page: serves the shared file, under the name to save it
// as, to a device that does not have the app.
package com.lenovo.anyshare.sdk.internal;

import android.content.Context;

import com.lenovo.httpserver.HttpServlet;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IntroduceServlet extends HttpServlet {
    private final File file;
    private final String saveAsName;

    public IntroduceServlet(Context context, File file, String saveAsName) {
        this.file = file;
        this.saveAsName = saveAsName;
    }

    @Override
    public boolean doGet(String path, OutputStream out) throws IOException {
        out.write(("HTTP/1.0 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: " + file.length()
                + "\r\nContent-Disposition: attachment; filename=\"" + saveAsName + "\"\r\n\r\n").getBytes("UTF-8"));
        InputStream in = new FileInputStream(file);
        try {
            in.transferTo(out);
        } finally {
            in.close();
        }
        return true;
    }
}
