package com.sencha.tools.compiler.ast.js;

/**
 * A list of statements with its own scope. Rhino gives plain {@code {...}} statement blocks as
 * Scope, so it prints as a block.
 */
public class Scope extends NodeContainer<BaseNode> {
    /**
     * ScriptNode and RootNode override this with their own callbacks.
     */
    @Override
    <T> void doVisit(NodeVisitor<T> vis) {
        vis.onScope(this);
    }
}
