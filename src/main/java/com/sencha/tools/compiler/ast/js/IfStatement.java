/*
 * Conditional statement node with a condition, a then branch and an else branch; descend visits
 * them in that order.
 */
package com.sencha.tools.compiler.ast.js;

public class IfStatement extends BaseNode {

	private BaseNode _condition;
	private BaseNode _then;
	private BaseNode _else;

	@Override
	<T> void doVisit(NodeVisitor<T> vis) {
		vis.onIfStatement(this);
	}

	@Override
	public <T> void descend(NodeVisitor<T> vis) {
		vis.visit(_condition);
		vis.visit(_then);
		// The else branch is visited only when one was set, so an if without an else gives just
		// two visits.
		if(_else != null){
			vis.visit(_else);
		}
	}

	public BaseNode getCondition() {
		return _condition;
	}

	public void setCondition(BaseNode condition) {
		this._condition = condition;
	}

	public BaseNode getThen() {
		return _then;
	}

	public void setThen(BaseNode then) {
		this._then = then;
	}

	public BaseNode getElse() {
		return _else;
	}

	public void setElse(BaseNode anElse) {
		this._else = anElse;
	}

}
