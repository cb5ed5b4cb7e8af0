/*
 * Runnable that performs one HTTP GET and reports through the two listener interfaces: the
 * constructor opens the connection object, the setters adjust it, and run(), usually via
 * DBApplication.submit, sends the request. A 200 reply hands the open body stream to OnHttpResult;
 * other codes and failures go to OnHttpError.
 */
package cn.lorvitor.https;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ConnGET implements Runnable {

    private HttpURLConnection conn;

    private OnHttpResult r;

    private OnHttpError e;

    /**
     * Connect timeout in milliseconds, 3000 by default; applied only when run() starts.
     */
    int dt = 3000;

    public ConnGET(String url, OnHttpResult r, OnHttpError e) {
        this.r = r;
        this.e = e;
        try {
            this.conn = (HttpURLConnection) new URL(url).openConnection();
        } catch (IOException ex) {
            // After this report conn stays null and run() does nothing.
            if (e != null) {
                e.onGetError(ex.toString());
            }
        }
    }

    public void setConnectTimeout(int dt) {
        this.dt = dt;
    }

    /**
     * Must be called before run(), since headers cannot change once the connection is made.
     */
    public void addRequestProperty(String key, String value) {
        this.conn.addRequestProperty(key, value);
    }

    @Override
    public void run() {
        if (conn != null) {
            int code = 0;
            try {
                conn.setConnectTimeout(dt);
                conn.setRequestMethod("GET");
                code = conn.getResponseCode();
                if (code == HttpURLConnection.HTTP_OK) {
                    InputStream ins = conn.getInputStream();
                    if (ins != null && r != null) {
                        r.onGetResult(ins);
                    }
                } else if (e != null) {
                    e.onGetError("请求服务器出错,错误代码:" + code);
                }
            } catch (IOException e) {

            } finally {
                // code stays 0 only when the exchange failed before any status arrived, so this is
                // the one report for failures the catch above leaves silent.
                if (code == 0 && this.e != null) {
                    this.e.onGetError("网络连接错误!" + code);
                }
            }
        }

    }

}
