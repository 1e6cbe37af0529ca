/*
 * Keeps a template literal's optional tag and its ordered parts; descend visits the tag first,
 * then each element in the order they were added, so visitors meet text portions and substitutions
 * in sequence.
 */
package com.sencha.tools.compiler.ast.js;

import java.util.ArrayList;
import java.util.List;

/**
 * A template literal: the optional tag (operand), then the elements, which alternate between
 * portions of text and substitutions.
 */
public class TemplateLiteralExpression extends BaseNode {

    private BaseNode _operand;
    private List<BaseNode> _elements = new ArrayList<BaseNode>();

    @Override
    <T> void doVisit(NodeVisitor<T> vis) {
        vis.onTemplateLiteralExpression(this);
    }

    @Override
    public <T> void descend(NodeVisitor<T> vis) {
        vis.visit(_operand);
        for (BaseNode element : _elements) {
            vis.visit(element);
        }
    }

    public BaseNode getOperand() {
        return _operand;
    }

    public void setOperand(BaseNode operand) {
        _operand = operand;
    }

    public List<BaseNode> getElements() {
        return _elements;
    }

    /**
     * Null elements are dropped, so the list never holds null and callers may pass an absent part
     * without checking it first.
     */
    public void addElement(BaseNode element) {
        if (element != null) {
            _elements.add(element);
        }
    }
}
