package com.sencha.tools.compiler.ast.js;

/**
 * A script: the base of functions and of the root node.
 */
public class ScriptNode extends Scope {
    @Override
    <T> void doVisit(NodeVisitor<T> vis) {
        // RootNode overrides this, so the root file reaches onRootNode instead.
        vis.onScriptNode(this);
    }
}
