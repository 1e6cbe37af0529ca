package com.sencha.tools.compiler.ast.js;

/**
 * Visits initializer, condition and increment in that order, then the body.
 */
public class ForLoop extends Loop {
	private BaseNode _initializer;	// init expression in normal "for" loop
	private BaseNode _condition;		// conditional expression in normal "for" loop
	private BaseNode _increment;	// increment expression in normal "for" loop

	public BaseNode getInitializer() {
		return _initializer;
	}

	public void setInitializer(BaseNode initializer) {
		this._initializer = initializer;
	}

	public BaseNode getCondition() {
		return _condition;
	}

	public void setCondition(BaseNode condition) {
		this._condition = condition;
	}

	public BaseNode getIncrement() {
		return _increment;
	}

	public void setIncrement(BaseNode increment) {
		this._increment = increment;
	}

	@Override
	<T> void doVisit(NodeVisitor<T> vis) {
		vis.onForLoop(this);
	}

	@Override
	public <T> void descend(NodeVisitor<T> vis) {
		// Any of the three header parts may be null, and each is still passed to the visitor.
		vis.visit(_initializer);
		vis.visit(_condition);
		vis.visit(_increment);

		super.descend(vis);
	}
}
