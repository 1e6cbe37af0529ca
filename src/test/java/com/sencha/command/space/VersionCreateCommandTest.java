/*
 * Starts a local HTTP server before each test that stands in for the deploy service. For every
 * request it pulls the auth key, the params object and the signature out of the JSON-RPC body by
 * regex. It recomputes the HMAC over those values and the Date header and answers with either a
 * result or an error object. The tests run the version create command through SenchaRunner, once
 * with the right secret, once with a wrong one, and once with a file that does not exist. The
 * server is stopped after each test.
 */
package com.sencha.command.space;

import static com.sencha.command.SenchaRunner.expectError;

import com.sencha.cli.Arguments;
import com.sencha.command.SenchaRunner;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * "manager version create" against a deploy service on 127.0.0.1 that checks the request's
 * HMAC-SHA256 signature (key|service|method|params|Date) with the shared secret.
 */
public class VersionCreateCommandTest {

    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    private HttpServer _server;

    @Before
    public void startService() throws Exception {
        // Port 0 lets the system choose a free port, and create() reads it back through
        // getAddress().getPort(). A backlog of 0 means the system default.
        _server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        _server.createContext("/json.rpc", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String date = ex.getRequestHeaders().getFirst("Date");
            String reply;
            try {
                // The character class stops at the first closing brace, so only a flat params
                // object is captured whole.
                String params = find(body, "\"params\":(\\{[^}]*\\})");
                // The signed input is joined with "|", with the service and method fixed as
                // version and create.
                String input = find(body, "\"auth\":\"([^\"]*)\"") + "|version|create|" + params + "|" + date;
                Mac mac = Mac.getInstance("HmacSHA256");
                mac.init(new SecretKeySpec("s3cret".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
                String expected = Base64.getEncoder().encodeToString(mac.doFinal(input.getBytes(StandardCharsets.UTF_8)));
                boolean ok = expected.equals(find(body, "\"signature\":\"([^\"]*)\"").replace("\\u003d", "=")) && body.contains("name=\"my_file\"");
                reply = ok ? "{\"result\":{\"id\":\"7\"}}"
                           : "{\"error\":{\"code\":401,\"error\":\"Unauthorized\",\"message\":\"Invalid request signature\"}}";
            } catch (Exception e) {
                // Any failure here, including a missing field reported by find, becomes a
                // 500-style error in the body.
                reply = "{\"error\":{\"code\":500,\"error\":\"Error\",\"message\":\"" + e + "\"}}";
            }
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            // The HTTP status is always 200, so success and failure are carried only in the JSON
            // body. Passing the exact length sends a fixed-length response.
            ex.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        });
        _server.start();
    }

    @After
    public void stopService() {
        _server.stop(0);
    }

    /**
     * Returns group 1 of the first match. When nothing matches it throws IllegalStateException
     * naming the regex, which the handler turns into a 500 reply.
     */
    private static String find(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        if (!m.find()) {
            throw new IllegalStateException("missing " + regex);
        }
        return m.group(1);
    }

    private void create(String secret, String file) {
        SenchaRunner.run(new Arguments("manager", "version", "create",
                "-host", "http://127.0.0.1:" + _server.getAddress().getPort() + "/json.rpc",
                "-apiKey", "key-1", "-secret", secret, "-id", "app1", "-name", "Année 2", "-file", file));
    }

    @Test
    public void signedUploadIsAcceptedAndAWrongSecretRefused() throws Exception {
        File app = _tmp.newFolder("app");
        Files.writeString(new File(app, "index.html").toPath(), "<html></html>");

        // A directory holding an index.html is passed as the file. With the matching secret the
        // service returns id 7 and the run raises no error.
        create("s3cret", app.getAbsolutePath());
        // The wrong secret produces the 401 reply, whose message is the text expectError looks
        // for.
        expectError(() -> create("wrong", app.getAbsolutePath()), "Invalid request signature");
    }

    @Test
    public void missingFileIsRefusedBeforeAnyRequest() {
        // This path is never created in the temp folder.
        String missing = new File(_tmp.getRoot(), "nosuch.zip").getAbsolutePath();
        expectError(() -> create("s3cret", missing), "File not found");
    }
}
