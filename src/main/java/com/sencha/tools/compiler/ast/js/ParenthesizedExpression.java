package com.sencha.tools.compiler.ast.js;

/**
 * An expression in parentheses. The converters set it with setExpr; callers read it with
 * getExpression.
 */
public class ParenthesizedExpression extends BaseNode {
    private BaseNode _expr;

    @Override
    <T> void doVisit(NodeVisitor<T> vis) {
        vis.onParenthesizedExpression(this);
    }

    @Override
    public <T> void descend(NodeVisitor<T> vis) {
        // The expression is passed even when unset, so the visitor receives null unless it skips
        // it.
        vis.visit(_expr);
    }

    public void setExpr(BaseNode expr) {
        _expr = expr;
    }

    public BaseNode getExpression() {
        return _expr;
    }
}
