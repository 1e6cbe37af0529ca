package com.sencha.tools.compiler.ast.js;

/**
 * AST node type representing an empty expression.
 * Can occur (for example) in the init, condition, and
 * increment clauses of a {@link ForLoop}.
 *
 */
public class EmptyExpression extends ValueLiteral
{
  /**
   * This has no children, and the default visitor does nothing with it.
   */
  @Override
  <T> void doVisit(final NodeVisitor<T> vis) {
    vis.onEmptyExpression(this);
  }
}
