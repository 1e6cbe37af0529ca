/*
 * Checks the Closure-based compressor in three runs: a full minification that also writes a source
 * map, a transpile-only pass that lowers ES6 syntax to ES5, and a parse that fails. Each test
 * builds its own compressor and sets its options and language levels before calling compress.
 * Results are read from the returned string and, for the map, from getSourceMap afterwards.
 */
package com.sencha.tools.compressors.closure;

import com.sencha.exceptions.ExBuild;
import com.sencha.tools.compressors.JsLanguageLevel;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ClosureCompressorTest {

    /**
     * Holds a comment and a local named total; the minified output must contain neither.
     */
    private static final String SRC =
        "function add(first, second) {\n" +
        "    // a comment\n" +
        "    var total = first + second;\n" +
        "    return total;\n" +
        "}\n" +
        "window.result = add(1, 2);\n";

    @Test
    public void minifiesAndWritesSourceMap() {
        ClosureCompressor comp = new ClosureCompressor();
        // These keys give the input and output file names recorded in the map, and the map's own
        // path; the map assertions below look for both file names.
        Map<String, Object> opts = new HashMap<String, Object>();
        opts.put("fileNameFrom", "app.js");
        opts.put("fileNameTo", "app.min.js");
        opts.put("sourceMapOutputPath", "app.min.js.map");
        comp.setOptions(opts);
        comp.setInputLanguageLevel(JsLanguageLevel.ES5);

        String out = comp.compress(SRC);
        assertFalse(out, out.contains("a comment"));
        assertFalse(out, out.contains("total"));
        assertTrue(out, out.length() < SRC.length() / 2);

        // The map is read only after compress has run; "version":3 is the source-map format number
        // the JSON must carry.
        String map = comp.getSourceMap();
        assertTrue(map, map.contains("\"version\":3"));
        assertTrue(map, map.contains("app.js"));
        assertTrue(map, map.contains("app.min.js"));
    }

    @Test
    public void transpileOnlyLowersEs6() {
        ClosureCompressor comp = new ClosureCompressor();
        // Transpile-only with ES6 in and ES5 out lowers the arrow function, let, the default
        // parameter, the template string and the class without minifying, so window.f keeps its
        // name.
        comp.setTranspileOnly(true);
        comp.setInputLanguageLevel(JsLanguageLevel.ES6);
        comp.setOutputLanguageLevel(JsLanguageLevel.ES5);

        String out = comp.compress("let f = (a, b = 2) => `${a}-${b}`;\nclass C extends B {}\nwindow.f = f;\n");
        assertFalse(out, out.contains("=>"));
        assertFalse(out, out.contains("let "));
        assertFalse(out, out.contains("class "));
        // The output must not gain a "use strict" directive.
        assertFalse(out, out.contains("use strict"));
        assertTrue(out, out.contains("window.f"));
        // the helper the transpiled class calls is defined in the output
        assertTrue(out, out.contains("$jscomp.inherits(C, B)"));
        assertTrue(out, out.contains("$jscomp.inherits = function"));
    }

    @Test(expected = ExBuild.class)
    public void syntaxErrorRaises() {
        // Invalid syntax surfaces as ExBuild instead of returning output.
        new ClosureCompressor().compress("var = ;");
    }
}
