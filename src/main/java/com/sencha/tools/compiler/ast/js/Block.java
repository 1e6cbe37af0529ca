package com.sencha.tools.compiler.ast.js;

/**
 * A statement block, consisting of child statements inside curly braces.
 */
public class Block extends NodeContainer<com.sencha.tools.compiler.ast.js.BaseNode>
{
    /**
     * The statements are walked in container order by the NodeContainer descend.
     */
    @Override
    <T> void doVisit(final NodeVisitor<T> visitor) {
      visitor.onBlock(this);
    }
}
