/*
 * AST node pairing a parameter name with its default-value expression.
 */
package com.sencha.tools.compiler.ast.js;

public class DefaultParameter extends BaseNode {

    private BaseNode _name;
    private BaseNode _defaultValue;


    @Override
    <T> void doVisit(final NodeVisitor<T> visitor) {
      visitor.onDefaultParameter(this);
    }


    /**
     * Visits the name first, then the default value; either may be null, and BaseNodeVisitor.visit
     * then skips it.
     */
    @Override
    public <T> void descend(final NodeVisitor<T> visitor) {
        visitor.visit(_name);
        visitor.visit(_defaultValue);
    }

    public BaseNode getName() {
        return _name;
    }

    public void setName(BaseNode name) {
        this._name = name;
    }

    public BaseNode getDefaultValue() {
        return _defaultValue;
    }

    public void setDefaultValue(BaseNode defaultValue) {
        this._defaultValue = defaultValue;
    }

}
