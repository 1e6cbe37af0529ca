package com.sencha.tools.compiler.ast.js;

/**
 * A dotted property access {@code left.right}; the operator is GETPROP.
 */
public class PropertyGet extends Infix {
    /**
     * NameOptimization may replace this node with an ElementGet when the property name is
     * reserved.
     */
    @Override
    <T> void doVisit(NodeVisitor<T> vis) {
        vis.onPropertyGet(this);
    }
}
