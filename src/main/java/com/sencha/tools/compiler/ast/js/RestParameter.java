/*
 * Holds one child, the target after the dots: doVisit hands the node to the visitor's rest
 * callback, and descend visits that target alone.
 */
package com.sencha.tools.compiler.ast.js;

/**
 * A rest parameter or rest element {@code ...target}.
 */
public class RestParameter extends BaseNode {

    private BaseNode _target;

    @Override
    <T> void doVisit(NodeVisitor<T> vis) {
        vis.onRestParameter(this);
    }

    @Override
    public <T> void descend(NodeVisitor<T> vis) {
        vis.visit(_target);
    }

    public BaseNode getTarget() {
        return _target;
    }

    public void setTarget(final BaseNode target) {
        _target = target;
    }
}
