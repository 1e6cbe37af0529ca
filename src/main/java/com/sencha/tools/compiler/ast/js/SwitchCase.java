package com.sencha.tools.compiler.ast.js;

/**
 * One case of a switch: the expression (null for {@code default:}), then its statements as
 * elements.
 */
public class SwitchCase extends NodeContainer<BaseNode> {
    private BaseNode _expression;

    @Override
    <T> void doVisit(NodeVisitor<T> vis) {
        vis.onSwitchCase(this);
    }

    @Override
    public <U> void descend(NodeVisitor<U> vis) {
        // The expression comes before the statements; for default it is null and passed to the
        // visitor as is.
        vis.visit(_expression);
        super.descend(vis);
    }

    public BaseNode getExpression() {
        return _expression;
    }

    public void setExpression(BaseNode expression) {
        _expression = expression;
    }
}
