/*
 * Sends blocking GET and form POST requests with HttpURLConnection and hands back the reply body.
 * Both public request methods route to request, which chooses GET or POST by whether content is
 * null, reads the whole body into memory and disconnects before returning. The String variants
 * then convert that in-memory stream through StreamUtils, and toContent builds the form body the
 * POST helpers take.
 */
package com.talbetra;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Blocking HTTP helpers, for worker threads only. Every call gives null when the request fails or
 * the server answers with anything but 200.
 */
public class HttpUtils {

    private static final String TAG = "HttpUtils";

    /**
     * GET; the whole body, already read, so the connection is closed when this returns.
     */
    public static InputStream httpGet(String url) {
        return request(url, null);
    }

    /**
     * POST of a form body (k=v&k2=v2, values already encoded); the whole body of the reply.
     */
    public static InputStream httpPost(String url, String content) {
        // A null body is sent as an empty POST rather than a GET, because request treats only a
        // null content as GET.
        return request(url, content == null ? "" : content);
    }

    public static String httpGetString(String url) {
        return StreamUtils.stream2String(httpGet(url));
    }

    public static String httpPostString(String url, String content) {
        return StreamUtils.stream2String(httpPost(url, content));
    }

    /**
     * Map to a form body: {a=1, b=x y} gives "a=1&b=x+y" (values URL-encoded as UTF-8).
     */
    public static String toContent(Map<String, String> map) {
        StringBuilder sb = new StringBuilder();
        if (map != null) {
            for (Map.Entry<String, String> e : map.entrySet()) {
                // The separator goes before every entry but the first, so a map of one entry
                // yields "a=1" with no ampersand.
                if (sb.length() > 0)
                    sb.append('&');
                try {
                    sb.append(e.getKey()).append('=')
                            .append(URLEncoder.encode("" + e.getValue(), "utf-8"));
                } catch (UnsupportedEncodingException ex) {
                    sb.append(e.getValue());
                }
            }
        }
        return sb.toString();
    }

    /**
     * GET when content is null, otherwise POST of content.
     */
    private static InputStream request(String url, String content) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // A 5 s connect timeout and a 10 s read timeout bound how long a worker thread blocks;
            // a timeout surfaces as an exception, and so as null.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(10000);
            if (content == null) {
                conn.setRequestMethod("GET");
            } else {
                byte[] b = content.getBytes("utf-8");
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded; charset=UTF-8");
                // Content-Length is the UTF-8 byte count, not the character count: "é" is one char
                // but two bytes.
                conn.setRequestProperty("Content-Length", String.valueOf(b.length));
                OutputStream out = conn.getOutputStream();
                out.write(b);
                out.close();
            }
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;
            // The body is read in full before the finally block disconnects, which is what lets
            // the returned stream outlive the connection.
            byte[] body = StreamUtils.stream2bytes(conn.getInputStream());
            return body == null ? null : new ByteArrayInputStream(body);
        } catch (Exception e) {
            Log.e(TAG, url + " : " + e);
            return null;
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }
}
