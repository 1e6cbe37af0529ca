/*
 * Writes a small source tree and a page whose x-compile block loads one class, then runs an Ant
 * build file through the in-process runner. It checks that the output holds the required class but
 * not the unreferenced one.
 */
package com.sencha.ant;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sencha.cli.Arguments;
import com.sencha.command.SenchaRunner;
import com.sencha.util.FileUtil;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The x-sencha-compile task, run through "sencha ant", compiles a page with its nested classpath
 * and page elements.
 */
public class SenchaCompileTaskTest {

    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    @Test
    public void compilesAPageFromTheClasspath() throws Exception {
        File dir = _tmp.getRoot();
        // Ext.js supplies the Ext global that the other three files call when they load.
        FileUtil.writeFile(new File(dir, "src/Ext.js"), "// @tag core\n// @define Ext\nvar Ext = {define: function () {}};\n");
        // Foo requires My.Bar, so Bar can reach the output only through that dependency; nothing
        // refers to My.Unused, and the test expects it to be left out.
        FileUtil.writeFile(new File(dir, "src/Foo.js"), "Ext.define('My.Foo', {requires: ['My.Bar']});\n");
        FileUtil.writeFile(new File(dir, "src/Bar.js"), "Ext.define('My.Bar', {});\n");
        FileUtil.writeFile(new File(dir, "src/Unused.js"), "Ext.define('My.Unused', {});\n");
        // The script tag inside the x-compile comment markers names Foo.js as the page's entry
        // point.
        FileUtil.writeFile(new File(dir, "index.html"),
            "<html><head>\n<!-- <x-compile> -->\n<script src=\"src/Foo.js\"></script>\n<!-- </x-compile> -->\n</head></html>\n");
        File build = new File(dir, "build.xml");
        FileUtil.writeFile(build, "<project name=\"c\"><taskdef resource=\"com/sencha/ant/antlib.xml\"/><target name=\"c\">"
            + "<x-sencha-compile><classpath value=\"${basedir}/src\"/>"
            + "<page inputPage=\"${basedir}/index.html\" outputPage=\"${basedir}/out/index.html\"/>"
            + "</x-sencha-compile></target></project>");
        SenchaRunner.run(new Arguments("ant", "-f", build.getPath(), "c"));
        // all-classes.js is read from out/, the folder of the output page.
        String classes = FileUtil.readFile(new File(dir, "out/all-classes.js"));
        assertTrue(classes, classes.contains("My.Bar") && !classes.contains("My.Unused"));
        // Relative to the process working directory: no folder of this name may be left there
        // after the run.
        assertFalse(new File("sencha-compile-temp-dir").exists());
    }
}
