/*
 * Node for a new expression, extending a function call with an optional object initializer.
 */
package com.sencha.tools.compiler.ast.js;

public class NewExpression extends FunctionCall {
	// for object initializer as in  (new Point {x:5,y:3})
	private ObjectLiteral _initializer;

	@Override
	<T> void doVisit(NodeVisitor<T> vis) {
		vis.onNewExpression(this);
	}

	@Override
	public <T> void descend(NodeVisitor<T> vis) {
		// The function call parts are visited first; the initializer comes last and only when it
		// is set.
		super.descend(vis);

		if (_initializer != null) {
			vis.visit(_initializer);
		}
	}

	public ObjectLiteral getInitializer() {
		return _initializer;
	}

	public void setInitializer(ObjectLiteral initializer) {
		_initializer = initializer;
	}

}
