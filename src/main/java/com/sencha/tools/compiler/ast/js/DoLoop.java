/*
 * AST node for a do...while loop that adds a condition to Loop; descend walks Loop's children
 * first and then the condition.
 */
package com.sencha.tools.compiler.ast.js;

/**
 * AST node for do...while loop<p>
 *
 */
public class DoLoop extends Loop {

    private BaseNode _condition;

    public BaseNode getCondition() {
        return _condition;
    }

    public void setCondition(BaseNode condition) {
        this._condition = condition;
    }

    @Override
    <T> void doVisit(final NodeVisitor<T> visitor) {
      visitor.onDoLoop(this);
    }

    @Override
    public <T> void descend(final NodeVisitor<T> visitor) {
        super.descend(visitor);
        visitor.visit(_condition);
    }
}
