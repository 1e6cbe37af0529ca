/*
 * Wraps the one expression inside a substitution; doVisit dispatches to the substitution callback
 * and descend visits that expression, which the enclosing template keeps among its elements.
 */
package com.sencha.tools.compiler.ast.js;

/**
 * A {@code ${expr}} substitution inside a template literal.
 */
public class TemplateSubstitution extends BaseNode {

    private BaseNode _expr;

    @Override
    <T> void doVisit(NodeVisitor<T> vis) {
        vis.onTemplateSubstitution(this);
    }

    @Override
    public <T> void descend(NodeVisitor<T> vis) {
        vis.visit(_expr);
    }

    public BaseNode getExpr() {
        return _expr;
    }

    public void setExpr(final BaseNode expr) {
        _expr = expr;
    }
}
