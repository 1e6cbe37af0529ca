/*
 * Runs a Sass build end to end. A Jetty server serves a temporary root and mounts the Sass
 * responder at /~sass, and a headless-browser page loads index.html from it. The completion
 * listener and the input and output files are set on the responder's context before triggerBuild,
 * and the page is spawned after that; waitForComplete then blocks until the build result arrives.
 * finally destroys the page process and stops the server, whichever step fails.
 */
package com.sencha.tools.sass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sencha.tools.external.PhantomJsRunner;
import com.sencha.util.ExternalProcess;
import com.sencha.util.FileUtil;
import com.sencha.util.JettyServer;
import com.sencha.util.Locator;
import com.sencha.util.PathUtil;

import java.io.File;
import java.net.ServerSocket;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A Sass build through the web server's /~sass service and the page runner (the headless-browser
 * stand-in), as the Ant Sass tasks drive it.
 */
public class SassPageTest {

    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    /**
     * The timeout bounds the waits on the build result and on the page process.
     */
    @Test(timeout = 60000)
    public void pageBuildsTheRequestedFile() throws Exception {
        int port;
        // Binding port 0 picks a free port, which is released before the server takes it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // A canonical root lets the file path the responder reports be compared with
        // css.getPath().
        File root = _tmp.getRoot().getCanonicalFile();
        FileUtil.writeFile(new File(root, "index.html"), "<html></html>");
        File scss = new File(root, "sass/app.scss");
        // The input uses a !default variable and a line comment.
        FileUtil.writeFile(scss, "$base-color: #123456 !default;\n.x-btn { color: $base-color; } // button\n");
        File css = new File(root, "build/app.css");

        JettyServer server = new JettyServer();
        server.setPort(port);
        // Background mode lets start return, so the test goes on while the server runs.
        server.setBackground(true);
        SassResponder sass = new SassResponder();
        SassContext ctx = sass.getContext();
        ctx.setRootPath(root.getPath());
        server.mount("/~sass", sass);
        server.setMap(root.getPath());
        server.start();
        ExternalProcess page = null;
        try {
            SassBuildCompletionListener done = new SassBuildCompletionListener();
            ctx.addBuildListener(done);
            ctx.setInputSassFile(scss.getPath());
            ctx.setOutputCssFile(css.getPath());
            ctx.triggerBuild();
            page = new PhantomJsRunner().spawn(new String[] {
                PathUtil.join(Locator.getBaseDir(), "sass-page-loader.js"), "http://127.0.0.1:" + port + "/index.html" });

            // waitForComplete returns an Object; here it is a SaveResult whose first file is the
            // CSS path that was written.
            SassResponder.SaveResult result = (SassResponder.SaveResult) done.waitForComplete();
            assertEquals(css.getPath(), result.getFiles().get(0));
            assertTrue(css.isFile());

            // Clients are told to shut down, so the page process ends and its exit code can be
            // checked against 0.
            ctx.shutdownClients();
            page.waitFor();
            assertEquals(0, page.getExitCode());
        } finally {
            if (page != null) {
                page.destroy();
            }
            server.stop();
        }
    }
}
