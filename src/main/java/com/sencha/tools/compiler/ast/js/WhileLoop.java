/*
 * Adds the loop condition to the base loop node; descend visits the condition first, then hands
 * off to the base descend, so the condition comes before the rest.
 */
package com.sencha.tools.compiler.ast.js;

/**
 * A while loop: the condition is visited, then the body.
 */
public class WhileLoop extends Loop {
    private BaseNode _condition;

    @Override
    <T> void doVisit(NodeVisitor<T> vis) {
        vis.onWhileLoop(this);
    }

    @Override
    public <T> void descend(NodeVisitor<T> vis) {
        vis.visit(_condition);
        super.descend(vis);
    }

    public BaseNode getCondition() {
        return _condition;
    }

    public void setCondition(BaseNode condition) {
        _condition = condition;
    }
}
