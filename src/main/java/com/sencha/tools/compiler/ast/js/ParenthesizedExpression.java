package com.sencha.tools.compiler.ast.js;

/**
 * An expression in parentheses. Callers use both setExpr/getExpr and get/setExpression.
 */
public class ParenthesizedExpression extends BaseNode {
    private BaseNode _expr;

    @Override
    <T> void doVisit(NodeVisitor<T> vis) {
        vis.onParenthesizedExpression(this);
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

    public BaseNode getExpression() {
        return _expr;
    }

    public void setExpression(BaseNode expr) {
        _expr = expr;
    }
}
