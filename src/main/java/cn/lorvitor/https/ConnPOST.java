/*
 * Runnable that sends one form-encoded HTTP POST and reports like ConnGET: a 200 reply's body
 * stream goes to OnHttpResult, other status codes and failures to OnHttpError. The body is either
 * given ready-made or built from a map by the second constructor; run() writes it as UTF-8 with
 * matching Content-Type and Content-Length headers.
 */
package cn.lorvitor.https;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class ConnPOST implements Runnable {

    private HttpURLConnection con;

    private OnHttpResult r;

    private OnHttpError e;

    private String content;

    /**
     * Used for both the connect and the read timeout, in milliseconds.
     */
    int dt = 3000;

    public ConnPOST(String url, String content, OnHttpResult r, OnHttpError e) {
        this.r = r;
        this.e = e;
        this.content = content;
        try {
            this.con = (HttpURLConnection) new URL(url).openConnection();
        } catch (IOException ex) {
            if (e != null) {
                e.onGetError(ex.toString());
            }
        }
    }

    /**
     * Builds key=value pairs joined by '&', URL-encoding values as UTF-8 and leaving keys as they
     * are: {"a": "x y"} becomes "a=x+y". A null or empty map gives an empty body, and pair order
     * follows the map's iteration order.
     */
    public ConnPOST(String url, Map<String, String> map, OnHttpResult r, OnHttpError e) {
        StringBuilder builder = new StringBuilder();
        if (map != null && !map.isEmpty()) {
            for (Map.Entry<String, String> param : map.entrySet()) {
                try {
                    builder.append(param.getKey()).append('=').append(URLEncoder.encode(param.getValue(), "utf-8"))
                            .append('&');
                } catch (UnsupportedEncodingException ex) {
                    if (e != null) {
                        e.onGetError("参数异常");
                    }
                }
            }
            // Drops the trailing '&' the loop leaves, so "a=1&b=2&" becomes "a=1&b=2".
            builder.deleteCharAt(builder.length() - 1);
        }
        this.r = r;
        this.e = e;
        this.content = builder.toString();
        try {
            this.con = (HttpURLConnection) new URL(url).openConnection();
        } catch (IOException ex) {
            if (e != null) {
                e.onGetError(ex.toString());
            }
        }
    }

    public void setConnectTimeout(int dt) {
        this.dt = dt;
    }

    public void addRequestProperty(String key, String value) {
        this.con.addRequestProperty(key, value);
    }

    @Override
    public void run() {
        if (con != null) {
            byte[] b = null;
            try {
                b = this.content.getBytes("utf-8");
            } catch (UnsupportedEncodingException ex) {
            }
            int code = 0;
            try {
                con.setRequestMethod("POST");
                con.setReadTimeout(dt);
                con.setConnectTimeout(dt);
                con.setDoOutput(true);
                con.addRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                // The length counts UTF-8 bytes, not characters, so a multi-byte character such as
                // "é" counts 2.
                con.addRequestProperty("Content-Length", String.valueOf(b.length));
                // The body has to be written and the stream closed before getResponseCode, which
                // completes the request.
                OutputStream outStream = con.getOutputStream();
                outStream.write(b);
                outStream.flush();
                outStream.close();
                code = con.getResponseCode();
                // A 200 reply with no result listener is not reported; the error listener hears
                // only about non-200 codes here.
                if (code == HttpURLConnection.HTTP_OK && r != null) {
                    InputStream ins = con.getInputStream();
                    if (ins != null) {
                        r.onGetResult(ins);
                    }
                } else if (code != HttpURLConnection.HTTP_OK && this.e != null) {
                    this.e.onGetError("请求服务器出错,错误代码:" + code);
                }
            } catch (Exception e) {

            } finally {
                // code is still 0 when the request failed before a status arrived, so this is the
                // single report for those failures.
                if (code == 0 && this.e != null) {
                    this.e.onGetError("网络连接错误!" + code);
                }
            }
        }
    }

}
