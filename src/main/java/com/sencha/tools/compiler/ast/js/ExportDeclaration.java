/*
 * Export statement node with an optional declaration, an optional source node, a lazily created
 * list of export specifiers, and default and export-all flags. Traversal visits the declaration,
 * then the source, then each specifier in the order it was added.
 */
package com.sencha.tools.compiler.ast.js;

import java.util.ArrayList;
import java.util.List;

public class ExportDeclaration extends BaseNode {
	private BaseNode _declaration;
	private BaseNode _from;
	private List<BaseNode> _exportSpecifiers;

	private boolean _isDefault;
	private boolean _isExportAll;

	@Override
	<T> void doVisit(NodeVisitor<T> vis) {
		vis.onExportDeclaration(this);
	}

	@Override
	public <T> void descend(NodeVisitor<T> vis) {
		vis.visit(_declaration);
		vis.visit(_from);

		// The list stays null until the first addExportSpecifier call, so this guard is what lets
		// an export with no specifiers be traversed.
		if(_exportSpecifiers != null){
			for(BaseNode node : _exportSpecifiers){
				vis.visit(node);
			}
		}

	}

	public BaseNode getDeclaration() {
		return _declaration;
	}

	public void setDeclaration(BaseNode declaration) {
		this._declaration = declaration;
	}

	public BaseNode getFrom() {
		return _from;
	}

	public void setFrom(BaseNode from) {
		this._from = from;
	}

	public boolean isDefault(){
		return _isDefault;
	}

	public void setDefault(boolean aDefault){
		_isDefault = aDefault;
	}

	public boolean isExportAll() {
		return _isExportAll;
	}

	public void setExportAll(boolean exportAll) {
		_isExportAll = exportAll;
	}

	/**
	 * Returns null, not an empty list, when no specifier was ever added.
	 */
	public List<BaseNode> getExportSpecifiers() {
		return _exportSpecifiers;
	}

	public void addExportSpecifier(BaseNode specifier) {
		if(_exportSpecifiers == null){
			_exportSpecifiers = new ArrayList<BaseNode>();
		}
		_exportSpecifiers.add(specifier);
	}
}
