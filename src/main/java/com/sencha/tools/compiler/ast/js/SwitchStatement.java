package com.sencha.tools.compiler.ast.js;

/**
 * A switch statement: the expression is visited first, then the cases.
 */
public class SwitchStatement extends NodeContainer<SwitchCase> {
    private BaseNode _expr;

    @Override
    <T> void doVisit(NodeVisitor<T> vis) {
        vis.onSwitchStatement(this);
    }

    @Override
    public <U> void descend(NodeVisitor<U> vis) {
        // The discriminant is visited before any case, matching the order JavaScript evaluates
        // them in.
        vis.visit(_expr);
        super.descend(vis);
    }

    public BaseNode getExpr() {
        return _expr;
    }

    public void setExpr(BaseNode expr) {
        _expr = expr;
    }
}
