/*
 * Builds one class with a tpl string through the compile chain with optimize
 * -xtemplate-precompile, then runs the concatenated output in Rhino against a minimal Ext object.
 * The script calls the template function the compiler generated and the test compares what it
 * writes with the expected filled text.
 */
package com.sencha.command.compile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sencha.cli.Arguments;
import com.sencha.command.SenchaRunner;
import com.sencha.util.FileUtil;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

public class OptimizeCommandTest {

    /**
     * "compile ... optimize -xtemplate-precompile and concatenate": a "tpl" property becomes a
     * compiled template whose function fills {name} and {a.b} fields around the literal text.
     */
    @Test
    public void precompilesTemplates() throws Exception {
        File dir = Files.createTempDirectory("opt").toFile().getCanonicalFile();
        File src = new File(dir, "src");
        FileUtil.writeFile(new File(src, "My/View.js"), "Ext.define('My.View', {tpl: '<b>{name}</b> {a.b}!'});\n");
        File out = new File(dir, "out/all.js");

        SenchaRunner.run(new Arguments("-cw", dir.getPath(), "compile", "-classpath=" + src.getPath(),
                "include", "-all", "and",
                "optimize", "-xtemplate-precompile", "and",
                "concatenate", "-output-file=" + out.getPath()));

        String text = FileUtil.readFile(out);
        // The output must mark the template as compiled before it is run below.
        assertTrue(text, text.contains("compiled: true"));
        Context cx = Context.enter();
        try {
            Scriptable scope = cx.initStandardObjects();
            // This Ext.XTemplate keeps its second argument as cfg and Ext.define keeps the class
            // body, so once all.js has run, Ext.view.tpl.cfg.fn is the generated function.
            cx.evaluateString(scope, "var Ext = {XTemplate: function (html, cfg) { this.cfg = cfg; },"
                    + " define: function (name, body) { Ext.view = body; }};", "stub", 1, null);
            cx.evaluateString(scope, text, "all.js", 1, null);
            // The call passes an output array, the data values, then null and two 1s; with name
            // 'Ann' and a.b 3 the literal parts and filled fields join to "<b>Ann</b> 3!".
            Object filled = cx.evaluateString(scope, "var out = [];"
                    + " Ext.view.tpl.cfg.fn(out, {name: 'Ann', a: {b: 3}}, null, 1, 1); out.join('')",
                    "check", 1, null);
            assertEquals("<b>Ann</b> 3!", Context.toString(filled));
        } finally {
            // Context.enter binds a context to the current thread; exit in finally releases it
            // even when an evaluation or assertion throws.
            Context.exit();
        }
    }
}
