package com.sencha.tools.compiler.ast.js;

/**
 * A {@code continue} statement.
 */
public class ContinueStatement
        extends BaseNode {

    private BaseNode _label;

    @Override
    <T> void doVisit(final NodeVisitor<T> visitor) {
      visitor.onContinueStatement(this);
    }

    @Override
    public <T> void descend(final NodeVisitor<T> visitor) {
        // The label is optional; a null label means an unlabeled continue.
        if (_label != null) {
            visitor.visit(_label);
        }
    }

    /**
     * Returns the target label, may be {@code null}
     *
     * @return the target label, may be {@code null}
     */
    public BaseNode getLabel() {
        return _label;
    }

    /**
     * Sets the target label.
     *
     * @param label the label.  Can be {@code null}.
     */
    public void setLabel(final BaseNode label) {
        this._label = label;
    }
}
