package com.sencha.tools.compiler.ast.js;

/**
 * AST node for a loop inside an array comprehension -- subclass of
 * {@link ForInLoop}.
 */
public class ArrayComprehensionLoop extends ForInLoop {

  @Override
  <T> void doVisit(final NodeVisitor<T> vis) {
    vis.onArrayComprehensionLoop(this);
  }

  /**
   * Only the iterator and the iterated object are visited; this override replaces the loop's own
   * descend, so no body is walked.
   */
  @Override
  public <T> void descend(final NodeVisitor<T> vis) {
    vis.visit(getIterator());
    vis.visit(getIteratedObject());
  }
}
