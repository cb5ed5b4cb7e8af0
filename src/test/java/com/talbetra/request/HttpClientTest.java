/*
 * Checks HttpClient against a com.sun HttpServer that is started on a free local port before each
 * test and stopped after it. The server echoes what it received, so a test compares the reply text
 * with the request it sent. Each request gets a Got, whose callbacks store a tag for the outcome
 * and note whether they ran on the main thread. HttpClient works on another thread and posts the
 * UI callbacks to the main looper, so Got.await() keeps idling that looper until a tag appears.
 * The last test runs requests on a plain thread and listens through onHttpError instead.
 */
package com.talbetra.request;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.talbetra.callback.Http2UICallback;
import com.talbetra.callback.Http2UIJsonCallback;
import com.talbetra.callback.Http2UIStringCallback;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * HttpClient GET and POST with HttpParams against a small local server: the query and the form
 * body arrive as given, and a 200 reply, an empty reply and an error each reach the right UI
 * callback, on the main thread.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {

    /**
     * New for every test; stopServer() stops it, and two tests also stop it early to get a refused
     * connection.
     */
    private HttpServer server;
    /**
     * The root address with the chosen port, which requests extend with a path such as "/echo".
     */
    private String base;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, and backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A context on "/" receives every path, so one handler serves /echo, /json, /empty, /error
        // and /cut.
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                String path = ex.getRequestURI().getPath();
                if (path.equals("/cut")) {   // the connection breaks partway through the body
                    // Length 0 announces a chunked body of unknown length. The exception then
                    // drops the exchange before the body ends, so the client reads a broken stream
                    // instead of a short reply.
                    ex.sendResponseHeaders(200, 0);
                    ex.getResponseBody().write("{\"a\":".getBytes("UTF-8"));
                    ex.getResponseBody().flush();
                    throw new IOException("cut");
                }
                // Any other path answers with what arrived: method, query, content type and body.
                String body = read(ex.getRequestBody());
                // /empty gives "", and /json wraps the raw body as a string field, which only
                // stays valid JSON for bodies without quotes, such as "a=1". Every other path
                // gives method|query|type|body; a missing query or Content-Type prints as "null",
                // e.g. "GET|pageNum=1|null|".
                String reply = path.equals("/empty") ? "" : path.equals("/json") ? "{\"body\":\"" + body + "\"}"
                        : ex.getRequestMethod() + "|" + ex.getRequestURI().getRawQuery() + "|" + ex.getRequestHeaders().getFirst("Content-Type") + "|" + body;
                byte[] b = reply.getBytes("UTF-8");
                // /error answers 500; an empty body is announced with -1, which tells the server
                // no body follows.
                ex.sendResponseHeaders(path.equals("/error") ? 500 : 200, b.length == 0 ? -1 : b.length);
                ex.getResponseBody().write(b);
                ex.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        // Reads until the stream reports its end, collecting the whole request body.
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toString("UTF-8");
    }

    /** Records which UI callback came, with what, and whether on the main thread. */
    private static class Got {
        String what;
        boolean onMain;

        void set(String s) {
            what = s;
            // Compares the current thread's looper with the main one; a thread without a looper
            // gives null, so onMain stays false there.
            onMain = Looper.myLooper() == Looper.getMainLooper();
        }

        /**
         * Only the status code of a failure is kept, so checks read e.g. "failure:500".
         */
        Http2UICallback<String> text() {
            return new Http2UIStringCallback() {
                public void onSuccess(String s) { set("success:" + s); }
                public void onEmpty() { set("empty"); }
                public void onFailure(int code, String msg) { set("failure:" + code); }
            };
        }

        Http2UICallback<JSONObject> json() {
            return new Http2UIJsonCallback() {
                public void onSuccess(JSONObject o) { set("success:" + o); }
                public void onEmpty() { set("empty"); }
                public void onFailure(int code, String msg) { set("failure:" + code); }
            };
        }

        /** Runs the main looper until a callback came (the request runs on a worker thread). */
        String await() throws InterruptedException {
            // Up to 500 rounds of 10 ms, about five seconds. Each idle runs the tasks posted to
            // the main looper, which is where HttpClient's callbacks land. If none comes, onMain
            // is still false and the assertion below fails with its message.
            for (int i = 0; i < 500 && what == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            assertTrue("callback on the main thread", onMain);
            return what;
        }
    }

    @Test
    public void getAndPostSendParamsAsQueryAndFormBody() throws Exception {
        Got get = new Got();
        HttpClient.getInstance().get("t", new HttpParams(base + "/echo").add("user_id", 7).add("pageNum", 1), get.text());
        String r = get.await();
        // Either order of the two params is accepted, as the test does not rely on the order
        // HttpParams sends them in.
        assertTrue(r, r.equals("success:GET|user_id=7&pageNum=1|null|") || r.equals("success:GET|pageNum=1&user_id=7|null|"));

        Got post = new Got();
        HttpClient.getInstance().post("t", new HttpParams(base + "/echo").add("username", "alice2016"), post.text());
        // A POST carries the params as a urlencoded form body and no query.
        assertEquals("success:POST|null|application/x-www-form-urlencoded|username=alice2016", post.await());

        // The url-and-string form: the params go after "?" for GET, as the body for POST.
        Got get2 = new Got();
        // The string is sent as it is: "%20" arrives still encoded.
        HttpClient.getInstance().get("t", base + "/echo", "words=a%20b", get2.text());
        assertEquals("success:GET|words=a%20b|null|", get2.await());
    }

    @Test
    public void successEmptyAndErrorRepliesReachTheirCallbacks() throws Exception {
        Got ok = new Got();
        HttpClient.getInstance().post("t", base + "/json", "a=1", ok.json());
        // /json returns the body inside JSON, so the JSON callback gets a parsed object.
        assertEquals("success:{\"body\":\"a=1\"}", ok.await());

        // Not JSON: the parser gives null, which the UI gets as onEmpty.
        Got notJson = new Got();
        HttpClient.getInstance().post("t", base + "/echo", "a=1", notJson.json());
        // The /echo reply "POST|null|...|a=1" is not JSON.
        assertEquals("empty", notJson.await());

        Got empty = new Got();
        HttpClient.getInstance().get("t", new HttpParams(base + "/empty"), empty.json());
        // The server sends no body at all here, having announced -1.
        assertEquals("empty", empty.await());

        // A string callback passes an empty body on as it is.
        Got emptyText = new Got();
        HttpClient.getInstance().get("t", base + "/empty", emptyText.text());
        assertEquals("success:", emptyText.await());

        Got error = new Got();
        HttpClient.getInstance().post("t", new HttpParams(base + "/error").add("a", 1), error.text());
        // A 500 reply goes to onFailure with its status code.
        assertEquals("failure:500", error.await());

        // No server at all: the exception reaches onFailure with -1.
        server.stop(0);
        Got refused = new Got();
        // The server was stopped just before, so the connection is refused and no status exists;
        // -1 stands for that.
        HttpClient.getInstance().get("t", new HttpParams(base + "/echo"), refused.text());
        assertEquals("failure:-1", refused.await());
    }

    @Test
    public void brokenRepliesAndErrorsOffTheMainThreadAreReported() throws Exception {
        // A body cut short is a failure, not the part read as a success.
        Got cut = new Got();
        HttpClient.getInstance().get("t", base + "/cut", cut.text());
        // The server announced 200 and then broke off, yet the callback must report -1 rather than
        // the partial "{\"a\":".
        assertEquals("failure:-1", cut.await());

        // Requests made off the main thread have no UI side; their HttpResponse side hears of an error.
        server.stop(0);
        // A StringBuffer because the worker thread appends while this thread reads it.
        final StringBuffer heard = new StringBuffer();
        final Http2UICallback<String> cb = new Http2UIStringCallback() {
            // Records the code of each error; the two requests below should each add "-1 ".
            public void onHttpError(int code, String msg) { heard.append(code).append(' '); }
            public void onSuccess(String s) { }
            public void onEmpty() { }
        };
        // A plain Thread has no Looper of its own, unlike the main thread.
        new Thread() {
            public void run() {
                HttpClient.getInstance().get("t", base + "/echo", cb);
                HttpClient.getInstance().post("t", base + "/echo", "a=1", cb);
            }
        }.start();
        // Waits, for at most about five seconds, until both "-1 " entries (six characters) are in.
        for (int i = 0; i < 500 && heard.length() < 6; i++) Thread.sleep(10);
        assertEquals("-1 -1 ", heard.toString());
    }
}
