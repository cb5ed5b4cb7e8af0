/*
 * Two overloads choose the HTTP method by their arguments: a URL alone means GET, and a URL with a
 * body means POST. Both pass straight through to HttpUtils.
 */
package cn.lorvitor.app;

import com.talbetra.HttpUtils;

import java.io.InputStream;

/**
 * Stream requests for worker threads; null on failure. The stream holds the whole body, so
 * available() is its full length.
 */
public class Util {

    /**
     * GET
     */
    public static InputStream getInputStream(String url) {
        return HttpUtils.httpGet(url);
    }

    /**
     * POST of a form body (k=v&k2=v2)
     */
    public static InputStream getInputStream(String url, String content) {
        return HttpUtils.httpPost(url, content);
    }
}
