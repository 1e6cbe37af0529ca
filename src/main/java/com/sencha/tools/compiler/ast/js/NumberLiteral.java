package com.sencha.tools.compiler.ast.js;

/**
 * A numeric literal, held as a double.
 */
public class NumberLiteral extends BaseNode {
    /**
     * Plain double, so integer literals are stored as doubles; the number's written form is not
     * kept.
     */
    private double _value;

    @Override
    <T> void doVisit(NodeVisitor<T> vis) {
        vis.onNumberLiteral(this);
    }

    /**
     * A number has no children, so a visitor reaches it only through onNumberLiteral.
     */
    @Override
    public <T> void descend(NodeVisitor<T> vis) {
        // terminal
    }

    public double getValue() {
        return _value;
    }

    /**
     * Returns this node, so a new literal can be made and set in one expression.
     */
    public NumberLiteral setValue(double value) {
        _value = value;
        return this;
    }
}
