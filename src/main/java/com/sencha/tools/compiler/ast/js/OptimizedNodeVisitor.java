package com.sencha.tools.compiler.ast.js;

/**
 * A visitor that walks the optimized tree: every node is replaced by its last replacement
 * ({@link BaseNode#getOptimized()}) before it is visited, so passes see each other's changes.
 */
public class OptimizedNodeVisitor<T> extends BaseNodeVisitor<T> {

    @Override
    public void visit(final BaseNode node) {
        // A null child is skipped here, so descend methods may pass fields that are unset.
        if (node != null) {
            super.visit(node.getOptimized());
        }
    }
}
