/*
 * Getter accessor node with a name, a return type and a body, plus a static flag; doVisit reports
 * it through onGetAccessor.
 */
package com.sencha.tools.compiler.ast.js;

public class GetAccessor extends BaseNode {

	private BaseNode _name;
	private BaseNode _body;
	private BaseNode _returnType;
	private boolean _isStatic;

	@Override
	<T> void doVisit(NodeVisitor<T> vis) {
		vis.onGetAccessor(this);
	}

	@Override
	public <T> void descend(NodeVisitor<T> vis) {
		// Children are visited as name, then return type, then body; the static flag is a plain
		// value and is not traversed.
		vis.visit(_name);
		vis.visit(_returnType);
		vis.visit(_body);
	}

	public BaseNode getName() {
		return _name;
	}

	public void setName(BaseNode name) {
		this._name = name;
	}

	public BaseNode getBody() {
		return _body;
	}

	public void setBody(BaseNode body) {
		this._body = body;
	}

	public BaseNode getReturnType() {
		return _returnType;
	}

	public void setReturnType(BaseNode returnType) {
		this._returnType = returnType;
	}

	public boolean isStatic() {
		return _isStatic;
	}

	public void setStatic(boolean isStatic) {
		this._isStatic = isStatic;
	}

}
