/*
 * Builds a small workspace with one framework folder and one app, writes a build copy of app.js
 * whose text differs from the source, and runs one compile chain of load-app, versions, deltas,
 * microload manifest and two progressive-webapp passes. The assertions compare the checksum of the
 * built text with the manifest and the built file, and check that the app's source stays exactly
 * as written.
 */
package com.sencha.command.compile.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sencha.cli.Arguments;
import com.sencha.command.SenchaRunner;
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
     * "compile load-app and versions and deltas and microload and progressive-webapp": the hashes
     * come from the built files under -resource-path, and the checksum header goes into the built
     * file, never into the app's source.
     */
    @Test
    public void stampsTheBuiltFilesNotTheSources() throws Exception {
        File ws = Files.createTempDirectory("ws").toFile().getCanonicalFile();
        // The workspace maps framework "ext" to the ext folder, whose sencha.cfg names src as its
        // class path, where Ext.js carries the core tag.
        write(ws, "workspace.json", "{\"frameworks\":{\"ext\":{\"path\":\"ext\"}}}");
        write(ws, "ext/cmd/sencha.cfg", "framework.name=ext\nframework.version=6.5.3\nframework.classpath=src\n");
        write(ws, "ext/src/Ext.js", "// @define Ext\n// @tag core\nvar Ext = {define: function () {}};\n");
        File app = new File(ws, "app");
        write(app, "app.json", "{\"name\":\"App\",\"framework\":\"ext\","
                + "\"js\":[{\"path\":\"app.js\",\"bundle\":true,\"update\":\"full\"}],"
                + "\"progressive\":{\"manifest\":{\"name\":\"App\"}}}");
        String source = "Ext.define('App.Main', {});\n";
        write(app, "app.js", source);
        File build = new File(app, "build");
        // The built text differs from the source, so a hash match below can only come from the
        // file under build.
        String built = "var built = 1;\n";
        write(build, "app.js", built);

        // All steps run in one compile invocation in the order given; deltas takes the same
        // -resource-path as versions, and microload writes its manifest to build/app.json, which
        // the first assertion reads.
        SenchaRunner.run(new Arguments("-cw", app.getPath(), "compile",
                "load-app", "-tag-name=App", "-temp-directory=" + new File(app, "temp"), "and",
                "versions", "-resource-path=" + build, "and",
                "deltas", "-archive-path=" + new File(ws, "archive"), "-delta-path=" + new File(build, "deltas"),
                "-resource-path=" + build, "and",
                "microload", "-operation=manifest", "-base-path=" + build, "-output-path=" + new File(build, "app.json"), "and",
                "progressive-webapp", "-build-dir=" + build, "and",
                "progressive-webapp", "-service-worker", "-build-dir=" + build));

        // Computed the same way from built's UTF-8 bytes, so the manifest entry and the header in
        // build/app.js must carry this exact string.
        String hash = StringUtil.createChecksum(built.getBytes("UTF-8"));
        assertTrue(FileUtil.readFile(new File(build, "app.json")).contains("\"hash\":\"" + hash + "\""));
        assertTrue(FileUtil.readFile(new File(build, "app.js")).contains(hash));
        // An unchanged source shows the checksum header went only into the built file.
        assertEquals(source, FileUtil.readFile(new File(app, "app.js")));
        // the second progressive-webapp pass runs ext-precache over the build folder
        assertTrue(new File(build, "service-worker.js").isFile());
    }
}
