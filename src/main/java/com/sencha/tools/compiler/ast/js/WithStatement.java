/*
 * Keeps the object expression and the governed statement as two children; descend visits the
 * expression before the statement, and doVisit dispatches to the with-statement callback.
 */
package com.sencha.tools.compiler.ast.js;

/**
 * A with statement: the object expression, then the statement.
 */
public class WithStatement extends BaseNode {
    private BaseNode _expr;
    private BaseNode _statement;

    @Override
    <T> void doVisit(NodeVisitor<T> vis) {
        vis.onWithStatement(this);
    }

    @Override
    public <T> void descend(NodeVisitor<T> vis) {
        vis.visit(_expr);
        vis.visit(_statement);
    }

    public BaseNode getExpr() {
        return _expr;
    }

    public void setExpr(BaseNode expr) {
        _expr = expr;
    }

    public BaseNode getStatement() {
        return _statement;
    }

    public void setStatement(BaseNode statement) {
        _statement = statement;
    }
}
