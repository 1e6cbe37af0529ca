package com.sencha.tools.compiler.ast.js;

/**
 * One property of an object literal: left is the key, right the value. The operator is COLON
 * for a plain property, GET/SET for accessors and METHOD for a method shorthand.
 */
public class ObjectProperty extends Infix {
    /**
     * Check the operator before treating a property as a plain key and value pair.
     */
    @Override
    <T> void doVisit(NodeVisitor<T> vis) {
        vis.onObjectProperty(this);
    }
}
