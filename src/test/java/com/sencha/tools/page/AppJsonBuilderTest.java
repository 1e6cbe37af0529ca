/*
 * Checks that the app.json builder loads an app page from a small workspace made on disk and turns
 * it into an output page model. makeApp writes the workspace descriptor, a framework folder with
 * its config and two sources, and an app folder with app.json, index.html and app.js;
 * BuildEnvironment.load reads that app folder. Builder options are set before load so that the
 * loader and the inner builder receive them, and buildOutputPageModel is called afterwards. The
 * constructor's second argument is null in the first test and true in the split-mode test, which
 * keeps the framework file in the output.
 */
package com.sencha.tools.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sencha.command.environment.BuildEnvironment;
import com.sencha.util.Configuration;
import com.sencha.util.FileUtil;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class AppJsonBuilderTest {

    /**
     * Creates the parent folders first, so nested paths such as ext/cmd/sencha.cfg can be written.
     */
    static File write(File dir, String name, String content) {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        FileUtil.writeFile(f, content);
        return f;
    }

    /**
     * A workspace with a small framework folder and one app; returns the app folder.
     */
    static File makeApp(String appJson, String indexHtml) throws Exception {
        // Uses the canonical form so that expected paths built from ws compare equal to the
        // canonical paths the loader returns.
        File ws = Files.createTempDirectory("ws").toFile().getCanonicalFile();
        write(ws, "workspace.json", "{\"frameworks\":{\"ext\":{\"path\":\"ext\"}}}");
        // The config names the framework and sets its class path to src, which holds the two
        // sources written next.
        write(ws, "ext/cmd/sencha.cfg", "framework.name=ext\nframework.version=6.5.3\nframework.classpath=src\n");
        write(ws, "ext/src/Ext.js", "// @define Ext\n// @tag core\nvar Ext = {define: function () {}};\n");
        write(ws, "ext/src/Base.js", "Ext.define('Ext.Base', {});\n");
        File app = new File(ws, "app");
        write(app, "app.json", appJson);
        write(app, "index.html", indexHtml);
        // App.Main extends Ext.Base, so the app's class depends on a framework class.
        write(app, "app.js", "Ext.define('App.Main', {extend: 'Ext.Base'});\n");
        return app;
    }

    @Test
    public void loadsTheAppPageAndBuildsTheOutputModel() throws Exception {
        File app = makeApp("{\"name\":\"App\",\"framework\":\"ext\","
                + "\"js\":[{\"path\":\"../ext/ext-all.js\",\"isSdk\":true},{\"path\":\"app.js\",\"bundle\":true}],"
                + "\"css\":[{\"path\":\"http://127.0.0.1/theme.css\"}]}",
                "<html><head><script id=\"microloader\" src=\"bootstrap.js\"></script></head><body></body></html>");
        BuildEnvironment be = BuildEnvironment.load(new Configuration(), app);

        AppJsonBuilder builder = new AppJsonBuilder(be, null);
        // options given before load() reach the loader and builder
        builder.setTagName("App");
        builder.setTempDirectory(new File(app, "tmp"));
        builder.getBuilder().setJsBundleName("out.js");
        builder.load(null);

        // The script tag with id microloader in index.html makes the loader pick microloader mode.
        assertEquals(PageModelLoader.PageMode.MICROLOADER, builder.getLoader().getPageMode());
        assertEquals(new File(app, "app.json").getPath(), builder.getPageModel().getJsonPath());
        // The sdk entry's relative path ../ext/ext-all.js resolves against the app folder to the
        // workspace's ext folder.
        assertEquals(new File(app.getParentFile(), "ext/ext-all.js").getPath(),
                builder.getLoader().locateSdkEntry(builder.getPageModel().getJs()).getCanonicalPath());

        // the sdk file is left out of a non-split build and the bundle takes the given name
        PageModel out = builder.getBuilder().buildOutputPageModel();
        assertEquals(1, out.getJs().size());
        assertEquals("out.js", out.getJs().get(0).getPath());
        // The remote CSS entry keeps its URL in the output.
        assertEquals("http://127.0.0.1/theme.css", out.getCss().get(0).getPath());
    }

    @Test
    public void splitModeKeepsTheFrameworkFile() throws Exception {
        File app = makeApp("{\"name\":\"App\",\"framework\":\"ext\","
                + "\"js\":[{\"path\":\"../ext/ext-all.js\",\"isSdk\":true},{\"path\":\"app.js\",\"bundle\":true}]}",
                "<html></html>");
        // true selects split mode for this build.
        AppJsonBuilder builder = new AppJsonBuilder(BuildEnvironment.load(new Configuration(), app), true);
        builder.setTagName("App");
        builder.load(null);
        PageModel out = builder.getBuilder().buildOutputPageModel();
        assertEquals(2, out.getJs().size());
        // The sdk entry comes first, ahead of the bundle.
        assertTrue(out.getJs().get(0).isSdk());
    }
}
