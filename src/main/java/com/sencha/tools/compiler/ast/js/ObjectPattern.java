package com.sencha.tools.compiler.ast.js;

/**
 * A destructuring object pattern; same shape as an object literal, visited separately.
 */
public class ObjectPattern extends ObjectLiteral {
    /**
     * Dispatches to onObjectPattern, not onObjectLiteral, so visitors can tell patterns from
     * literals.
     */
    @Override
    <T> void doVisit(NodeVisitor<T> vis) {
        vis.onObjectPattern(this);
    }
}
