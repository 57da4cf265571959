package cn.sybedor.android.utils;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Plain HTTP calls. The void calls throw IOException unless the server answers 2xx.
 */
public class HttpUtil {

    private static HttpResponse execute(HttpUriRequest request, String userAgent) throws IOException {
        if (userAgent != null) {
            request.setHeader("User-Agent", userAgent);
        }
        return HttpClients.createDefault().execute(request);
    }

    private static HttpResponse checked(HttpResponse response) throws IOException {
        int status = response.getStatusLine().getStatusCode();
        if (status / 100 != 2) {
            EntityUtils.consumeQuietly(response.getEntity());
            throw new IOException("HTTP status " + status);
        }
        return response;
    }

    private static void post(String url, org.apache.http.HttpEntity entity, String userAgent)
            throws IOException {
        HttpPost post = new HttpPost(url);
        post.setEntity(entity);
        EntityUtils.consume(checked(execute(post, userAgent)).getEntity());
    }

    public static void postString(String url, String body, String userAgent) throws IOException {
        post(url, new StringEntity(body, "UTF-8"), userAgent);
    }

    /**
     * Posts the file, sent in chunks when chunked.
     */
    public static void postFile(String url, File file, String userAgent, boolean chunked)
            throws IOException {
        FileEntity entity = new FileEntity(file, "application/octet-stream");
        entity.setChunked(chunked);
        post(url, entity, userAgent);
    }

    /**
     * Posts the file as the form field of a multipart/form-data body.
     */
    public static void upload(String url, String field, File file) throws IOException {
        String boundary = "----" + Long.toHexString(System.nanoTime());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field
                + "\"; filename=\"" + file.getName()
                + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
        FileUtils.writeTo(file, body);
        body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
        ByteArrayEntity entity = new ByteArrayEntity(body.toByteArray());
        entity.setContentType("multipart/form-data; boundary=" + boundary);
        post(url, entity, null);
    }

    /**
     * Writes the body of a GET to out; out is left open.
     */
    public static void download(String url, OutputStream out) throws IOException {
        HttpResponse response = checked(execute(new HttpGet(url), null));
        InputStream in = response.getEntity().getContent();
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
    }

    /**
     * The server's answer to the data, whatever its status.
     */
    public static HttpResponse postData(String url, byte[] data) throws IOException {
        HttpPost post = new HttpPost(url);
        post.setEntity(new ByteArrayEntity(data));
        return execute(post, null);
    }

    public static HttpResponse postStream(String url, InputStream in, long length) throws IOException {
        HttpPost post = new HttpPost(url);
        post.setEntity(new InputStreamEntity(in, length));
        return execute(post, null);
    }
}
