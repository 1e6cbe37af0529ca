/*
 * Base loop node that holds the body; subclasses visit their own parts first and then call this
 * descend for the body.
 */
package com.sencha.tools.compiler.ast.js;

public class Loop extends BaseNode {
	private BaseNode _body;

	public BaseNode getBody() {
		return _body;
	}

	public void setBody(BaseNode body) {
		_body = body;
	}

	@Override
	<T> void doVisit(NodeVisitor<T> vis) {
		vis.onLoop(this);
	}

	@Override
	public <T> void descend(NodeVisitor<T> vis) {
		// A null body is skipped, so nothing is visited.
		if (_body != null){
			vis.visit(_body);
		}
	}
}
