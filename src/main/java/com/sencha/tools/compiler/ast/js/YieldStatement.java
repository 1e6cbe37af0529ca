/*
 * AST node for a yield with an optional value node; visitors get onYieldStatement, and descend
 * visits the value only when one is set.
 */
package com.sencha.tools.compiler.ast.js;

public class YieldStatement extends BaseNode {
	
	@Override
	<T> void doVisit(NodeVisitor<T> vis) {
		vis.onYieldStatement(this);
	}

	@Override
	public <T> void descend(NodeVisitor<T> vis) {
		if (_value != null){
			vis.visit(_value);
		}
	}
			
	public BaseNode getValue() {
		return _value;
	}
	
	public void setValue(BaseNode value)	{
		_value = value;
	}


	private BaseNode _value;
}
