/*
 * Holds a unary operator, its single operand and a postfix flag; descend visits only the operand,
 * so the operator and flag are data for printers and passes, not children.
 */
package com.sencha.tools.compiler.ast.js;

/**
 * A unary expression such as {@code !a}, {@code typeof a} or {@code a++}.
 */
public class Unary extends BaseNode {
    private BaseNode _operand;
    private Operators _operator;
    /**
     * True for a trailing operator such as a++; false, the default, puts the operator before the
     * operand.
     */
    private boolean _postfix;

    @Override
    <T> void doVisit(NodeVisitor<T> vis) {
        vis.onUnary(this);
    }

    @Override
    public <T> void descend(NodeVisitor<T> vis) {
        vis.visit(_operand);
    }

    public BaseNode getOperand() {
        return _operand;
    }

    public void setOperand(BaseNode operand) {
        _operand = operand;
    }

    public Operators getOperator() {
        return _operator;
    }

    public void setOperator(Operators operator) {
        _operator = operator;
    }

    public boolean isPostfix() {
        return _postfix;
    }

    public void setPostfix(boolean postfix) {
        _postfix = postfix;
    }
}
