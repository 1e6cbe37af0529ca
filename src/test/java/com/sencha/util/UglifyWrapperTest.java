package com.sencha.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.Assume;
import org.junit.Test;

/**
 * js/uglify-wrapper.js runs npm's uglify-js (the org.webjars.npm:uglify-js jar) under Rhino, as
 * UglifyCompressor loads it.
 */
public class UglifyWrapperTest {

    @Test
    public void minifiesAndReportsSyntaxErrors() {
        // The test is skipped when the uglify-js webjar is not on the classpath.
        Assume.assumeNotNull(getClass().getClassLoader().getResource(
            "META-INF/maven/org.webjars.npm/uglify-js/pom.properties"));
        JavaScriptHost host = new JavaScriptHost(false, 9);
        host.load(new File(Locator.getBaseDir(), "js"), "uglify-wrapper.js");

        Map<String, Object> options = new HashMap<String, Object>();
        // The unused variable is dropped and the parameters get short names.
        assertEquals("function foo(o,f){return o+f}foo(1,2);",
            host.call("compressWithUglify", "function foo(a, b) { var unused = 1; return a + b; }\nfoo(1, 2);", options));

        // classic script code parses (not as a strict module)
        assertEquals("with(o)x=1;", host.call("compressWithUglify", "with (o) { x = 1; }", options));

        // a build's compressor options reach uglify-js; ones it does not know are left out
        options.put("mangle", false);
        options.put("unknown", 1);
        // With mangle off the names stay as written. The unknown option causes no error.
        assertEquals("function foo(alpha,beta){return alpha+beta}",
            host.call("compressWithUglify", "function foo(alpha, beta) { return alpha + beta; }", options));

        try {
            host.call("compressWithUglify", "function (", options);
            fail("syntax error expected");
        } catch (RuntimeException ex) {
            // Syntax errors surface as a RuntimeException whose message carries uglify-js's own
            // text.
            assertTrue(ex.getMessage(), ex.getMessage().contains("uglify-js: Name expected"));
        }
    }
}
