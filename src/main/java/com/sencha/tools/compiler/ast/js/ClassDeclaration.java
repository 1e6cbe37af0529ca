/*
 * AST node for a class declaration: a name, an optional superclass, and interface and element
 * lists built up one add call at a time. descend visits the name, then the superclass, then the
 * interfaces, then the elements, each list in insertion order.
 */
package com.sencha.tools.compiler.ast.js;

import java.util.ArrayList;
import java.util.List;

public class ClassDeclaration extends BaseNode {

    private BaseNode _name;
    private BaseNode _superClass;
    private List<BaseNode> _interfaces;
    private List<BaseNode> _elements;

    @Override
    <T> void doVisit(final NodeVisitor<T> visitor) {
      visitor.onClassDeclaration(this);
    }

    @Override
    public <T> void descend(final NodeVisitor<T> visitor) {
        visitor.visit(getName());
        visitor.visit(getSuperClass());
        if( this._interfaces != null ) {
          for( BaseNode node: _interfaces ) {
            visitor.visit(node);
          }
        }
        if( this._elements != null ) {
          for( BaseNode node: _elements ) {
            visitor.visit(node);
          }
        }
    }

    public BaseNode getName() {
        return _name;
    }

    public void setName(BaseNode name) {
        this._name = name;
    }

    public BaseNode getSuperClass() {
        return _superClass;
    }

    public void setSuperClass(BaseNode superClass) {
        this._superClass = superClass;
    }

    public void addInterface(BaseNode iface) {
        if( this._interfaces == null ) {
          this._interfaces = new ArrayList<BaseNode>();
          
        }
        this._interfaces.add(iface);
    }

    public void addElement(BaseNode element) {
        if( this._elements == null ) {
          this._elements = new ArrayList<BaseNode>();
        }
        _elements.add(element);
    }

    /**
     * Both lists are created on the first add, so getInterfaces and getElements return null rather
     * than an empty list until something is added. The returned list is the node's own, so editing
     * it changes what descend visits.
     */
    public List<BaseNode> getInterfaces() {
        return _interfaces;
    }

    public List<BaseNode> getElements() {
        return _elements;
    }
}
