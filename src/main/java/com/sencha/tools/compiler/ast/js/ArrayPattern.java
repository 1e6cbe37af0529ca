package com.sencha.tools.compiler.ast.js;

/**
 * AST node for an array pattern. The ArrayPattern node extends {@link ArrayLiteral}
 * and is visited separately from plain array literals.
 */
public class ArrayPattern extends ArrayLiteral {

    /**
     * This override routes patterns to onArrayPattern instead of onArrayLiteral, so visitors can
     * tell destructuring targets from literals.
     */
    @Override
    <T> void doVisit(final NodeVisitor<T> visitor) {
        visitor.onArrayPattern(this);
    }
}
