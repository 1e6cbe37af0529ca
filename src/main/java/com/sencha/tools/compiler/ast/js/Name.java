/*
 * Identifier node whose text is the value held by ValueLiteral; getIdentifier and setIdentifier
 * just forward to getValue and setValue.
 */
package com.sencha.tools.compiler.ast.js;

public class Name extends ValueLiteral {

	public Name(){
	}
	public Name(String value){
		this();
		setValue(value);
	}

	@Override
	<T> void doVisit(NodeVisitor<T> vis) {
		vis.onName(this);
	}

	public String getIdentifier() {
		return getValue();
	}

	public void setIdentifier(String identifier) {
		setValue(identifier);
	}
}
