package com.sencha.tools.compiler.ast;

import java.util.Stack;

import org.mozilla.javascript.ast.AstNode;

public class AstVisitorContext {
    public String indentString = "  ";
    public int indentLevel = 0;

    public Stack<AstNode> _parents = new Stack<>();

    public String getIndentString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i< indentLevel; i++) {
          sb.append(indentString);
        }
        return sb.toString();
    }

    protected void updateIndentLevel() {
        // One indent unit per tracked parent.
        indentLevel = _parents.size();
    }

    // Tracks the chain of parents seen while visiting; the indent level follows its depth.
    public void checkParent(final AstNode node) {
        AstNode currParent = node.getParent();
        // On the first visit, a root node without a parent leaves the stack empty and the indent
        // at zero.
        if (_parents.empty()) {
            if (currParent != null) {
                _parents.push(currParent);
            }
            updateIndentLevel();
            return;
        }
        AstNode lastParent = _parents.peek();

        if (lastParent == null) {
            if (currParent != null) {
                _parents.push(currParent);
            }
        } else {
            if (currParent == null) {
                // Only a node with no parent pops, and it removes just one level.
                _parents.pop();
            } else {
                // Parents are compared by identity, so any parent other than the top one is
                // pushed, and a parent already on the stack is not searched for.
                if (currParent != lastParent) {
                    _parents.push(currParent);
                }
            }
        }
        updateIndentLevel();
    }
}
