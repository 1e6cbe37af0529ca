/*
 * Debug visitor that prints the class name of every node it visits, indented one step per nesting
 * depth, and reports Ext.define calls with their class-name string and whether the second-argument
 * object literal has a requires property. It owns a fresh AstVisitorContext: visit raises and
 * lowers indentLevel around the base traversal, and writeln reads that level for its prefix. Its
 * infix handler also rewrites the tree it walks.
 */
package com.sencha.tools.compiler.ast;

import com.sencha.tools.compiler.ast.js.BaseNode;
import com.sencha.tools.compiler.ast.js.BaseNodeVisitor;
import com.sencha.tools.compiler.ast.js.FunctionCall;
import com.sencha.tools.compiler.ast.js.Infix;
import com.sencha.tools.compiler.ast.js.NumberLiteral;
import com.sencha.tools.compiler.ast.js.ObjectLiteral;
import com.sencha.tools.compiler.ast.js.ObjectProperty;
import com.sencha.tools.compiler.ast.js.StringLiteral;
import com.sencha.util.ConsoleUtil;

import java.util.List;

public class EchoVisitor extends BaseNodeVisitor<AstVisitorContext> {

    /**
     * The context must exist before any visit, since visit and writeln both read it.
     */
    public EchoVisitor() {
        setContext(new AstVisitorContext());
    }
    @Override
    public void visit(BaseNode node) {
        // Raised before printing, so a node prints one level deeper than its parent: if the level
        // starts at 0, a root prints at 1 and its children at 2, and the decrement after
        // super.visit restores the parent's level for its siblings.
        getContext().indentLevel++;
        writeln(node.getClass().getSimpleName());
        super.visit(node);
        getContext().indentLevel--;
    }

    @Override
    public void onInfix(Infix node) {
        writeln("InfixExpression : " + node.getOperator());
        BaseNode left = node.getLeft();
        BaseNode right = node.getRight();

        // Each NumberLiteral operand is replaced by a new NumberLiteral holding 1234.56, so
        // running this visitor changes the numbers in the AST and not only prints it.
        if (left instanceof NumberLiteral) {
            node.setLeft(new NumberLiteral().setValue(1234.56));
        }
        if (right instanceof NumberLiteral) {
            node.setRight(new NumberLiteral().setValue(1234.56));
        }
    }

    @Override
    public void onFunctionCall(FunctionCall node) {
        // Only a call whose target AstUtil resolves to exactly Ext.define is reported.
        String name = AstUtil.resolveName(node.getTarget());
        if ("Ext.define".equals(name)) {
            writeln("FOUND EXT DEFINE!!");
            List<BaseNode> args = node.getArguments();
            // Both argument reads assume the call has at least two arguments; the class name is
            // printed only when the first one is a string literal.
            if (args.get(0) instanceof StringLiteral) {
                String className = ((StringLiteral) args.get(0)).getValue();
                writeln("ClassName : " + className);
            }

            if (args.get(1) instanceof ObjectLiteral) {
                writeln("USING LITERAL STYLE");
                ObjectLiteral obj = (ObjectLiteral) args.get(1);
                // Each property key is resolved to a name, and every key equal to requires prints
                // one line.
                for(ObjectProperty prop : obj.getElements()) {
                    String propName = AstUtil.resolveName(prop.getLeft());
                    if ("requires".equals(propName)) {
                        writeln("HAS A REQUIRES ATTRIBUTE");
                    }
                }
            }


        }
        // Runs for every call, matched or not, so the base visitor's handling still applies.
        super.onFunctionCall(node);
    }



    /**
     * Prefixes the line with the context's indent string for the current level.
     */
    protected void writeln(String line) {
        ConsoleUtil.echo("%s%s", getContext().getIndentString(), line);
    }
}
