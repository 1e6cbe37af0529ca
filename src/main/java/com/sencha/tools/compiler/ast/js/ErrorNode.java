/*
 * AST node carrying an error message; it has no children, so descend visits nothing and the
 * visitor only receives onError.
 */
package com.sencha.tools.compiler.ast.js;

public class ErrorNode extends BaseNode {
	private String _message;

	@Override
	<T> void doVisit(NodeVisitor<T> vis) {
		vis.onError(this);
	}

	@Override
	public <T> void descend(NodeVisitor<T> vis) {

	}

	public String getMessage() {
		return(_message);
	}

	public void setMessage(String message) {
		_message = message;
	}
}
