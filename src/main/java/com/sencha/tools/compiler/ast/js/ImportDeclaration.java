/*
 * Import statement node with a default binding, a namespace binding, a module source and a lazily
 * created list of import specifiers. Traversal visits the default binding, then each specifier in
 * insertion order, then the namespace, then the module.
 */
package com.sencha.tools.compiler.ast.js;

import java.util.ArrayList;
import java.util.List;

public class ImportDeclaration extends BaseNode {
	private BaseNode _defaultBinding;
	private BaseNode _namespace;
	private BaseNode _module;
	private List<BaseNode> _imports;

	@Override
	<T> void doVisit(NodeVisitor<T> vis) {
		vis.onImportDeclaration(this);
	}

	@Override
	public <T> void descend(NodeVisitor<T> vis) {
		vis.visit(_defaultBinding);
		// The list is null until addImport first runs, so a declaration with no specifiers skips
		// this loop.
		if(_imports != null){
			for(BaseNode node : _imports){
				vis.visit(node);
			}
		}
		vis.visit(_namespace);
		vis.visit(_module);

	}

	public BaseNode getDefaultBinding() {
		return _defaultBinding;
	}

	public void setDefaultBinding(BaseNode identifier) {
		this._defaultBinding = identifier;
	}

	public BaseNode getNamespace() {
		return _namespace;
	}

	public void setNamespace(BaseNode namespace) {
		this._namespace = namespace;
	}

	public BaseNode getModule() {
		return _module;
	}

	public void setModule(BaseNode module) {
		this._module = module;
	}

	public List<BaseNode> getImports() {
		return _imports;
	}

	public void addImport(BaseNode importSpec) {
		if(_imports == null){
			_imports = new ArrayList<BaseNode>();
		}
		_imports.add(importSpec);
	}
}
