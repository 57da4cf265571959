// Stand-in for the transfer SDK's embedded HTTP server: GET requests on 127.0.0.1, answered by
// the first servlet that takes the path.
package com.lenovo.httpserver;

import android.content.Context;

import com.lenovo.anyshare.sdk.internal.LogUtils;
import com.lenovo.anyshare.sdk.internal.TaskRunner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class HttpServer {
    private final List<HttpServlet> servlets = new CopyOnWriteArrayList<HttpServlet>();
    private volatile ServerSocket serverSocket;

    public HttpServer(Context context) {
    }

    public void addServlet(HttpServlet servlet) {
        servlets.add(servlet);
    }

    public synchronized void start(int port) {
        if (serverSocket != null) {
            return;
        }
        try {
            final ServerSocket server = new ServerSocket();
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
            serverSocket = server;
            TaskRunner.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        while (true) {
                            serve(server.accept());
                        }
                    } catch (IOException e) {
                        LogUtils.debug("SDK.HttpServer", "stopped: " + e);
                    }
                }
            });
        } catch (IOException e) {
            LogUtils.logException("SDK.HttpServer", e);
        }
    }

    public synchronized void stop() {
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                LogUtils.logException("SDK.HttpServer", e);
            }
            serverSocket = null;
        }
    }

    private void serve(Socket socket) {
        try {
            String[] request = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"))
                    .readLine().split(" ");
            OutputStream out = socket.getOutputStream();
            boolean handled = false;
            for (HttpServlet servlet : servlets) {
                if ("GET".equals(request[0]) && servlet.doGet(request[1], out)) {
                    handled = true;
                    break;
                }
            }
            if (!handled) {
                out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes("UTF-8"));
            }
            out.flush();
        } catch (IOException | RuntimeException e) {
            LogUtils.logException("SDK.HttpServer", e);
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                LogUtils.logException("SDK.HttpServer", e);
            }
        }
    }
}
