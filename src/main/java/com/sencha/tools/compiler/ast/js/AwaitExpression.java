/*
 * AST node wrapping one awaited expression; descend visits it, and BaseNodeVisitor.visit skips it
 * when null.
 */
package com.sencha.tools.compiler.ast.js;

public class AwaitExpression extends BaseNode {

  private BaseNode _expr;

  @Override
  <T> void doVisit(NodeVisitor<T> vis) {
    vis.onAwaitExpression(this);
  }

  @Override
  public <T> void descend(NodeVisitor<T> vis) {
    vis.visit(_expr);
  }

  public BaseNode getExpr() {
    return _expr;
  }

  public void setExpr( final BaseNode expr ) {
    _expr = expr;
  }
}
