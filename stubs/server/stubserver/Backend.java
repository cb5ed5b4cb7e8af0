/*
 * Stand-in backend (not the real service): one HTTP server on 127.0.0.1 that the app reaches
 * through the JVM proxy settings (http.proxyHost/Port, https.* via CONNECT + TLS with the
 * self-signed certificate in stubs/server/stubserver.p12), plus an Apache FtpServer whose files
 * are served at http://media.example/<path>. The data lives in Api.
 */
package stubserver;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class Backend {

    public static final String KEYSTORE = "stubserver.p12", KEYSTORE_PASSWORD = "stubserver";

    private static ServerSocket server;
    private static FtpServer ftp;
    private static SSLSocketFactory tls;
    private static final Set<Socket> open = Collections.synchronizedSet(new HashSet<Socket>());
    static Api api;
    static File ftpHome;

    /** Starts the HTTP proxy-style server and the FTP server once; later calls do nothing. */
    public static synchronized void start() {
        if (server != null) return;
        try {
            if (ftpHome == null) ftpHome = Files.createTempDirectory("stubftp").toFile();
            new File(ftpHome, "imgserver/userupload").mkdirs();
            api = new Api();
            startFtp();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            InputStream in = open(KEYSTORE);
            ks.load(in, KEYSTORE_PASSWORD.toCharArray());
            in.close();
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, KEYSTORE_PASSWORD.toCharArray());
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            tls = ctx.getSocketFactory();
            // The JDK's TLS (the server side here) sets itself up on first use and cannot do so
            // through Conscrypt, which Robolectric puts first among the providers: set it up now,
            // without that.
            Provider conscrypt = Security.getProvider("Conscrypt");
            Security.removeProvider("Conscrypt");
            tls.createSocket().close();
            if (conscrypt != null) Security.insertProviderAt(conscrypt, 1);
            server = new ServerSocket();
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), Integer.getInteger("http.proxyPort", 18631)));
            final ServerSocket ss = server;
            daemon(new Runnable() {
                public void run() {
                    while (!ss.isClosed()) {
                        try {
                            final Socket s = ss.accept();
                            daemon(new Runnable() {
                                public void run() {
                                    serve(s, null);
                                }
                            });
                        } catch (IOException e) {
                            // closed by stop()
                        }
                    }
                }
            });
        } catch (Exception e) {
            stop();
            throw new RuntimeException("stand-in backend did not start", e);
        }
    }

    public static synchronized void stop() {
        try {
            if (server != null) server.close();
        } catch (IOException e) {
        }
        server = null;
        if (ftp != null) ftp.stop();
        ftp = null;
        synchronized (open) {
            for (Socket s : open) {
                try {
                    s.close();
                } catch (IOException e) {
                }
            }
            open.clear();
        }
    }

    /** Re-seeds the store (between tests). */
    public static synchronized void reset() {
        if (api != null) api.seed();
    }

    /** For runs: the rows of a table of the store, as JSON. */
    public static synchronized String rows(String table) {
        return api.rows(table);
    }

    /** For runs: the version code the update address offers until the next reset. */
    public static synchronized void offerUpdate(int versionCode) {
        api.offerUpdate(versionCode);
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stand-in backend: http proxy 127.0.0.1:" + server.getLocalPort() + ", ftp 127.0.0.1:"
                + Integer.getInteger("ftp.port", 18621) + " (" + ftpHome + ")");
        Thread.currentThread().join();
    }

    /** A file of stubs/server: from the working directory (Maven runs in the project folder) or the class path. */
    static InputStream open(String name) throws IOException {
        File f = new File(System.getProperty("stubserver.dir", "stubs/server"), name);
        if (f.isFile()) return new FileInputStream(f);
        InputStream in = Backend.class.getResourceAsStream("/" + name);
        if (in == null) throw new IOException(name + " not found");
        return in;
    }

    private static void startFtp() throws Exception {
        FtpServerFactory sf = new FtpServerFactory();
        ListenerFactory lf = new ListenerFactory();
        lf.setServerAddress("127.0.0.1");
        lf.setPort(Integer.getInteger("ftp.port", 18621));
        sf.addListener("default", lf.createListener());
        UserManager um = new PropertiesUserManagerFactory().createUserManager();
        BaseUser u = new BaseUser();
        u.setName(System.getProperty("ftp.user", "lorvitor"));
        u.setPassword(System.getProperty("ftp.password", "lorvitor"));
        u.setHomeDirectory(ftpHome.getAbsolutePath());
        u.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        um.save(u);
        sf.setUserManager(um);
        ftp = sf.createServer();
        ftp.start();
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "stubserver");
        t.setDaemon(true);
        t.start();
    }

    /** One connection: HTTP/1.1 requests with Content-Length, keep-alive; CONNECT switches to TLS. */
    static void serve(Socket s, String tunnelHost) {
        open.add(s);
        try {
            s.setSoTimeout(120000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            String line;
            while ((line = readLine(in)) != null) {
                if (line.isEmpty()) continue;
                Map<String, String> h = new LinkedHashMap<String, String>();
                for (String l; (l = readLine(in)) != null && !l.isEmpty(); ) {
                    int c = l.indexOf(':');
                    if (c > 0) h.put(l.substring(0, c).trim().toLowerCase(), l.substring(c + 1).trim());
                }
                int a = line.indexOf(' '), b = line.lastIndexOf(' ');
                if (a < 0) break;
                String method = line.substring(0, a), target = (b > a ? line.substring(a + 1, b) : line.substring(a + 1)).trim();
                if (method.equals("CONNECT")) {
                    out.write("HTTP/1.1 200 Connection Established\r\n\r\n".getBytes("ISO-8859-1"));
                    out.flush();
                    String host = target.contains(":") ? target.substring(0, target.lastIndexOf(':')) : target;
                    SSLSocket ts = (SSLSocket) tls.createSocket(s, host, s.getPort(), true);
                    ts.setUseClientMode(false);
                    serve(ts, host);
                    return;
                }
                // A body is read only by Content-Length, so a request sent with Transfer-Encoding:
                // chunked is taken as having no body, whereas an HTTP/1.1 server has to accept
                // chunked bodies.
                int len = h.containsKey("content-length") ? Integer.parseInt(h.get("content-length")) : 0;
                byte[] body = new byte[len];
                for (int n = 0, r; n < len; n += r) {
                    if ((r = in.read(body, n, len - n)) < 0) throw new IOException("short body");
                }
                String host = tunnelHost != null ? tunnelHost : h.get("host"), path = target;
                if (target.startsWith("http://") || target.startsWith("https://")) {
                    int p = target.indexOf('/', target.indexOf("//") + 2);
                    host = target.substring(target.indexOf("//") + 2, p < 0 ? target.length() : p);
                    path = p < 0 ? "/" : target.substring(p);
                }
                if (host == null) host = "";
                if (host.contains(":")) host = host.substring(0, host.indexOf(':'));
                Map<String, String> params = new LinkedHashMap<String, String>();
                int q = path.indexOf('?');
                if (q >= 0) {
                    parse(path.substring(q + 1), params);
                    path = path.substring(0, q);
                }
                String ct = h.containsKey("content-type") ? h.get("content-type") : "";
                if (len > 0 && !ct.contains("json") && !ct.contains("multipart")) parse(new String(body, "UTF-8"), params);
                Api.Reply r;
                try {
                    r = api.route(host.toLowerCase(), path.replaceAll("/+", "/"), params);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    r = Api.Reply.text(500, "error");
                }
                if (Boolean.getBoolean("stubserver.verbose")) System.err.println("stubserver " + method + " " + host + path + " " + params + " -> " + r.status);
                // Every status other than 200 gets the reason phrase "Error" (404 goes out as "404
                // Error"), whereas HTTP servers usually send the matching phrase, such as "Not
                // Found"; clients that read only the numeric code see no difference.
                out.write(("HTTP/1.1 " + r.status + (r.status == 200 ? " OK" : " Error") + "\r\nContent-Type: " + r.type
                        + "\r\nContent-Length: " + r.body.length + "\r\n\r\n").getBytes("ISO-8859-1"));
                // An APK comes at a slow phone network's pace (512 bytes a tenth of a second).
                int n = r.type.endsWith("archive") ? 512 : r.body.length;
                for (int o = 0; o < r.body.length; o += n) {
                    out.write(r.body, o, Math.min(n, r.body.length - o));
                    if (n == 512) {
                        out.flush();
                        pause(100);
                    }
                }
                out.flush();
                if ("close".equalsIgnoreCase(h.get("connection")) || line.endsWith("HTTP/1.0")) break;
            }
        } catch (IOException e) {
            // connection dropped or timed out
        } finally {
            open.remove(s);
            try {
                s.close();
            } catch (IOException e) {
            }
        }
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') {
            if (c != '\r') b.write(c);
        }
        return c < 0 && b.size() == 0 ? null : b.toString("UTF-8");
    }

    /** k=v&k=v, each value URL-decoded where it decodes, else kept raw (the app sends many values unencoded). */
    static void parse(String s, Map<String, String> into) {
        for (String kv : s.split("&")) {
            int e = kv.indexOf('=');
            if (e <= 0) continue;
            String v = kv.substring(e + 1);
            try {
                v = URLDecoder.decode(v, "UTF-8");
            } catch (Exception ex) {
                // raw text with a lone '%'
            }
            into.put(kv.substring(0, e).trim(), v);
        }
    }
}
