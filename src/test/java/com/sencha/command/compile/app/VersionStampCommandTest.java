package com.sencha.command.compile.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sencha.cli.Arguments;
import com.sencha.command.Sencha;
import com.sencha.util.FileUtil;
import com.sencha.util.StringUtil;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class VersionStampCommandTest {

    static void write(File dir, String name, String content) {
        FileUtil.writeFile(new File(dir, name), content);
    }

    /**
     * "compile load-app and versions and deltas and microload": the hashes come from the built
     * files under -resource-path, and the checksum header goes into the built file, never into
     * the app's source.
     */
    @Test
    public void stampsTheBuiltFilesNotTheSources() throws Exception {
        File ws = Files.createTempDirectory("ws").toFile().getCanonicalFile();
        write(ws, "workspace.json", "{\"frameworks\":{\"ext\":{\"path\":\"ext\"}}}");
        write(ws, "ext/cmd/sencha.cfg", "framework.name=ext\nframework.version=6.5.3\nframework.classpath=src\n");
        write(ws, "ext/src/Ext.js", "// @define Ext\n// @tag core\nvar Ext = {define: function () {}};\n");
        File app = new File(ws, "app");
        write(app, "app.json", "{\"name\":\"App\",\"framework\":\"ext\","
                + "\"js\":[{\"path\":\"app.js\",\"bundle\":true,\"update\":\"full\"}]}");
        String source = "Ext.define('App.Main', {});\n";
        write(app, "app.js", source);
        File build = new File(app, "build");
        String built = "var built = 1;\n";
        write(build, "app.js", built);

        Sencha sencha = new Sencha(false);
        sencha.applyCurrentWorkingDirectory(app.getPath(), false);
        sencha.loadBuildEnvironment();
        sencha.configure(new Arguments());
        sencha.dispatch(new Arguments("compile",
                "load-app", "-tag-name=App", "-temp-directory=" + new File(app, "temp"), "and",
                "versions", "-resource-path=" + build, "and",
                "deltas", "-archive-path=" + new File(ws, "archive"), "-delta-path=" + new File(build, "deltas"),
                "-resource-path=" + build, "and",
                "microload", "-operation=manifest", "-base-path=" + build, "-output-path=" + new File(build, "app.json")));

        String hash = StringUtil.createChecksum(built.getBytes("UTF-8"));
        assertTrue(FileUtil.readFile(new File(build, "app.json")).contains("\"hash\":\"" + hash + "\""));
        assertTrue(FileUtil.readFile(new File(build, "app.js")).contains(hash));
        assertEquals(source, FileUtil.readFile(new File(app, "app.js")));
    }
}
