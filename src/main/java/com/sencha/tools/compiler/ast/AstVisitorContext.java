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
                // Parents are compared by identity; a parent already on the stack becomes the top
                // again, and any other parent is pushed.
                if (currParent != lastParent) {
                    int depth = _parents.size() - 1;
                    while (depth >= 0 && _parents.get(depth) != currParent) {
                        depth--;
                    }
                    if (depth >= 0) {
                        _parents.setSize(depth + 1);
                    } else {
                        _parents.push(currParent);
                    }
                }
            }
        }
        updateIndentLevel();
    }
}
