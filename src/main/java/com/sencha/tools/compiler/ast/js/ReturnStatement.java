package com.sencha.tools.compiler.ast.js;

/**
 * A return statement; the value is null for a bare {@code return}.
 */
public class ReturnStatement extends BaseNode {
    private BaseNode _returnValue;

    @Override
    <T> void doVisit(NodeVisitor<T> vis) {
        vis.onReturnStatement(this);
    }

    @Override
    public <T> void descend(NodeVisitor<T> vis) {
        // For a bare return this visits null, which OptimizedNodeVisitor skips.
        vis.visit(_returnValue);
    }

    public BaseNode getReturnValue() {
        return _returnValue;
    }

    public void setReturnValue(BaseNode returnValue) {
        _returnValue = returnValue;
    }
}
