package com.sencha.tools.compiler.ast.js;

/**
 * AST node type for multi-line comments.
 *
 */
public class BlockComment extends Comment {

    /**
     * Ignored by the default visitor; a subclass must override onBlockComment to see it.
     */
    @Override
    <T> void doVisit(final NodeVisitor<T> visitor) {
      visitor.onBlockComment(this);
    }
}
