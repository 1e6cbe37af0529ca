package com.sencha.command.app;

import static org.junit.Assert.assertTrue;

import com.sencha.cli.Arguments;
import com.sencha.command.SenchaRunner;
import com.sencha.command.compile.app.ExplainCommand;
import com.sencha.util.FileUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

public class AppBuildTest {

    static void write(File dir, String name, String content) {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        FileUtil.writeFile(f, content);
    }

    static void sencha(File cwd, String... args) {
        SenchaRunner.run(new Arguments("-cw", cwd.getPath()).push(args));
    }

    /** A workspace with a small framework "ext" of its own. */
    static File workspace() throws Exception {
        File ws = Files.createTempDirectory("ws").toFile().getCanonicalFile();
        write(ws, "workspace.json", "{\"frameworks\":{\"ext\":{\"path\":\"ext\"}}}");
        write(ws, "ext/cmd/sencha.cfg", "framework.name=ext\nframework.version=6.5.3\nframework.classpath=src\n");
        write(ws, "ext/src/Ext.js", "// @define Ext\nvar Ext = {define: function () {}, application: function () {}};\n");
        write(ws, "ext/src/Base.js", "Ext.define('Ext.Base', {});\n");
        write(ws, "ext/src/app/Application.js", "Ext.define('Ext.app.Application', {extend: 'Ext.Base'});\n");
        return ws;
    }

    /**
     * "app build", "app refresh", "app explain" and "app clean" in a workspace app without a
     * .sencha folder: the shared scripts of the install folder (ant/build/app) do the work.
     */
    @Test
    public void buildsRefreshesAndCleansAnApp() throws Exception {
        File ws = workspace();
        File app = new File(ws, "app1");
        write(app, "app.json", "{\"name\":\"App1\",\"framework\":\"ext\",\"js\":[{\"path\":\"app.js\",\"bundle\":true}],"
                + "\"classpath\":[\"app\"],\"resources\":[\"resources\"]}");
        write(app, "index.html", "<html><head><script id=\"microloader\" src=\"bootstrap.js\"></script></head></html>");
        write(app, "app.js", "Ext.application({name: 'App1', requires: ['App1.Main']});\n");
        write(app, "app/Main.js", "Ext.define('App1.Main', {extend: 'Ext.Base', title: 'Hello'});\n");
        write(app, "resources/a.txt", "a");

        sencha(app, "app", "build", "development");
        File out = new File(ws, "build/development/App1");
        assertTrue(FileUtil.readFile(new File(out, "app.js")).contains("App1.Main"));
        assertTrue(FileUtil.readFile(new File(out, "index.html")).contains("<script type=\"text/javascript\" src=\"app.js\">"));
        assertTrue(new File(out, "app.json").isFile());
        assertTrue(new File(out, "resources/a.txt").isFile());

        sencha(app, "app", "refresh");
        assertTrue(FileUtil.readFile(new File(app, "bootstrap.json")).contains("App1.Main"));

        // explain finds the reference path from app.js to the class (the path itself goes to the
        // console; only a missing path is logged)
        final StringBuilder logged = new StringBuilder();
        Logger explain = Logger.getLogger(ExplainCommand.class.getName());
        Handler handler = new Handler() {
            public void publish(LogRecord r) { logged.append(r.getMessage()).append('\n'); }
            public void flush() {}
            public void close() {}
        };
        explain.addHandler(handler);
        try {
            sencha(app, "app", "explain", "App1.Main");
        } finally {
            explain.removeHandler(handler);
        }
        assertTrue(logged.toString(), logged.toString().contains("Gathering dependencies"));
        assertTrue(logged.toString(), !logged.toString().contains("No reference paths"));

        sencha(app, "app", "clean", "development");
        assertTrue(!out.exists());
    }

    /**
     * "app each ant" over two builds, the second of which names no theme: it gets the app's own
     * theme, not the one the first build set.
     */
    @Test
    public void eachBuildWithoutAThemeGetsTheAppsTheme() throws Exception {
        File ws = workspace();
        File app = new File(ws, "app1");
        write(app, "app.json", "{\"name\":\"App1\",\"framework\":\"ext\",\"theme\":\"theme-own\","
                + "\"builds\":{\"one\":{\"themes\":[\"theme-one\"]},\"two\":{}}}");
        write(app, "show.xml", "<project default=\"show\"><target name=\"show\"><echo file=\"themes.txt\" append=\"true\""
                + ">${build.name}=${app.theme};</echo></target></project>");

        sencha(app, "app", "each", "ant", "-file", "show.xml", "show");
        String themes = FileUtil.readFile(new File(app, "themes.txt"));
        assertTrue(themes, themes.contains("one=theme-one;") && themes.contains("two=theme-own;"));
    }

    /**
     * "app build" over two builds, the second of which names no locale: it is built with the
     * app's own locale, not the one the first build set.
     */
    @Test
    public void buildWithoutALocaleGetsTheAppsLocale() throws Exception {
        File ws = workspace();
        File app = new File(ws, "app1");
        write(app, "app.json", "{\"name\":\"App1\",\"framework\":\"ext\",\"locale\":\"en\",\"js\":[{\"path\":\"app.js\",\"bundle\":true}],"
                + "\"output\":{\"base\":\"${workspace.build.dir}/${app.locale}/${build.name}\"},"
                + "\"builds\":{\"one\":{\"locales\":[\"de\"]},\"two\":{}}}");
        write(app, "index.html", "<html><head><script id=\"microloader\" src=\"bootstrap.js\"></script></head></html>");
        write(app, "app.js", "Ext.application({name: 'App1'});\n");

        sencha(app, "app", "build", "development");
        assertTrue(new File(ws, "build/de/one").isDirectory());
        assertTrue(new File(ws, "build/en/two").isDirectory());
    }
}
