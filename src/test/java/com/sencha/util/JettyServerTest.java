/*
 * Checks that JettyServer serves a mapped folder over HTTP and HTTPS, writes only matching
 * requests to its log, and passes requests through a mounted ProxyResponder. Each test runs in the
 * same order: configure, run start on its own thread, call waitForStarted before reading the bound
 * port, send requests, then call Server.shutdown on that port and join the thread.
 */
package com.sencha.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sencha.util.http.ProxyResponder;
import com.sencha.util.http.Server;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import com.sun.net.httpserver.HttpServer;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JettyServerTest {

    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    private static String read(InputStream in) {
        return StreamUtil.readAllAndClose(in, StandardCharsets.UTF_8);
    }

    @Test
    public void servesMappedFolderOverHttpAndHttpsAndStops() throws Exception {
        File dir = _tmp.newFolder("site");
        Files.writeString(new File(dir, "hello.txt").toPath(), "hello");

        final JettyServer server = new JettyServer();
        // Port 0 lets the operating system pick a free port, so the real port is only known from
        // getJettyPort after waitForStarted returns.
        server.setPort(0);
        server.setSslPort(0);
        // The "docs=<path>" entry maps the URL prefix /docs to the folder, which is why hello.txt
        // is requested as /docs/hello.txt.
        server.setMap("docs=" + dir.getAbsolutePath());
        File log = new File(_tmp.getRoot(), "requests.log");
        server.setLog(log.getAbsolutePath());
        server.setOnly("hello");
        // start runs on a separate thread because the test has to keep going and send requests.
        // The isAlive check after shutdown relies on start returning once the server stops.
        Thread runner = new Thread(server::start);
        runner.start();
        server.waitForStarted();

        int port = server.getJettyPort();
        assertEquals("hello", read(new URL("http://127.0.0.1:" + port + "/docs/hello.txt").openStream()));
        // The body is thrown away. This request exists only to add a /docs/ entry to the log,
        // which the filter must drop.
        read(new URL("http://127.0.0.1:" + port + "/docs/").openStream());

        // the keystore is self-signed, so this client trusts what it is shown
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, new TrustManager[]{new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] c, String a) { }
            public void checkServerTrusted(X509Certificate[] c, String a) { }
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        }}, null);
        HttpsURLConnection https = (HttpsURLConnection) new URL("https://localhost:" + server.getJettyHttpsPort() + "/docs/hello.txt").openConnection();
        https.setSSLSocketFactory(ctx.getSocketFactory());
        https.connect();
        // Index 0 of the chain is the server's own certificate, so its subject is what the CN
        // check looks at.
        X509Certificate shown = (X509Certificate) https.getServerCertificates()[0];
        assertTrue(shown.getSubjectX500Principal().getName().contains("CN=localhost"));
        assertEquals("hello", read(https.getInputStream()));

        // "web stop": ask the server for its stop token, then send it
        Server.shutdown(port);
        // The join is capped at ten seconds, so a server that never stops fails the isAlive
        // assertion instead of hanging the test run.
        runner.join(10000);
        assertFalse(runner.isAlive());

        // the request log keeps only the white-listed requests
        String logged = Files.readString(log.toPath());
        assertTrue(logged, logged.contains("GET /docs/hello.txt"));
        // The trailing space tells the directory request apart from the logged "GET
        // /docs/hello.txt" line.
        assertFalse(logged, logged.contains("GET /docs/ "));
    }

    @Test
    public void proxySpecialMappingIsFetchedFromThisServer() throws Exception {
        File dir = _tmp.newFolder("site");
        Files.writeString(new File(dir, "hello.txt").toPath(), "hello");
        ProxyResponder proxy = new ProxyResponder("http://127.0.0.1:1/");
        // The expected 200 with body "hello" can only come from the local hello.txt. So the
        // special name must be resolved against this server's /docs mapping and not fetched from
        // the proxy's upstream.
        proxy.addSpecialMapping("hello", "docs/hello.txt");

        final JettyServer server = new JettyServer();
        server.setPort(0);
        server.setMap("docs=" + dir.getAbsolutePath());
        // Requests under /~inspector go to the proxy, so /~inspector/hello reaches it with the
        // special name "hello".
        server.mount("/~inspector", proxy);
        Thread runner = new Thread(server::start);
        runner.start();
        server.waitForStarted();
        int port = server.getJettyPort();

        // reached through a forwarded port, so the Host header names a port this server is not on
        int forwarded;
        // The socket is opened and closed only to get a port number that nothing listens on. A
        // proxy that built its local URL from the Host header would therefore fail.
        try (ServerSocket free = new ServerSocket(0)) {
            forwarded = free.getLocalPort();
        }
        HttpGet get = new HttpGet("http://127.0.0.1:" + port + "/~inspector/hello");
        get.setHeader("Host", "localhost:" + forwarded);
        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse rsp = client.execute(get)) {
            assertEquals(200, rsp.getStatusLine().getStatusCode());
            assertEquals("hello", EntityUtils.toString(rsp.getEntity()));
        } finally {
            // Shutting down in finally stops the server thread even when an assertion above fails.
            Server.shutdown(port);
            runner.join(10000);
        }
    }

    @Test
    public void proxyPassesOnNotModified() throws Exception {
        // the proxied server answers the browser's conditional request with 304 and no body
        HttpServer inspector = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A length of -1 tells HttpExchange to send no response body, as a 304 requires.
        inspector.createContext("/", ex -> ex.sendResponseHeaders(304, -1));
        inspector.start();

        final JettyServer server = new JettyServer();
        server.setPort(0);
        server.setMap("docs=" + _tmp.newFolder("site").getAbsolutePath());
        server.mount("/~inspector", new ProxyResponder("http://127.0.0.1:" + inspector.getAddress().getPort() + "/"));
        Thread runner = new Thread(server::start);
        runner.start();
        server.waitForStarted();
        int port = server.getJettyPort();

        HttpGet get = new HttpGet("http://127.0.0.1:" + port + "/~inspector/page.html");
        get.setHeader("If-Modified-Since", "Fri, 18 Dec 2026 02:20:05 GMT");
        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse rsp = client.execute(get)) {
            // The upstream 304 has to reach the client as is, with no body.
            assertEquals(304, rsp.getStatusLine().getStatusCode());
        } finally {
            Server.shutdown(port);
            runner.join(10000);
            // The stub server is stopped last, after the Jetty thread has been joined.
            inspector.stop(0);
        }
    }
}
