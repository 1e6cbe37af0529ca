/*
 * One export specifier with two child nodes, an imported name and a destination; descend visits
 * them in that order, and doVisit reports the node through onExportSpecifier.
 */
package com.sencha.tools.compiler.ast.js;

public class ExportSpecifier extends BaseNode {
	private BaseNode _importedName;
	private BaseNode _destination;

	@Override
	<T> void doVisit(NodeVisitor<T> vis) {
		vis.onExportSpecifier(this);
	}

	@Override
	public <T> void descend(NodeVisitor<T> vis) {
		vis.visit(_importedName);
		vis.visit(_destination);
	}

	public BaseNode getImportedName() {
		return _importedName;
	}

	public void setImportedName(BaseNode importedName) {
		this._importedName = importedName;
	}

	public BaseNode getDestination() {
		return _destination;
	}

	public void setDestination(BaseNode destination) {
		this._destination = destination;
	}
}
