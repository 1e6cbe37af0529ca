/*
 * Node for a for-in loop that keeps the loop variable, the iterated object and a for-each flag,
 * while the loop body lives in Loop.
 */
package com.sencha.tools.compiler.ast.js;

public class ForInLoop extends Loop {
	private BaseNode _iterator;
	private BaseNode _iteratedObject;
	private boolean _isForEach;

	@Override
	<T> void doVisit(NodeVisitor<T> vis) {
		vis.onForInLoop(this);
	}

	@Override
	public <T> void descend(NodeVisitor<T> vis) {
		vis.visit(_iterator);
		vis.visit(_iteratedObject);

		// The body is visited last, after the iterator and the object, by delegating to
		// Loop.descend.
		super.descend(vis);
	}

	public BaseNode getIterator() {
		return _iterator;
	}

	public void setIterator(BaseNode iterator) {
		this._iterator = iterator;
	}

	public BaseNode getIteratedObject() {
		return _iteratedObject;
	}

	public void setIteratedObject(BaseNode iteratedObject) {
		this._iteratedObject = iteratedObject;
	}

	public boolean isForEach() {
		return _isForEach;
	}

	public void setForEach(boolean isForEach) {
		this._isForEach = isForEach;
	}
}
