/*
 * Sets up a workspace with an app whose page loads a script defining window.Ext with a Loader. Its
 * history lists two class names and its getPath maps each name to a file. Resolving in Filenames
 * mode must write those two paths in history order, and pointing at a page that does not exist
 * must fail.
 */
package com.sencha.command.app;

import static org.junit.Assert.assertEquals;

import com.sencha.cli.Arguments;
import com.sencha.command.SenchaRunner;
import com.sencha.util.FileUtil;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * "app resolve": the headless browser loads the page and the resolver script reads back the
 * classes its loader took.
 */
public class AppResolveTest {

    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    /**
     * Fails after 60 seconds rather than hanging if the browser never finishes loading.
     */
    @Test(timeout = 60000)
    public void resolvesThePageLoaderHistory() throws Exception {
        // Canonical, so the workspace and app paths below have symbolic links resolved.
        File ws = _tmp.getRoot().getCanonicalFile();
        FileUtil.writeFile(new File(ws, "workspace.json"), "{\"frameworks\":{\"ext\":{\"path\":\"ext\"}}}");
        FileUtil.writeFile(new File(ws, "ext/cmd/sencha.cfg"), "framework.name=ext\nframework.version=6.5.3\nframework.classpath=src\n");
        File app = new File(ws, "app1");
        FileUtil.writeFile(new File(app, "app.json"), "{\"name\":\"App1\",\"framework\":\"ext\",\"classpath\":[\"app\"]}");
        // getPath replaces the first "App1." with "app/" and adds ".js", so App1.Main becomes
        // app/Main.js.
        FileUtil.writeFile(new File(app, "loader.js"), "window.Ext = {Loader: {history: ['App1.Main', 'App1.Store'],"
                + " getPath: function (n) { return n.replace('App1.', 'app/') + '.js'; }}};\n");
        FileUtil.writeFile(new File(app, "index.html"), "<html><head><script src=\"loader.js\"></script></head></html>");
        File out = new File(app, "deps.txt");

        SenchaRunner.run(new Arguments("-cwd", app.getPath(), "app", "resolve", "-mode", "Filenames",
                "-uri", new File(app, "index.html").getPath(), "-output-file", out.getPath()));
        // trim drops surrounding whitespace such as a final line break; the line order follows the
        // history array.
        assertEquals("app/Main.js\napp/Store.js", FileUtil.readFile(out).trim());

        // A missing page must raise an error whose message holds this text, rather than writing an
        // output file.
        SenchaRunner.expectError(() -> SenchaRunner.run(new Arguments("-cwd", app.getPath(), "app", "resolve",
                "-mode", "Filenames", "-uri", new File(app, "missing.html").getPath(), "-output-file", out.getPath())),
                "Failed capturing dynamic dependencies");
    }
}
