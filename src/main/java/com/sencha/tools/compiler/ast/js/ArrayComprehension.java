package com.sencha.tools.compiler.ast.js;

import java.util.ArrayList;
import java.util.List;

/**
 * AST node for a JavaScript array comprehension, with a {@code loops} list
 * containing one or more loop nodes, an optional {@code filter} expression,
 * and a {@code result} expression.
 */
public class ArrayComprehension
    extends Scope
{
    private BaseNode _result;
    /**
     * A raw ArrayList, created empty, so the list is never null even before any loop is added.
     */
    private List<BaseNode> _loops = new ArrayList();
    private BaseNode _filter;

    /**
     * {@inheritDoc}
     */
    <T> void doVisit(NodeVisitor<T> vis) {
        vis.onArrayComprehension(this);
    }

    /**
     * {@inheritDoc}
     */
    public <T> void descend(NodeVisitor<T> vis) {
        // Children are visited in the order result, loops, filter; visitors that track scope or
        // emit output depend on this order.
        vis.visit(_result);
        // Loops are visited in insertion order, which is the order addLoop was called.
        for (BaseNode loop: _loops) {
            vis.visit(loop);
        }
        // The filter is optional, but the visitor's visit also skips a null node on its own.
        if (_filter != null) {
            vis.visit(_filter);
        }
    }

    /**
     * Returns the filter expression, or {@code null} if absent
     * @return the filter expression
     */
    public BaseNode getFilter() {
        return _filter;
    }

    /**
     * Sets the filter expression, or {@code null} if absent
     * @param filter the filter expression
     */
    public void setFilter(BaseNode filter) {
        _filter = filter;
    }

    /**
     * Returns the result expression
     * @return the result expression
     */
    public BaseNode getResult() {
        return _result;
    }

    /**
     * Sets the result expression
     * @param result the result expression
     */
    public void setResult(BaseNode result) {
        this._result = result;
    }

    /**
     * Returns the list of loop nodes, in the order they were added.
     * @return a list of loop nodes
     */
    public List<BaseNode> getLoops() {
        // The live list is returned, so callers that add to or remove from it change this node's
        // loops.
        return _loops;
    }

    /**
     * Adds a loop to the list.
     * @param loop a loop expression
     */
    public void addLoop(BaseNode loop) {
        _loops.add(loop);
    }
}
