/*
 * Childless node type; descend visits nothing and doVisit calls onJumpNode.
 */
package com.sencha.tools.compiler.ast.js;

public class JumpNode extends BaseNode {
	@Override
	<T> void doVisit(NodeVisitor<T> vis) {
		vis.onJumpNode(this);
	}

	@Override
	public <T> void descend(NodeVisitor<T> vis) {

	}

}
