/*
 * Label node holding a name string; as a JumpNode subclass it inherits the empty descend, so it
 * has no children to visit.
 */
package com.sencha.tools.compiler.ast.js;

public class Label extends JumpNode {
	private String _name;

	@SuppressWarnings("unused")
	public Label () {}

	public Label (String name) {
		_name = name;
	}

	@Override
	<T> void doVisit(NodeVisitor<T> vis) {
		vis.onLabel(this);
	}

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

}
