package com.sencha.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sencha.exceptions.ExBuild;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.tools.ant.Project;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The doxi task: messages go to the log file when one is set, else warnings fail the build.
 */
public class DoxiTaskTest {

    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    private DoxiTask task() throws Exception {
        File dir = _tmp.getRoot();
        new File(dir, "src").mkdirs();
        Files.write(new File(dir, "src/Foo.js").toPath(),
                "Ext.define('My.Foo', {\n    extend: 'My.Base'\n});\n".getBytes(StandardCharsets.UTF_8));
        File file = new File(dir, "docs.json");
        Files.write(file.toPath(), "{\"sources\":[\"src\"],\"outputs\":{\"api\":\"api.json\"}}"
                .getBytes(StandardCharsets.UTF_8));
        DoxiTask task = new DoxiTask();
        task.setProject(new Project());
        task.setProjectFile(file.getPath());
        task.setOutputs("api");
        return task;
    }

    @Test
    public void writesMessagesToLogFile() throws Exception {
        DoxiTask task = task();
        File log = new File(_tmp.getRoot(), "doxi.log");
        task.setLogFile(log.getPath());
        task.execute();
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.startsWith("[WRN] ") && text.endsWith("No doc comment for @class My.Foo"));
        assertTrue(new File(_tmp.getRoot(), "api.json").isFile());
    }

    @Test
    public void warningsFailWithoutLogFile() throws Exception {
        try {
            task().execute();
            throw new AssertionError("no failure");
        } catch (ExBuild e) {
            assertEquals("1 warnings and 0 errors encountered during doxi build.", e.getMessage());
        }
    }
}
