/*
 * Bundles a name, a class-path scope and a set of source files; the given files are copied into a
 * private HashSet, so later changes to the caller's collection do not reach it, while
 * getSourceFiles returns that live set itself.
 */
package com.sencha.tools.compiler;

import com.sencha.tools.compiler.sources.ClassPathScope;
import com.sencha.tools.compiler.sources.SourceFile;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class SaveSet
{
	private final Set<SourceFile>	_sourceFiles = new HashSet<SourceFile>();
	private final ClassPathScope	_scope;
	private final String			_name;

	public SaveSet(String name, ClassPathScope scope, Collection<SourceFile> sourceFiles)
	{
		_sourceFiles.addAll(sourceFiles);
		_scope = scope;
		_name = name;
	}
	
	public SaveSet(String name, ClassPathScope scope)
	{
		// Takes whatever files the scope reports as enabled at the moment of construction.
		this(name,scope,scope.getEnabledSourceFiles());
	}


	public Set<SourceFile> getSourceFiles()
	{
		return _sourceFiles;
	}

	public ClassPathScope getScope()
	{
		return _scope;
	}

	public String getName()
	{
		return _name;
	}
}
