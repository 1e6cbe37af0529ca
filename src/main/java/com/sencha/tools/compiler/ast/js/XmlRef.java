/*
 * AST node carrying a namespace Name; visitors get onXmlRef for it, and descend never visits the
 * namespace.
 */
package com.sencha.tools.compiler.ast.js;

public class XmlRef extends BaseNode{

	@Override
	<T> void doVisit(NodeVisitor<T> vis) {
		vis.onXmlRef(this);
	}

	@Override
	public <T> void descend(NodeVisitor<T> vis) {
		
	}

	public Name getNamespace() {
		return _namespace;
	}

	public void setNamespace(Name val) {
		_namespace = val;
	}

	private Name _namespace;
}
