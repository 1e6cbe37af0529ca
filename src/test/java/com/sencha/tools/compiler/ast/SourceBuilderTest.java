package com.sencha.tools.compiler.ast;

import com.sencha.tools.compiler.ast.js.BaseNode;
import com.sencha.tools.compiler.ast.js.BaseNodeVisitor;
import com.sencha.tools.compiler.ast.js.EmptyExpression;
import com.sencha.tools.compiler.ast.js.KeywordLiteral;
import com.sencha.tools.compiler.ast.js.ObjectProperty;
import com.sencha.tools.compiler.ast.js.NumberLiteral;
import com.sencha.tools.compiler.ast.js.Operators;
import com.sencha.tools.compiler.ast.js.RootNode;
import com.sencha.tools.compiler.ast.js.StringLiteral;
import com.sencha.tools.compiler.ast.js.Unary;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SourceBuilderTest {

    private static final String SRC =
        "/** Doc. */\n" +
        "Ext.define('My.Foo', {\n" +
        "    config: { a: 1.0, s: 'it\\'s\\n' },\n" +
        "    get x() { return this._x; },\n" +
        "    run: function (a, b) {\n" +
        "        var x = a + +b, y = a - -b, r = /a+/g;\n" +
        "        for (var i = 0; i < a.length; i++) { if (i in a) continue; }\n" +
        "        if (a) if (b) x = 1; else x = 2;\n" +
        "        switch (x) { case 1: y = 3; break; default: y = 4; }\n" +
        "        try { throw new Error('e'); } catch (e) { y = e; } finally { x = null; }\n" +
        "        do { y++; } while (y < 10);\n" +
        "        return typeof a === 'undefined' ? void 0 : new (f())() + 1..toString();\n" +
        "    }\n" +
        "});\n" +
        "// end\n";

    private static String print(BaseNode node, boolean pretty) {
        SourceBuilder sb = new SourceBuilder();
        sb.setPretty(pretty);
        sb.setStripComments(!pretty);
        return sb.print(node);
    }

    @Test
    public void prettyAndCompactReparseToTheSameCompactForm() {
        RootNode root = AstUtil.parse(SRC);
        String pretty = print(root, true);
        String compact = print(root, false);
        assertTrue(pretty, pretty.startsWith("/** Doc. */\nExt.define('My.Foo', {\n    config: {\n        a: 1,"));
        assertTrue(pretty, pretty.endsWith("});\n// end\n"));
        assertTrue(compact, compact.contains("var x=a+ +b,y=a- -b,r=/a+/g;"));
        assertTrue(compact, compact.contains("s:'it\\'s\\n'"));
        assertTrue(compact, compact.contains("return typeof a==='undefined'?void 0:new(f())()+(1).toString()}"));
        assertEquals(compact, print(AstUtil.parse(pretty), false));
        assertEquals(compact, print(AstUtil.parse(compact), false));
    }

    @Test
    public void replacementsGetParenthesesAndDroppedListEntries() {
        RootNode root = AstUtil.parse("x = true.toString(); f(a, 'b', c); g(['b'], {p: 1, b: 2});");
        new BaseNodeVisitor<Object>() {
            @Override
            public void onKeywordLiteral(KeywordLiteral node) {
                Unary not = new Unary();
                not.setOperator(Operators.NOT);
                not.setOperand(new NumberLiteral().setValue(0));
                node.setOptimized(not);
            }

            @Override
            public void onStringLiteral(StringLiteral node) {
                if ("b".equals(node.getValue())) {
                    node.setOptimized(new EmptyExpression());
                }
            }

            @Override
            public void onObjectProperty(ObjectProperty node) {
                if ("b".equals(AstUtil.resolveName(node.getLeft()))) {
                    node.setOptimized(new EmptyExpression());
                }
            }
        }.visit(root);
        assertEquals("x=(!0).toString();f(a,c);g([],{p:1});", print(root, false));
    }
}
