package com.sencha.command.doxi;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sencha.exceptions.ExNotFound;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs "doxi build" on a made project of two class files.
 */
public class DoxiBuildTest {

    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    private File write(String path, String text) throws Exception {
        File file = new File(_tmp.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void buildsNamedOutput() throws Exception {
        write("src/Foo.js", "/** Foo. */\nExt.define('My.Foo', {\n    extend: 'My.Base',\n"
                + "    config: {\n        size: 1\n    }\n});\n");
        write("src/Bar.js", "Ext.define('My.Bar', {\n    mixins: ['My.Foo'],\n    alias: 'widget.bar',\n"
                + "    go: function () {\n        return this;\n    }\n});\n");
        File project = write("docs.json", "{\"sources\": [\"src\"], \"outputs\": "
                + "{\"api\": \"out/api.json\", \"all\": \"out/all.json\"}}");
        DoxiBuildCommand cmd = new DoxiBuildCommand();
        cmd.setProject(project.getPath());
        cmd.execute("api");

        String out = new String(Files.readAllBytes(new File(_tmp.getRoot(), "out/api.json").toPath()),
                StandardCharsets.UTF_8).replaceAll("\\s+", "");
        assertTrue(out, out.contains("\"tag\":\"class\",\"line\":2,\"column\":0,\"name\":\"My.Foo\""));
        assertTrue(out, out.contains("\"name\":\"My.Base\""));
        assertTrue(out, out.contains("\"tag\":\"cfg\",\"line\":5,\"column\":0,\"name\":\"size\",\"nameLine\":5,\"default\":\"1\""));
        assertTrue(out, out.contains("\"name\":\"widget.bar\""));
        assertTrue(out, out.contains("\"tag\":\"mixins\",\"line\":2,\"column\":0,\"name\":\"My.Foo\""));
        assertTrue(out, out.contains("\"tag\":\"chainable\""));
        assertFalse(new File(_tmp.getRoot(), "out/all.json").exists());
    }

    @Test(expected = ExNotFound.class)
    public void missingProjectFile() {
        DoxiBuildCommand cmd = new DoxiBuildCommand();
        cmd.setProject(new File(_tmp.getRoot(), "project.doxi.json").getPath());
        cmd.execute();
    }
}
