/*
 * Parses short scripts, swaps some nodes for replacements through setOptimized from a visitor, and
 * prints compact output. The output shows that the printer emits the replacement in place of the
 * node, adds parentheses where precedence needs them, and drops list entries replaced by an empty
 * expression.
 */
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

public class SourceBuilderTest {

    /**
     * Pretty output keeps comments, while compact output strips them.
     */
    private static String print(BaseNode node, boolean pretty) {
        SourceBuilder sb = new SourceBuilder();
        sb.setPretty(pretty);
        sb.setStripComments(!pretty);
        return sb.print(node);
    }

    @Test
    public void replacementsGetParenthesesAndDroppedListEntries() {
        RootNode root = AstUtil.parse("x = true.toString(); f(a, 'b', c); g(['b'], {p: 1, b: 2});");
        new BaseNodeVisitor<Object>() {
            @Override
            public void onKeywordLiteral(KeywordLiteral node) {
                // Each true becomes !0. Because member access binds tighter than the unary
                // operator, it prints as (!0).toString().
                Unary not = new Unary();
                not.setOperator(Operators.NOT);
                not.setOperand(new NumberLiteral().setValue(0));
                node.setOptimized(not);
            }

            @Override
            public void onStringLiteral(StringLiteral node) {
                if ("b".equals(node.getValue())) {
                    // Replacing 'b' with an EmptyExpression drops the entry and its comma, so
                    // f(a,'b',c) becomes f(a,c) and ['b'] becomes [].
                    node.setOptimized(new EmptyExpression());
                }
            }

            @Override
            public void onObjectProperty(ObjectProperty node) {
                // The property whose key resolves to b is removed, turning {p:1,b:2} into {p:1}.
                if ("b".equals(AstUtil.resolveName(node.getLeft()))) {
                    node.setOptimized(new EmptyExpression());
                }
            }
        }.visit(root);
        assertEquals("x=(!0).toString();f(a,c);g([],{p:1});", print(root, false));
    }

    @Test
    public void foldedNegativeInfinityKeepsItsGrouping() {
        RootNode root = AstUtil.parse("x = a / 2;");
        new BaseNodeVisitor<Object>() {
            @Override
            public void onNumberLiteral(NumberLiteral node) {
                // The literal 2 becomes negative infinity, which prints as -1/0. Without the
                // parentheses, a/-1/0 would parse as (a/-1)/0.
                node.setValue(Double.NEGATIVE_INFINITY);
            }
        }.visit(root);
        assertEquals("x=a/(-1/0);", print(root, false));
    }
}
