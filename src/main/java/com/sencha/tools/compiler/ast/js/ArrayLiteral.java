package com.sencha.tools.compiler.ast.js;

/**
 * AST node for an array literal, holding its elements as a {@link NodeContainer}.
 */
public class ArrayLiteral extends NodeContainer<BaseNode> {
    /**
     * The elements are walked by the NodeContainer's descend, which BaseNodeVisitor.onArrayLiteral
     * calls.
     */
    @Override
    <T> void doVisit(final NodeVisitor<T> visitor) {
        visitor.onArrayLiteral(this);
    }
}
