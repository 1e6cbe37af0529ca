/*
 * Two checks of the JavaScript compressor. The first runs the x-compress-js Ant task in-process on
 * a two-line source. Ant's logger is pointed at an in-memory buffer, so the test can read what was
 * logged after the task throws. The second test skips Ant and calls the ES6 compressor directly on
 * a single function.
 */
package com.sencha.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sencha.exceptions.ExParse;
import com.sencha.tools.compressors.JsLanguageLevel;
import com.sencha.tools.compressors.es6.CmdJavascriptCompressor;
import com.sencha.util.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The x-compress-js task fails on a syntax error in its source, reports it with the error's own
 * line and writes no output.
 */
public class CompressJSTest {

    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    @Test
    public void reportsTheLineOfASyntaxError() throws Exception {
        File src = new File(_tmp.getRoot(), "bad.js");
        FileUtil.writeFile(src, "var a = 1;\nvar = ;\n");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DefaultLogger logger = new DefaultLogger();
        // Both of the logger's streams write to the same buffer, so the message is captured
        // whichever stream DefaultLogger picks for it.
        logger.setErrorPrintStream(new PrintStream(out, true));
        logger.setOutputPrintStream(new PrintStream(out, true));
        // At MSG_ERR only error-level messages reach the buffer, which keeps out the task's
        // ordinary progress output.
        logger.setMessageOutputLevel(Project.MSG_ERR);
        Project project = new Project();
        project.setBaseDir(_tmp.getRoot());
        // Without this listener the project's log calls would never reach the buffer.
        project.addBuildListener(logger);
        CompressJS task = new CompressJS();
        task.setProject(project);
        task.setSrcFile(src.getPath());
        task.setOutFile(new File(_tmp.getRoot(), "out.js").getPath());
        try {
            task.execute();
            fail("a syntax error fails the task");
        } catch (ExParse expected) {
        }
        // The buffer doubles as the assertion message, so a failure prints everything that was
        // logged.
        assertTrue(out.toString(), out.toString().contains("Syntax error in unknown-file:2: missing variable name"));
        // The check runs after the exception, so it confirms the failing task left no out.js
        // behind.
        assertTrue(!new File(_tmp.getRoot(), "out.js").exists());
    }

    /**
     * The task's compressor at ES6 renames a local and the computed key that uses it alike.
     */
    @Test
    public void computedKeyFollowsTheRenamedLocal() {
        CmdJavascriptCompressor comp = new CmdJavascriptCompressor();
        comp.setOutputLanguageLevel(JsLanguageLevel.ES6);
        // Worked result: longName becomes a in both the declaration and the computed key [a], 'k'
        // is printed with double quotes, and all optional whitespace and the final semicolon go;
        // trim drops any trailing newline.
        String out = comp.compress("function f() { var longName = 'k'; return {[longName]: 1}; }");
        assertEquals("function f(){var a=\"k\";return{[a]:1}}", out.trim());
    }
}
