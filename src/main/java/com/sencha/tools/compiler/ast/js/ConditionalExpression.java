package com.sencha.tools.compiler.ast.js;

/**
 * AST node for the ternary operator.
 */
public class ConditionalExpression
        extends BaseNode {

    private BaseNode _test;
    private BaseNode _true;
    private BaseNode _false;

    @Override
    <T> void doVisit(final NodeVisitor<T> visitor) {
      visitor.onConditionalExpression(this);
    }

    @Override
    public <T> void descend(final NodeVisitor<T> visitor) {
        // The test is visited first, then the true branch, then the false branch, matching source
        // order.
        visitor.visit(_test);
        visitor.visit(_true);
        visitor.visit(_false);
    }

    /**
     * Returns the test expression.
     *
     * @return the expression
     */
    public BaseNode getTest() {
        return _test;
    }

    /**
     * Sets the test expression.
     *
     * @param test the expression.
     */
    public void setTest(final BaseNode test) {
        _test = test;
    }

    /**
     * Returns the expression evaluated if the test expression is true.
     *
     * @return the expression evaluated if the test expression is true
     */
    public BaseNode getTrue() {
        return _true;
    }

    /**
     * Sets the expression evaluated if the test expression is true.
     *
     * @param ifTrue the expression.
     */
    public void setTrue(final BaseNode ifTrue) {
        _true = ifTrue;
    }

    /**
     * Returns the expression evaluated if the test expression is false.
     *
     * @return the expression evaluated if the test expression is false
     */
    public BaseNode getFalse() {
        return _false;
    }

    /**
     * Sets the expression evaluated if the test expression is false.
     *
     * @param ifFalse the expression.
     */
    public void setFalse(final BaseNode ifFalse) {
        this._false = ifFalse;
    }
}
