/*
 * Function node with an optional name, a parameter list, a body, an optional member expression,
 * and flags for kind, static, async, generator and optional. Traversal visits the name if present,
 * then each parameter in order, then the body, then the member expression.
 */
package com.sencha.tools.compiler.ast.js;

import java.util.ArrayList;
import java.util.List;

public class FunctionNode extends ScriptNode {
	/**
	 * Starts empty so descend can loop over it with no null check; addParam appends, which keeps
	 * parameters in the order they are added.
	 */
	private List<BaseNode> _params = new ArrayList<BaseNode>();
	private Name _name;
	private BaseNode _body;
	private BaseNode _memberExpr;
	private boolean _isExpressionClosure;
	/**
	 * Defaults to Standard until setFunctionType picks Arrow or Member.
	 */
	private FunctionType _functionType = FunctionType.Standard;
	private boolean _static;
	private boolean _async = false;
	private boolean _generator = false;
	private boolean _optional = false;

	public FunctionType getFunctionType() {
		return _functionType;
	}

	public void setFunctionType(FunctionType functionType) {
		this._functionType = functionType;
	}

	public void setStatic(boolean aStatic) {
		_static = aStatic;
	}

	public boolean isStatic() {
		return _static;
	}

	public void setAsync(boolean async) {
		_async = async;
	}

	public boolean isAsync() {
		return _async;
	}

	public void setGenerator(boolean generator) {
		_generator = generator;
	}

	public boolean isGenerator() {
		return _generator;
	}

	public void setOptional(boolean optional) {
		_optional = optional;
	}

	public boolean isOptional() {
		return _optional;
	}

	public enum FunctionType {
		Standard,
		Arrow,
		Member;
	}

	@Override
	<T> void doVisit(NodeVisitor<T> vis) {
		vis.onFunctionNode(this);
	}

	@Override
	public <T> void descend(NodeVisitor<T> vis) {
		if (_name != null) {
			vis.visit(_name);
		}

		for (BaseNode param : _params) {
			vis.visit(param);
		}

		vis.visit(_body);

		// The member expression is visited only when it is set and the function is not flagged as
		// an expression closure; with that flag on, it is skipped even if present.
		if(!isExpressionClosure() && _memberExpr != null){
			vis.visit(_memberExpr);
		}
	}

	public List<BaseNode> getParams() {
		return _params;
	}

	public void addParam(BaseNode param) {
		_params.add(param);
	}

	public Name getName() {
		return _name;
	}

	/**
	 * Returns the identifier text of the name node, or null for a function that has no name.
	 */
	public String getFunctionName() {
		return _name == null ? null : _name.getValue();
	}

	public void setName(Name name) {
		this._name = name;
	}

	public BaseNode getBody() {
		return _body;
	}

	public void setBody(BaseNode body) {
		this._body = body;
	}

	public BaseNode getMemberExpr() {
		return _memberExpr;
	}

	public void setMemberExpr(BaseNode memberExpr) {
		_memberExpr = memberExpr;
	}

	public boolean isExpressionClosure() {
		return _isExpressionClosure;
	}

	public void setExpressionClosure(boolean isExpressionClosure) {
		this._isExpressionClosure = isExpressionClosure;
	}

}
