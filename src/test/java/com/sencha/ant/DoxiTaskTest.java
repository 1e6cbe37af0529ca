package com.sencha.ant;

import static org.junit.Assert.assertTrue;

import com.sencha.cli.Arguments;
import com.sencha.command.SenchaRunner;
import com.sencha.util.FileUtil;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The x-doxi task through "sencha ant": messages go to the log file when one is set, else
 * warnings fail the build.
 */
public class DoxiTaskTest {

    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    /** Runs x-doxi on a source with one undocumented class; logFile is the attribute, or "". */
    private void doxi(String logFile) {
        File dir = _tmp.getRoot();
        // My.Foo has no doc comment, which gives exactly one warning.
        FileUtil.writeFile(new File(dir, "src/Foo.js"), "Ext.define('My.Foo', {\n    extend: 'My.Base'\n});\n");
        FileUtil.writeFile(new File(dir, "docs.json"), "{\"sources\":[\"src\"],\"outputs\":{\"api\":\"api.json\"}}");
        File build = new File(dir, "build.xml");
        // logFile is pasted into the element unchanged. "" leaves the attribute out.
        FileUtil.writeFile(build, "<project name=\"d\"><taskdef resource=\"com/sencha/ant/antlib.xml\"/><target name=\"d\">"
            + "<x-doxi projectFile=\"${basedir}/docs.json\" outputs=\"api\" " + logFile + "/></target></project>");
        SenchaRunner.run(new Arguments("ant", "-f", build.getPath(), "d"));
    }

    @Test
    public void writesMessagesToLogFile() {
        doxi("logFile=\"${basedir}/doxi.log\"");
        String text = FileUtil.readFile(new File(_tmp.getRoot(), "doxi.log"));
        // Each message line starts with its level tag.
        assertTrue(text, text.startsWith("[WRN] ") && text.endsWith("No doc comment for @class My.Foo"));
        // With a log file set, the warning does not stop api.json from being written.
        assertTrue(new File(_tmp.getRoot(), "api.json").isFile());
    }

    @Test
    public void warningsFailWithoutLogFile() {
        // Without logFile the single warning fails the build, and the count appears in the
        // message.
        SenchaRunner.expectError(() -> doxi(""), "1 warnings and 0 errors encountered during doxi build.");
    }
}
