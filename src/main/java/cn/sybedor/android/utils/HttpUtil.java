/*
 * Sends HTTP requests over HttpURLConnection. One private helper writes every POST body, with a
 * fixed length or chunked. The fire-and-forget calls then pass the connection to drain, which
 * throws unless the status is 2xx. postData and postStream instead wrap whatever the server
 * answers, at any status, in an Apache HttpResponse. download runs a GET and copies its body to a
 * caller's stream.
 */
package cn.sybedor.android.utils;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.message.BasicHttpResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP calls. The calls without a result throw IOException unless the server answers 2xx.
 */
public class HttpUtil {

    /**
     * Posts the body; a length below 0 sends it in chunks.
     */
    private static HttpURLConnection post(String url, String userAgent, String contentType,
            InputStream body, long length) throws IOException {
        // openConnection doesn't connect yet, so the method, headers and streaming mode below can
        // still be set.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        if (userAgent != null) {
            conn.setRequestProperty("User-Agent", userAgent);
        }
        conn.setRequestProperty("Content-Type", contentType);
        // A known length is sent as Content-Length. The body is streamed rather than buffered by
        // the connection.
        if (length >= 0) {
            conn.setFixedLengthStreamingMode(length);
        } else {
            // Chunk length 0 lets HttpURLConnection pick its default chunk size.
            conn.setChunkedStreamingMode(0);
        }
        // Opening the output stream sends the request line and headers, so everything above must
        // already be set.
        OutputStream out = conn.getOutputStream();
        try {
            // Only the connection's stream is closed here; the body stream stays with the caller.
            FileUtils.copy(body, out);
        } finally {
            out.close();
        }
        // The response is still unread; the caller reads the status next.
        return conn;
    }

    private static InputStream checked(HttpURLConnection conn) throws IOException {
        int status = conn.getResponseCode();
        // Integer division groups codes by class: 204 gives 2 and passes, while 302 or 404 gives 3
        // or 4 and throws.
        if (status / 100 != 2) {
            conn.disconnect();
            throw new IOException("HTTP status " + status + " from " + conn.getURL());
        }
        return conn.getInputStream();
    }

    private static void drain(HttpURLConnection conn) throws IOException {
        // The body is closed without being read, since these calls only need the status.
        checked(conn).close();
        conn.disconnect();
    }

    public static void postString(String url, String body, String userAgent) throws IOException {
        // The length is counted in UTF-8 bytes, not chars, so Content-Length matches what is
        // written.
        byte[] data = body.getBytes("UTF-8");
        drain(post(url, userAgent, "text/plain; charset=UTF-8", new ByteArrayInputStream(data),
                data.length));
    }

    /**
     * Posts the file, sent in chunks when chunked.
     */
    public static void postFile(String url, File file, String userAgent, boolean chunked)
            throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            // -1 makes post choose chunked mode; otherwise the file's length goes out as
            // Content-Length.
            drain(post(url, userAgent, "application/octet-stream", in, chunked ? -1 : file.length()));
        } finally {
            in.close();
        }
    }

    /**
     * Posts the file as the form field of a multipart/form-data body.
     */
    public static void upload(String url, String field, File file) throws IOException {
        // Random enough to make the boundary unlikely to appear in the file's bytes.
        String boundary = "----" + Long.toHexString(System.nanoTime());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field
                + "\"; filename=\"" + file.getName()
                + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
        // The whole file is buffered in memory so the exact body length is known before sending.
        FileUtils.writeTo(file, body);
        // The closing delimiter is the boundary with a trailing "--".
        body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
        drain(post(url, null, "multipart/form-data; boundary=" + boundary,
                new ByteArrayInputStream(body.toByteArray()), body.size()));
    }

    /**
     * Writes the body of a GET to out; out is left open.
     */
    public static void download(String url, OutputStream out) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // With no method set, the request is a GET; a non-2xx status throws before anything is
        // written to out.
        InputStream in = checked(conn);
        try {
            FileUtils.copy(in, out);
        } finally {
            in.close();
            conn.disconnect();
        }
    }

    /**
     * The server's answer to the data, whatever its status; its entity streams the body.
     */
    public static HttpResponse postData(String url, byte[] data) throws IOException {
        // No status check here; a 4xx or 5xx answer is returned like any other.
        return toResponse(post(url, null, "application/octet-stream",
                new ByteArrayInputStream(data), data.length));
    }

    public static HttpResponse postStream(String url, InputStream in, long length)
            throws IOException {
        return toResponse(post(url, null, "application/octet-stream", in, length));
    }

    private static HttpResponse toResponse(HttpURLConnection conn) throws IOException {
        int status = conn.getResponseCode();
        BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, status,
                conn.getResponseMessage());
        // Bodies of error answers come only from the error stream, which can be null; the response
        // then has no entity.
        InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
        if (in != null) {
            // getContentLength is -1 when the server sends none, which the entity takes as an
            // unknown length.
            InputStreamEntity entity = new InputStreamEntity(in, conn.getContentLength());
            entity.setContentType(conn.getContentType());
            response.setEntity(entity);
        }
        return response;
    }
}
