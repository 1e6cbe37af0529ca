/*
 * Describes one dependency for Gson output: its type plus a NamedReference built from each
 * reference added.
 */
package com.sencha.tools.compiler.app;

import com.google.gson.annotations.SerializedName;
import com.sencha.tools.compiler.ast.js.BaseNode;
import com.sencha.tools.compiler.sources.Dependency;
import com.sencha.tools.compiler.sources.Reference;
import com.sencha.tools.compiler.sources.SourceFile;
import com.sencha.util.PathUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class NamedDependency {
	@SerializedName("name")
	private transient String _name;
	@SerializedName("type")
	private Dependency.Type _type;
	@SerializedName("references")
	private List<NamedReference> _references = new ArrayList<NamedReference>();
	@SerializedName("targetFile")
	private transient String _targetFile;
	
	public void setTargetFile(String path) {
		_targetFile = path;
	}
	
	public String getTargetFile() {
		return _targetFile;
	}
	
	public void setName(String name) {
		this._name = name;
	}

	public String getName() {
		return this._name;
	}
	
	public void setType(Dependency.Type type) {
		this._type = type;
	}

	public Dependency.Type getType() {
		return this._type;
	}

	/**
	 * Line and file are set only when the reference has a node, the line being the node's line
	 * number plus one. The file also needs the node's source file; it is made relative to
	 * basePath, and one trailing platform separator is cut.
	 */
	public void addReference(Reference ref, String basePath) {
		NamedReference r = new NamedReference();
		r.setName(ref.getReferenceName());
		r.setType(ref.getReferenceType());
		r.setActive(ref.isActive());
		
		BaseNode node = ref.getNode();
		if(node != null) {
			r.setLine(node.getLineno() + 1);
			
			SourceFile sf = node.getSourceFile();
			if(sf != null) {
				String path = sf.getCanonicalPath();
				path = PathUtil.getRelativePath(basePath, path);
				
				if(path.endsWith(File.separator)) {
					path = path.substring(0, path.length() - 1);
				}
				r.setFile(path);
			}
		}
		_references.add(r);
	}

	public List<NamedReference> getReferences() {
		return _references;
	}
}
