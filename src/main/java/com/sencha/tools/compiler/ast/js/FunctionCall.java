/*
 * Represents a call expression as a target node plus an ordered argument list, and joins the
 * visitor walk: doVisit routes to onFunctionCall, while descend hands the children back to visit.
 */
package com.sencha.tools.compiler.ast.js;

import java.util.ArrayList;
import java.util.List;

/**
 * A call: the target is visited first, then the arguments in order.
 */
public class FunctionCall extends BaseNode {
    private BaseNode _target;
    private List<BaseNode> _arguments = new ArrayList<BaseNode>();

    @Override
    <T> void doVisit(NodeVisitor<T> vis) {
        vis.onFunctionCall(this);
    }

    @Override
    public <T> void descend(NodeVisitor<T> vis) {
        vis.visit(_target);
        for (BaseNode arg : _arguments) {
            vis.visit(arg);
        }
    }

    public BaseNode getTarget() {
        return _target;
    }

    public void setTarget(BaseNode target) {
        _target = target;
    }

    /**
     * Returns the node's own list rather than a copy, so edits made through it change this call's
     * arguments.
     */
    public List<BaseNode> getArguments() {
        return _arguments;
    }

    public void addArgument(BaseNode arg) {
        _arguments.add(arg);
    }
}
