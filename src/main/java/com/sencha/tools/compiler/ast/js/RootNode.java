package com.sencha.tools.compiler.ast.js;

/**
 * The root of a parsed file: its elements are the top-level statements, and comments that no
 * statement claimed hang on it.
 */
public class RootNode extends ScriptNode {
    /**
     * Overrides ScriptNode's dispatch, so a visitor sees onRootNode, not onScriptNode.
     */
    @Override
    <T> void doVisit(NodeVisitor<T> vis) {
        vis.onRootNode(this);
    }
}
