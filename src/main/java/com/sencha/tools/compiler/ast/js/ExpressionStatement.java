/*
 * Statement node wrapping a single expression; descend visits that expression and nothing else,
 * and doVisit reports through onExpressionStatement.
 */
package com.sencha.tools.compiler.ast.js;

public class ExpressionStatement extends BaseNode {
	private BaseNode _expr;

	public BaseNode getExpression() {
		return _expr;
	}

	public void setExpression(BaseNode expr) {
		_expr = expr;
	}

	@Override
	<T> void doVisit(NodeVisitor<T> vis) {
		vis.onExpressionStatement(this);
	}

	@Override
	public <T> void descend(NodeVisitor<T> vis) {
		vis.visit(_expr);
	}
}
