/*
 * Comment node that only overrides doVisit, dispatching to onLineComment.
 */
package com.sencha.tools.compiler.ast.js;

public class LineComment extends Comment {
	@Override
	void doVisit(NodeVisitor vis) {
		vis.onLineComment(this);
	}
}
