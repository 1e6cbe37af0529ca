/*
 * One import specifier with an import name and a destination node; doVisit reports it through
 * onImportSpecifier.
 */
package com.sencha.tools.compiler.ast.js;

public class ImportSpecifier extends BaseNode {
	private BaseNode _importName;
	private BaseNode _destination;

	@Override
	<T> void doVisit(NodeVisitor<T> vis) {
		vis.onImportSpecifier(this);
	}

	@Override
	public <T> void descend(NodeVisitor<T> vis) {
		// Unlike ExportSpecifier, this visits the destination before the import name.
		vis.visit(_destination);
		vis.visit(_importName);
	}

	public BaseNode getImportName() {
		return _importName;
	}

	public void setImportName(BaseNode importName) {
		this._importName = importName;
	}

	public BaseNode getDestination() {
		return _destination;
	}

	public void setDestination(BaseNode destination) {
		this._destination = destination;
	}
}
