/*
 * Parses JavaScript through AstUtil and prints it back with toSource, then checks the result for
 * stability and for specific fragments. Other tests check that syntax errors name the file and
 * line, that the language level chooses the parser, and the helpers that read and build object
 * literals. SRC gathers many statement and expression kinds into one script, so one round trip
 * covers them.
 */
package com.sencha.tools.compiler.ast;

import com.sencha.exceptions.ExParse;
import com.sencha.tools.compiler.ast.js.BaseNode;
import com.sencha.tools.compiler.ast.js.FunctionCall;
import com.sencha.tools.compiler.ast.js.ObjectLiteral;
import com.sencha.tools.compiler.ast.js.RootNode;
import com.sencha.tools.compressors.JsLanguageLevel;

import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class AstUtilTest {

    // one of each statement and expression kind Rhino gives for ES5 (plus let/const)
    private static final String SRC =
        "var a = 1, b;\n" +
        "let c = 'x';\n" +
        "const D = 2;\n" +
        "function f(p, q) {\n" +
        "    outer: for (var i = 0; i < p.length; i++) {\n" +
        "        for (var k in q) { if (k) continue outer; else break; }\n" +
        "    }\n" +
        "    while (a) { a--; }\n" +
        "    do { b = a ? -a : ~a; } while (!b);\n" +
        "    with (q) { b = typeof a + void 0; }\n" +
        "    switch (p) { case 1: b = [1, , 2]; break; default: b = {x: 1, 'y': 2, get z() { return 3; }, set z(v) {}}; }\n" +
        "    try { throw new Error('e'); } catch (e) { debugger; } finally { delete q.x; }\n" +
        "    { b = (a, b) instanceof Object || a in q && a !== b; }\n" +
        "    b = p[0].call(this, /r+e/gi, null, true, false, 1.5e3, function () {});\n" +
        "    a += 1; a >>>= 2; a = -(-a); ;\n" +
        "    return a++ === --b;\n" +
        "}\n";

    @Test
    public void everyKindPrintsBackToEquivalentSource() {
        // Printing, reparsing and printing again must give identical text; that fixed point is
        // what makes the fragment checks meaningful.
        String once = AstUtil.toSource(AstUtil.parse(SRC));
        String twice = AstUtil.toSource(AstUtil.parse(once));
        assertEquals(once, twice);
        // The fragments show the compact printer drops optional spaces, keeps the elision in
        // [1,,2], keeps labels and regex flags, and prints 1.5e3 as 1500.
        for (String part : new String[] { "var a=1,b;", "let c='x';", "const D=2;", "outer:", "continue outer",
                "for(var k in q)", "do{", "with(q)", "case 1:", "default:", "[1,,2]", "get z(){", "set z(v){",
                "catch(e){debugger;", "finally{", "delete q.x", "instanceof Object", "/r+e/gi", "1500",
                "a>>>=2", "-(-a)", "return a++===--b" }) {
            assertTrue(part + " in " + once, once.contains(part));
        }
        // toSource with true gives a different, formatted text, but reparsing it and printing
        // compactly must give the same compact text as before.
        assertEquals(once, AstUtil.toSource(AstUtil.parse(AstUtil.toSource(AstUtil.parse(SRC), true))));
    }

    @Test
    public void commentInDoLoopBodyStaysInTheBody() {
        String src = "do {\n    // step\n    i++;\n} while (i < 3);\n";
        // In the formatted form, the output must equal the input character for character, with the
        // comment still inside the do body and the 4-space indent.
        assertEquals(src, AstUtil.toSource(AstUtil.parse(src), true));
    }

    @Test
    public void syntaxErrorNamesFileAndLine() {
        try {
            AstUtil.parse("var a = 1;\nvar b = ;\n", "app/Bad.js", AstUtil.getDefaultEnvirons());
            fail("no error");
        } catch (ExParse ex) {
            assertTrue(ex.getMessage(), ex.getMessage().contains("app/Bad.js:2"));
        }
    }

    @Test
    public void levelPicksTheParser() {
        // Uses const, an arrow function with a rest parameter and a template literal, all ES6.
        String es6 = "const f = (a, ...b) => `${a}`;";
        assertEquals("const f=(a,...b)=>`${a}`;",
            AstUtil.toSource(AstUtil.parse(es6, "a.js", AstUtil.getDefaultEnvirons(), JsLanguageLevel.ES6)));
        try {
            // At ES5 the same text must be rejected, with the message naming a.js:1.
            AstUtil.parse(es6, "a.js", AstUtil.getDefaultEnvirons(), JsLanguageLevel.ES5);
            fail("Rhino took ES6");
        } catch (ExParse ex) {
            assertTrue(ex.getMessage(), ex.getMessage().contains("a.js:1"));
        }
    }

    @Test
    public void objectPropertiesAndNames() {
        // getFirstNode returns the first FunctionCall in the parsed source, the Ext.define call.
        FunctionCall call = AstUtil.getFirstNode("Ext.define('A.B', {extend: 'C', 'x': 1});", FunctionCall.class);
        assertEquals("Ext.define", AstUtil.resolveName(call.getTarget()));
        Map<String,BaseNode> props = AstUtil.getObjectProperties((ObjectLiteral) call.getArguments().get(1));
        // The quoted key 'x' is listed as plain x, and keys keep their source order.
        assertEquals("[extend, x]", props.keySet().toString());
        // getRight of the created property is the value node true; it is stored under y-z, which
        // is not a valid identifier.
        props.put("y-z", AstUtil.createProperty("z", true).getRight());
        // Worked result: the new key is printed quoted as "y-z" while extend and x stay bare, and
        // the existing 'C' keeps its single quotes.
        assertEquals("{extend:'C',x:1,\"y-z\":true}", AstUtil.toSource(AstUtil.createObjectLiteral(props)));
    }
}
