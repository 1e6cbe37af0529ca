package com.sencha.command.id;

import static com.sencha.command.SenchaRunner.expectError;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sencha.cli.Arguments;
import com.sencha.command.SenchaRunner;
import com.sencha.util.FileUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * "id sync" then "id restore" against a sign-in service on 127.0.0.1 that hands back what it was
 * sent (or a reply of the test's choosing).
 */
public class IdCommandsTest {

    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    private HttpServer _server;
    /**
     * volatile because the server's handler threads write these fields while the test thread reads
     * them, and the reverse.
     */
    private volatile String _stored;
    private volatile String _restoreReply;

    @Before
    public void startService() throws Exception {
        // Port 0 lets the system pick a free port; server() reads the chosen one back.
        _server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        _server.createContext("/id/sync", ex -> {
            _stored = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            reply(ex, "{}");
        });
        // Both fields are read on each request, so setting _restoreReply after the sync changes
        // only later restores.
        _server.createContext("/id/restore", ex -> reply(ex, _restoreReply != null ? _restoreReply : _stored));
        _server.start();
    }

    @After
    public void stopService() {
        _server.stop(0);
    }

    private static void reply(HttpExchange ex, String json) throws java.io.IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        // The length header counts bytes, not characters, so it is taken from the encoded array.
        ex.sendResponseHeaders(200, bytes.length);
        // Closing the response body ends the exchange.
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void sencha(File repo, String... args) {
        SenchaRunner.run(new Arguments("-repositoryDir", repo.getAbsolutePath()).push(args));
    }

    private String server() {
        return "http://127.0.0.1:" + _server.getAddress().getPort() + "/";
    }

    /** A repository of "alice" whose certificate was synced to the service. */
    private File syncedRepo() {
        File repo = new File(_tmp.getRoot(), "repo");
        sencha(repo, "repository", "init", "-name", "alice", "-keybits", "1024");
        sencha(repo, "id", "sync", "-cmdServer", server());
        return repo;
    }

    @Test
    public void syncThenRestoreGivesBackTheCertificate() {
        File repo = syncedRepo();
        // Either JSON spacing is accepted.
        assertTrue(_stored, _stored.contains("\"name\": \"alice\"") || _stored.contains("\"name\":\"alice\""));

        sencha(repo, "id", "restore", "-cmdServer", server());
        File restored = new File(repo, ".sencha/repo/trust/alice.cert.json");
        String published = FileUtil.readFile(new File(repo, "pkgs/cert.json"));
        // The restored trust file must equal the certificate the repository published.
        assertEquals(published, FileUtil.readFile(restored));
    }

    @Test
    public void restoreRefusesAUserIdThatLeavesTheTrustFolder() {
        File repo = syncedRepo();
        // Replaces alice with ../../evil, a user id that would climb out of the trust folder; the
        // restore must fail with "Invalid user id".
        _restoreReply = _stored.replace("\"alice\"", "\"../../evil\"");
        expectError(() -> sencha(repo, "id", "restore", "-cmdServer", server()), "Invalid user id");
        // From .sencha/repo/trust, two levels up is .sencha, where evil.cert.json would have
        // landed.
        assertFalse(new File(repo, ".sencha/evil.cert.json").exists());
    }
}
