/*
 * Binary expression node made of a left operand, a right operand and an Operators value.
 */
package com.sencha.tools.compiler.ast.js;

public class Infix extends BaseNode {

	private BaseNode _left;
	private BaseNode _right;
	private Operators _operator;

	@Override
	<T> void doVisit(NodeVisitor<T> vis) {
		vis.onInfix(this);
	}

	@Override
	public <T> void descend(NodeVisitor<T> vis) {
		// Only the two operands are visited, left before right; the operator is a plain value, not
		// a child node.
		vis.visit(_left);
		vis.visit(_right);
	}

	public BaseNode getLeft() {
		return _left;
	}

	public void setLeft(BaseNode left) {
		this._left = left;
	}

	public BaseNode getRight() {
		return _right;
	}

	public void setRight(BaseNode right) {
		this._right = right;
	}

	public Operators getOperator() {
		return _operator;
	}

	public void setOperator(Operators operator) {
		this._operator = operator;
	}

}
