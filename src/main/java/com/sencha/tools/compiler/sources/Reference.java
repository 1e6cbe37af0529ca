/*
 * Holds one dependency found in a source file: its name, its ReferenceType, the file it came from
 * and optional AST nodes, plus flags set after construction. isUses and allowNoMatchingFiles
 * combine this instance's flags with the type's own rules, and getPriority turns the result into a
 * numeric rank.
 */
package com.sencha.tools.compiler.sources;

import com.sencha.tools.compiler.ast.js.BaseNode;
import com.sencha.util.StringUtil;

public class Reference {
	private ReferenceType _type;
	private SourceFile _sourceFile;
	private String _referenceName;
	private BaseNode _node;
	private BaseNode _referenceNode; // original reference node
	private boolean _active;
	private String _overrideClassName;
	private boolean _isFileReference;
	private boolean _skipSimpleRewrite;
	private boolean _allowNoMatchingFiles;
	private boolean _isExternal;
	
	public Reference(String refName, ReferenceType type, SourceFile file) {
		this(refName, type, file, null);
	}

	public Reference(String refName, ReferenceType type, SourceFile file, BaseNode node) {
		// New references start active; after setActive(false), isUses returns true whatever the
		// type is, which also lowers getPriority.
		_active = true;
		_type = type;
		_sourceFile = file;
		_node = node;
		_referenceName = refName;
	}
	
	public SourceFile getSourceFile() {
		return _sourceFile;
	}

	public void setActive(boolean active) {
		_active = active;
	}
	
	public boolean isActive() {
		return _active;
	}

	public ReferenceType getReferenceType() {
		return _type;
	}
	
	public String getReferenceName() {
		return _referenceName;
	}
	
	public BaseNode getNode() {
		return _node;
	}
	
	public boolean isUses() {
		// An inactive reference is treated as a uses reference even when its type is a
		// requirement.
		return _type.isUses() || !_active;
	}
	
	/**
	 * Returns this so that setReferenceNode and setSkipSimpleRewrite can be chained.
	 */
	public Reference setReferenceNode(BaseNode node) {
		_referenceNode = node;
		return this;
	}
	
	public BaseNode getReferenceNode() {
		return _referenceNode;
	}

	public Reference setSkipSimpleRewrite(boolean skip) {
		_skipSimpleRewrite = skip;
		return this;
	}
	
	public boolean getSkipSimpleRewrite() {
		return _skipSimpleRewrite;
	}
	
	public void setIsFileReference(boolean enable) {
		_isFileReference = enable;
	}
	
	public boolean isFileReference() {
		return _isFileReference;
	}

	/**
	 * Tag references are reference names prefixed with "@".
	 */
	public boolean isTagReference() {
		return _referenceName.startsWith("@");
	}

	public void setExternal(boolean enable) {
		_isExternal = enable;
	}
	
	public boolean isExternal() {
		return _isExternal;
	}
	
	public void setOverrideClassName(String name) {
		_overrideClassName = name;
	}
	
	public String getOverrideClassName() {
		return _overrideClassName;
	}

	public void setAllowNoMatchingFiles(boolean enable) {
		_allowNoMatchingFiles = enable;
	}
	
	public boolean allowNoMatchingFiles() {
		// Either the per-instance flag or the type's own rule is enough to allow no matching
		// files.
		return _allowNoMatchingFiles || _type.allowNoMatchingFiles();
	}
	
	@Override
	public String toString() {
		// Produces text such as "<canonical path>::ClassExtend::Ext.panel.Panel", joining the file
		// path, the enum constant name and the reference name.
		return StringUtil.formatString("%s::%s::%s", 
				_sourceFile.getCanonicalPath(),
				_type.name(), 
				_referenceName);
	}

	/**
	 * Get the priority of this reference
	 */
	public int getPriority() {
		// Uses references get a lower priority than requirements
		int pri = isUses() ? 1 : 2;
		
		// class requires, uses, extend, mixins, Ext.require and external
		// requirements get a higher priority
		boolean highPriority = _type == ReferenceType.ClassRequire || 
				_type == ReferenceType.ClassUses ||
				_type == ReferenceType.ClassExtend || 
				_type == ReferenceType.ClassMixin ||
				_type == ReferenceType.ExtRequire ||
				_type == ReferenceType.ExternalRequirement ;

		// Worked values: an active ClassRequire gives 2*10=20; ClassUses gives 1*10=10; an
		// inactive ClassRequire gives 10; DirectiveRequire gives 2; DirectiveUses gives 1.
		if (highPriority) { pri *= 10; }
		
		return pri;
	}
}
