/*
 * Parses one ES2015 snippet at the ES6 level into this project's JavaScript AST and flattens the
 * tree with a visitor. The first test checks that each construct maps to its node type the
 * expected number of times, along with names, comments, line, file name, declaration keywords,
 * quote style and parent links. The second prints the tree back through SourceBuilder in compact
 * form with comments stripped. The third expects ExParse on invalid syntax.
 */
package com.sencha.tools.compiler.ast;

import com.sencha.exceptions.ExParse;
import com.sencha.tools.compiler.ast.js.ArrayPattern;
import com.sencha.tools.compiler.ast.js.BaseNode;
import com.sencha.tools.compiler.ast.js.BaseNodeVisitor;
import com.sencha.tools.compiler.ast.js.ClassDeclaration;
import com.sencha.tools.compiler.ast.js.DefaultParameter;
import com.sencha.tools.compiler.ast.js.ForOfLoop;
import com.sencha.tools.compiler.ast.js.FunctionNode;
import com.sencha.tools.compiler.ast.js.GetAccessor;
import com.sencha.tools.compiler.ast.js.ObjectPattern;
import com.sencha.tools.compiler.ast.js.RestParameter;
import com.sencha.tools.compiler.ast.js.RootNode;
import com.sencha.tools.compiler.ast.js.SpreadExpression;
import com.sencha.tools.compiler.ast.js.StringLiteral;
import com.sencha.tools.compiler.ast.js.TemplateLiteralExpression;
import com.sencha.tools.compiler.ast.js.TemplateSubstitution;
import com.sencha.tools.compiler.ast.js.VariableDeclaration;
import com.sencha.tools.compressors.JsLanguageLevel;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class BasicClosureConverterTest {

    /**
     * Each construct the test counts appears exactly once, so the counts can be exact. The Java
     * escape leaves 'it\'s' in the JavaScript source.
     */
    static final String ES2015 =
        "/** The shape */\n" +
        "class Shape extends Base {\n" +
        "    constructor(name = 'x', ...rest) { super(name); this.parts = [...rest]; }\n" +
        "    get area() { return 0; }\n" +
        "}\n" +
        "const area = (s) => s.area, label = `area: ${area(new Shape())}`;\n" +
        "let {a, b: c} = obj, [d, , e] = list;\n" +
        "for (const p of list) { f(p, 'it\\'s'); }\n";

    /**
     * Adds a node before super.visit descends into it, so the root comes first. Null nodes are
     * skipped but still passed on to the base visitor.
     */
    private static List<BaseNode> collect(BaseNode root) {
        final List<BaseNode> nodes = new ArrayList<BaseNode>();
        new BaseNodeVisitor<Object>() {
            @Override
            public void visit(BaseNode node) {
                if (node != null) {
                    nodes.add(node);
                }
                super.visit(node);
            }
        }.visit(root);
        return nodes;
    }

    /**
     * Keeps the order of the input list and casts each match to the requested type.
     */
    private static <T> List<T> ofType(List<BaseNode> nodes, Class<T> cls) {
        List<T> found = new ArrayList<T>();
        for (BaseNode node : nodes) {
            if (cls.isInstance(node)) {
                found.add(cls.cast(node));
            }
        }
        return found;
    }

    @Test
    public void convertsEs2015Syntax() {
        RootNode root = new BasicClosureConverter().parse(ES2015, "shape.js", JsLanguageLevel.ES6);
        List<BaseNode> nodes = collect(root);

        ClassDeclaration cls = ofType(nodes, ClassDeclaration.class).get(0);
        assertEquals("Shape", AstUtil.resolveName(cls.getName()));
        assertEquals("Base", AstUtil.resolveName(cls.getSuperClass()));
        assertEquals(1, ofType(nodes, GetAccessor.class).size());
        assertEquals("/** The shape */", cls.getComments().get(0).getValue());
        // lines are zero-based, as on the Rhino side
        assertEquals(1, cls.getLine());
        assertEquals("shape.js", cls.getFileName());

        // Only (s) => s.area is an arrow function. The constructor and the getter are counted as
        // other function types.
        int arrows = 0;
        for (FunctionNode fn : ofType(nodes, FunctionNode.class)) {
            if (fn.getFunctionType() == FunctionNode.FunctionType.Arrow) {
                arrows++;
            }
        }
        assertEquals(1, arrows);
        assertEquals(1, ofType(nodes, DefaultParameter.class).size());
        assertEquals(1, ofType(nodes, RestParameter.class).size());
        assertEquals(1, ofType(nodes, SpreadExpression.class).size());
        assertEquals(1, ofType(nodes, TemplateLiteralExpression.class).size());
        assertEquals(1, ofType(nodes, TemplateSubstitution.class).size());
        assertEquals(1, ofType(nodes, ObjectPattern.class).size());
        assertEquals(1, ofType(nodes, ArrayPattern.class).size());
        assertEquals(1, ofType(nodes, ForOfLoop.class).size());

        List<String> keywords = new ArrayList<String>();
        for (VariableDeclaration decl : ofType(nodes, VariableDeclaration.class)) {
            keywords.add(decl.getKeyword());
        }
        // The three declarations are the const with area and label, the let with both patterns,
        // and the const p in the for-of loop.
        assertEquals("[const, let, const]", keywords.toString());

        boolean unescaped = false;
        for (StringLiteral str : ofType(nodes, StringLiteral.class)) {
            // The literal keeps its unescaped value and records its original single quote.
            unescaped |= "it's".equals(str.getValue()) && str.getQuoteCharacter() == '\'';
        }
        assertTrue(unescaped);

        // Every node except the root must have its parent set.
        for (BaseNode node : nodes) {
            if (node != root) {
                assertNotNull(node.getClass().getSimpleName(), node.getParent());
            }
        }
    }

    @Test
    public void printsBackThroughSourceBuilder() {
        RootNode root = new BasicClosureConverter().parse(ES2015, "shape.js", JsLanguageLevel.ES6);
        SourceBuilder sb = new SourceBuilder();
        sb.setPretty(false);
        sb.setStripComments(true);
        String out = sb.print(root);
        // The shorthand {a} is printed as a:a. A trailing semicolon before a closing brace is
        // dropped, and the string is re-escaped with its original quote.
        assertEquals("class Shape extends Base{constructor(name='x',...rest){super(name);this.parts=[...rest]}"
            + "get area(){return 0}}const area=(s)=>s.area,label=`area: ${area(new Shape())}`;"
            + "let{a:a,b:c}=obj,[d,,e]=list;for(const p of list){f(p,'it\\'s')}", out);

        // A generator with yield* and a bare yield must round-trip exactly.
        String generator = "function*g(){yield*other();yield}";
        RootNode gen = new BasicClosureConverter().parse(generator, "gen.js", JsLanguageLevel.ES6);
        assertEquals(generator, sb.print(gen));
    }

    @Test(expected = ExParse.class)
    public void syntaxErrorRaises() {
        new BasicClosureConverter().parse("let = => ;", "bad.js", JsLanguageLevel.ES6);
    }
}
