package com.sencha.tools.compiler.ast.js;

/**
 * A setter in a class or object: visits name, parameter and body in that order; the static
 * flag is not visited.
 */
public class SetAccessor extends BaseNode {

    private BaseNode _name;
    private BaseNode _parameter;
    private BaseNode _body;
    private boolean _isStatic;

    @Override
    <T> void doVisit(NodeVisitor<T> vis) {
        vis.onSetAccessor(this);
    }

    @Override
    public <T> void descend(NodeVisitor<T> vis) {
        // Keep this order, name then parameter then body, so visitors meet the parts as they
        // appear in source.
        vis.visit(_name);
        vis.visit(_parameter);
        vis.visit(_body);
    }

    public BaseNode getName() {
        return _name;
    }

    public void setName(BaseNode name) {
        _name = name;
    }

    public BaseNode getParameter() {
        return _parameter;
    }

    public void setParameter(BaseNode parameter) {
        _parameter = parameter;
    }

    public BaseNode getBody() {
        return _body;
    }

    public void setBody(BaseNode body) {
        _body = body;
    }

    public boolean isStatic() {
        return _isStatic;
    }

    /**
     * Only read through isStatic; descend does not visit it, so a pass walking the tree never sees
     * the flag.
     */
    public void setStatic(boolean isStatic) {
        _isStatic = isStatic;
    }
}
