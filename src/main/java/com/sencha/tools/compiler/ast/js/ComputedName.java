package com.sencha.tools.compiler.ast.js;

/**
 * Represents a computed property name in an object initializer or a computed field name in a class.<p/>
 */
public class ComputedName extends Name {

    /**
     * The key expression of a computed name is held here. Only this expression is walked, not any
     * identifier from Name.
     */
    private BaseNode _expr;

    @Override
    <T> void doVisit(NodeVisitor<T> visitor) {
        visitor.onComputedName(this);
    }

    @Override
    public <T> void descend(NodeVisitor<T> visitor) {
      visitor.visit(_expr);
    }

    /**
     * Returns the expression
     * @return the expression
     */
    public BaseNode getExpr() {
        return _expr;
    }

    /**
     * Sets the expression
     * @param expr the expression
     */
    public void setExpr( final BaseNode expr ) {
        _expr = expr;
    }
}
