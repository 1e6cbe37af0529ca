package com.sencha.tools.compiler.ast.js;

/**
 * AST node for an assignment expression, such as
 * <code>a += foo()</code>.
 * 
 */
public class Assignment extends Infix

{
	/**
	 * The left and right operands are walked by the Infix descend.
	 */
	@Override
	<T> void doVisit(final NodeVisitor<T> vis) {
		vis.onAssignment(this);
	}
}
