/*
 * Keeps the thrown expression as its only child; doVisit dispatches to the throw callback and
 * descend visits just that expression.
 */
package com.sencha.tools.compiler.ast.js;

/**
 * A throw statement.
 */
public class ThrowStatement extends BaseNode {
    private BaseNode _expr;

    @Override
    <T> void doVisit(NodeVisitor<T> vis) {
        vis.onThrowStatement(this);
    }

    @Override
    public <T> void descend(NodeVisitor<T> vis) {
        vis.visit(_expr);
    }

    public BaseNode getExpr() {
        return _expr;
    }

    public void setExpr(BaseNode expr) {
        _expr = expr;
    }
}
