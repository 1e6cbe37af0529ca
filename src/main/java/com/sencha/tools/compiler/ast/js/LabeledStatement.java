/*
 * Statement node that carries a list of labels and the statement they apply to; descend visits
 * each label in insertion order, then the statement.
 */
package com.sencha.tools.compiler.ast.js;

import java.util.ArrayList;
import java.util.List;

/**
 * \brief AST node for a statement that has one or more labels.
 */
public class LabeledStatement extends BaseNode {
	private BaseNode _statement;
	private List<Label> _labels;

	public LabeledStatement() {
		// The list is created here, so getLabels, addLabel and descend never see null.
		_labels = new ArrayList<>();
	}

	public BaseNode getStatement() {
		return _statement;
	}

	public void setStatement(BaseNode statement) {
		_statement = statement;
	}

	public List<Label> getLabels() {
		return _labels;
	}

	public void addLabel(Label lbl) {
		_labels.add(lbl);
	}

	@Override
	<T> void doVisit(NodeVisitor<T> vis) {
		vis.onLabeledStatement(this);
	}

	@Override
	public <T> void descend(NodeVisitor<T> vis) {
		for (Label lbl : _labels) {
			vis.visit(lbl);
		}
		vis.visit(_statement);
	}
}
