package com.sencha.tools.compiler.ast.js;

/**
 * A spread {@code ...expr} in a call, array or object.
 */
public class SpreadExpression extends BaseNode {

    private BaseNode _expr;

    @Override
    <T> void doVisit(NodeVisitor<T> vis) {
        vis.onSpreadExpression(this);
    }

    @Override
    public <T> void descend(NodeVisitor<T> vis) {
        // The operand reaches the visitor even when unset, so visitors must accept null.
        vis.visit(_expr);
    }

    public BaseNode getExpr() {
        return _expr;
    }

    public void setExpr(final BaseNode expr) {
        _expr = expr;
    }
}
