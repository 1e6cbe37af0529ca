/*
 * Pairs a declared target with its optional initial value; descend visits the target before the
 * initializer, and the owning declaration sets this node's parent when it is added.
 */
package com.sencha.tools.compiler.ast.js;

/**
 * One declared variable: the target (a name or a pattern), then the optional initializer.
 */
public class VariableInitializer extends BaseNode {
    private BaseNode _target;
    /**
     * Null when the variable is declared without a value.
     */
    private BaseNode _initializer;

    @Override
    <T> void doVisit(NodeVisitor<T> vis) {
        vis.onVariableInitializer(this);
    }

    @Override
    public <T> void descend(NodeVisitor<T> vis) {
        vis.visit(_target);
        vis.visit(_initializer);
    }

    public BaseNode getTarget() {
        return _target;
    }

    public void setTarget(BaseNode target) {
        _target = target;
    }

    public BaseNode getInitializer() {
        return _initializer;
    }

    public void setInitializer(BaseNode initializer) {
        _initializer = initializer;
    }
}
