/*
 * Holds a ClassDefinition together with a list of SourceFile instances. Both fields stay null
 * until their setters run, and the list is stored as given.
 */
package com.sencha.tools.compiler.sources;

import com.sencha.tools.compiler.sources.types.ClassDefinition;

import java.util.List;

public class DefineNode {
	private List<SourceFile> _sourceFiles;
	private ClassDefinition _classDefinition;
	
	public List<SourceFile> getSourceFiles() { return _sourceFiles; }
	public void setSourceFiles(List<SourceFile> sourceFiles) { _sourceFiles = sourceFiles; }

	public ClassDefinition getClassDefinition() { return _classDefinition;	}
	public void setClassDefinition(ClassDefinition classDefinition) { _classDefinition = classDefinition; }
}
