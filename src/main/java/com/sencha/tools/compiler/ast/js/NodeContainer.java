/*
 * Generic base for nodes that hold an ordered list of children of type T and visit them in list
 * order.
 */
package com.sencha.tools.compiler.ast.js;

import java.util.ArrayList;
import java.util.List;

public abstract class NodeContainer<T extends BaseNode> extends BaseNode {
    private List<T> _elements = new ArrayList<>();

    public List<T> getElements() {
        return _elements;
    }

    public void addElement(T child) {
        // Null children are dropped; any other child gets this container as its parent before it
        // is appended.
        if (child != null) {
            child.setParent(this);
            getElements().add(child);
        }
    }

    @Override
    public <U> void descend(NodeVisitor<U> vis) {
        for (BaseNode child : getElements()) {
            vis.visit(child);
        }
    }

    /**
     * Replaces the list as given, without setting the parents of its elements.
     */
    public void setElements(List<T> elements) {
        _elements = elements;
    }
}
