/*
 * Generates app Foo from an SDK folder, patches extra members into its app.json and then drives
 * three commands. Publish runs in this JVM against a local HTTP server that records request
 * bodies. Prepare runs in a child JVM so that its PATH can be set. The build test checks for one
 * output folder per build name. The child-JVM helper stores the output in _out, and prepare's
 * assertion message reads it.
 */
package com.sencha.command.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sencha.cli.Arguments;
import com.sencha.command.Sencha;
import com.sencha.command.SenchaRunner;
import com.sencha.util.FileUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * "app publish", "app prepare" and a build of several descriptors, on an app generated
 * from the framework SDK stand-in (stubs/ext).
 */
public class AppPublishPackagerTest {

    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    /** Generates the app Foo and adds the given app.json members. */
    private File app(String members) throws Exception {
        // Each test generates into "foo" under its own temporary root.
        File app = new File(_tmp.getRoot(), "foo");
        SenchaRunner.run(new Arguments("-sdk", new File("stubs/ext").getAbsolutePath(),
                "generate", "app", "Foo", app.getAbsolutePath()));
        File json = new File(app, "app.json");
        // Inserts the members right after the generated "requires": [] entry; that text must
        // appear exactly as written, or nothing is added.
        FileUtil.writeFile(json, FileUtil.readFile(json).replace("\"requires\": []", "\"requires\": [], " + members));
        return app;
    }

    @Test
    public void publishUploadsTheBuildAsAVersion() throws Exception {
        StringBuilder body = new StringBuilder();
        // Port 0 binds any free loopback port, and the chosen port goes into the manager host URL
        // below; a backlog of 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/json.rpc", ex -> {
            // ISO-8859-1 maps every byte to one char, so any body, binary upload parts included,
            // converts without error while its ASCII text stays searchable.
            body.append(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
            // Every request gets the same JSON result with id "3", whatever it asked.
            byte[] reply = "{\"result\":{\"id\":\"3\"}}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, reply.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        try {
            File app = app("\"manager\": {\"host\": \"http://127.0.0.1:" + server.getAddress().getPort()
                    + "/json.rpc\", \"apiKey\": \"k1\", \"secret\": \"s1\", \"id\": \"42\"}");
            SenchaRunner.run(new Arguments("-cwd", app.getAbsolutePath(), "app", "publish"));
        } finally {
            // In finally, so a failed publish still frees the port; stop(0) does not wait for open
            // exchanges.
            server.stop(0);
        }
        assertTrue(body.toString(), body.toString().contains("\"params\":{\"id\":\"42\",\"name\":\"1.0.0.0\"}"));
        assertTrue(body.toString(), body.toString().contains("index.html"));
    }

    /** prepare calls the packager app.json names, found on the PATH (stubs/cordova here). */
    @Test
    public void prepareCallsThePackager() throws Exception {
        File app = app("\"packager\": \"cordova\"");
        // The stubs folder goes before the inherited PATH, so the packager program there is found
        // first.
        String path = new File("stubs/cordova").getAbsolutePath() + File.pathSeparator + System.getenv("PATH");
        // A child process, because the packager lookup needs a changed PATH and the running JVM
        // cannot change its own environment.
        int exit = sencha(app, path, "app", "prepare");
        assertEquals(_out, 0, exit);
        assertTrue(new File(app, "cordova/www/index.html").isFile());
    }

    @Test
    public void eachBuildDescriptorHasItsOwnFolder() throws Exception {
        File app = app("\"builds\": {\"phone\": {}, \"desktop\": {}}");
        // No build name is given, so every descriptor is built, each into
        // build/production/Foo/<name>.
        SenchaRunner.run(new Arguments("-cwd", app.getAbsolutePath(), "app", "build"));
        assertTrue(new File(app, "build/production/Foo/phone/index.html").isFile());
        assertTrue(new File(app, "build/production/Foo/desktop/index.html").isFile());
    }

    private String _out;

    /** Runs main in a child JVM in dir with the given PATH (the packager is a program). */
    private int sencha(File dir, String path, String... args) throws Exception {
        List<String> cmd = new ArrayList<String>(Arrays.asList(
            new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
            System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
            Sencha.class.getName(), "-nologo"));
        cmd.addAll(Arrays.asList(args));
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true);
        // Replaces only PATH for the child; the rest of the environment is inherited.
        pb.environment().put("PATH", path);
        Process p = pb.start();
        // Closing stdin gives the child end of input at once, so a prompt cannot block it.
        p.getOutputStream().close();
        // With stderr merged, reading this one stream to its end drains all output before waitFor;
        // waiting first could stall the child on a full pipe.
        _out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return p.waitFor();
    }
}
