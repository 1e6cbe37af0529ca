/*
 * Checks class selection and ordering in the compile pipeline. One test drives "compile" through
 * SenchaRunner over a small class path written to a temporary folder and inspects the concatenated
 * file; the other calls SourceFileDependencySorter directly on a class path scope twenty times in
 * a row. Both write My.Child extending My.Base, so the expected dependency order is known.
 */
package com.sencha.command.compile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sencha.cli.Arguments;
import com.sencha.command.SenchaRunner;
import com.sencha.tools.compiler.CompilerContext;
import com.sencha.tools.compiler.sources.ClassPathScope;
import com.sencha.tools.compiler.sources.SourceFileDependencySorter;
import com.sencha.util.FileUtil;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class ConcatenateCommandTest {

    /**
     * "sencha compile -classpath=src exclude -all and include -class=My.Child -recursive and
     * concatenate": the class and what it requires, in dependency order.
     */
    @Test
    public void concatenatesAClassAndItsRequirements() throws Exception {
        // getCanonicalFile resolves symbolic links and relative parts, so the paths handed to -cw
        // and -classpath are in one form.
        File dir = Files.createTempDirectory("cc").toFile().getCanonicalFile();
        File src = new File(dir, "src");
        // The @define Ext directive marks this file as the one that provides Ext.
        FileUtil.writeFile(new File(src, "Ext.js"), "// @define Ext\nvar Ext = {define: function () {}};\n");
        FileUtil.writeFile(new File(src, "My/Base.js"), "Ext.define('My.Base', {value: 1});\n");
        FileUtil.writeFile(new File(src, "My/Child.js"), "Ext.define('My.Child', {extend: 'My.Base'});\n");
        // Nothing requires My.Other, so after "exclude -all" it must stay out of the output.
        FileUtil.writeFile(new File(src, "My/Other.js"), "Ext.define('My.Other', {other: 2});\n");
        File out = new File(dir, "out/all.js");

        // The steps joined by "and" run left to right: exclude -all empties the selection, include
        // -recursive adds My.Child and what it requires (My.Base through extend), and concatenate
        // writes that selection to out.
        SenchaRunner.run(new Arguments("-cw", dir.getPath(), "compile", "-classpath=" + src.getPath(),
                "exclude", "-all", "and",
                "include", "-recursive", "-class=My.Child", "and",
                "concatenate", "-output-file=" + out.getPath()));

        String text = FileUtil.readFile(out);
        // indexOf finds the first match; with Base first its define line comes before Child's, but
        // with Child first the Child line, which also holds 'My.Base', would put child before base
        // and fail the check.
        int base = text.indexOf("My.Base'"), child = text.indexOf("My.Child'");
        assertTrue(text, base >= 0 && child > base);
        assertTrue(text, !text.contains("My.Other"));
    }

    /**
     * Sorts that follow each other quickly, as in one build, each keep every file.
     */
    @Test
    public void everySortKeepsEveryFile() throws Exception {
        File src = Files.createTempDirectory("cc").toFile().getCanonicalFile();
        FileUtil.writeFile(new File(src, "My/Base.js"), "Ext.define('My.Base', {value: 1});\n");
        FileUtil.writeFile(new File(src, "My/Child.js"), "Ext.define('My.Child', {extend: 'My.Base'});\n");
        // The scope is built once and reused, so every round sorts the same two files.
        ClassPathScope scope = new CompilerContext(null).createClassPathScope(src.getPath());
        for (int i = 0; i < 20; i++) {
            // A size under 2 in any round would mean that sort dropped a file.
            assertEquals(2, new SourceFileDependencySorter().sortByDependencies(scope.getAllSourceFiles(), scope).size());
        }
    }
}
