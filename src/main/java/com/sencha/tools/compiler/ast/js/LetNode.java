/*
 * Scope node for a let form, holding a variable declaration and an optional body.
 */
package com.sencha.tools.compiler.ast.js;

public class LetNode extends Scope {
	private VariableDeclaration _variables;
	private BaseNode _body;

	@Override
	<T> void doVisit(NodeVisitor<T> vis) {
		vis.onLetNode(this);
	}

	@Override
	public <T> void descend(NodeVisitor<T> vis) {
		vis.visit(_variables);

		// The variables are always visited; the body is visited only when set, so a let with no
		// body gives one visit.
		if (_body != null){
			vis.visit(_body);
		}
	}

	public VariableDeclaration getVariables() {
		return _variables;
	}

	public void setVariables(VariableDeclaration variables) {
		this._variables = variables;
	}

	public BaseNode getBody() {
		return _body;
	}

	public void setBody(BaseNode body) {
		_body = body;
	}
}
