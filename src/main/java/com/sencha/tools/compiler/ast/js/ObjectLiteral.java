package com.sencha.tools.compiler.ast.js;

/**
 * An object literal; its elements are the properties in source order.
 */
public class ObjectLiteral extends NodeContainer<ObjectProperty> {
    /**
     * Subclasses such as ObjectPattern override this to get their own callback.
     */
    @Override
    <T> void doVisit(NodeVisitor<T> vis) {
        vis.onObjectLiteral(this);
    }
}
