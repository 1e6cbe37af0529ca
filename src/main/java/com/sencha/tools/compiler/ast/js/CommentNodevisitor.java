/*
 * Visits each node's attached comments before the node itself, except for a RootNode, whose
 * comments come after its whole tree.
 */
package com.sencha.tools.compiler.ast.js;

public class CommentNodevisitor<T> extends BaseNodeVisitor<T> {

  @Override
  public void visit(BaseNode node) {

    if (node == null) {
      return;
    }

    if (node instanceof RootNode) {
      super.visit(node);
      for (Comment c : node.getComments()) {
        super.visit(c);
      }
    } else {
      for (Comment c : node.getComments()) {
        super.visit(c);
      }
      super.visit(node);
    }
  }
}
