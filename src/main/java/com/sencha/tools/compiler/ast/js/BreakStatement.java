package com.sencha.tools.compiler.ast.js;

/**
 * An AST node representing a break statement.<p/>
 * <pre>
 *  BreakStatement      :   break [no LineTerminator here] [label?]
 *                      ;
 * </pre>
 */
public class BreakStatement
        extends BaseNode {

    private Name _label;


    /**
     * {@inheritDoc}
     */
    @Override
    <T> void doVisit(final NodeVisitor<T> visitor) {
      visitor.onBreakStatement(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public <T> void descend(final NodeVisitor<T> visitor) {
        // The label is optional and is visited only when it is present.
        if (_label != null) {
            visitor.visit(_label);
        }
    }

    /**
     * Returns the break label.
     *
     * @return an Name, or {@code null} if not present
     */
    public Name getLabel() {
        return _label;
    }

    /**
     * Sets the break label.
     *
     * @param label the label to break to. Can be {@code null}
     */
    public void setLabel(final Name label) {
        _label = label;
    }
}
