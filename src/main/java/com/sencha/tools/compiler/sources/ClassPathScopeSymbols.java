/*
 * Declares the queries a classpath scope answers about its symbols: class definitions with their
 * aliases and alternate names, global defines, aliases and tags, per-file references and
 * dependencies, overrides, xtypes and auto-dependencies. Per-file data goes in through
 * addReference and addDependency and comes back through the matching getters, each keyed by
 * SourceFile. Class lookups take a name string, and resolveClassName maps a name to a class name.
 */
package com.sencha.tools.compiler.sources;

import com.sencha.tools.compiler.sources.types.AutoDependency;
import com.sencha.tools.compiler.sources.types.ClassDefinition;
import com.sencha.tools.compiler.sources.types.ClassMember;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ClassPathScopeSymbols {
	Map<String, String> getAliases();
	
	DefinedNameMap getAllGlobalDefines();
	DefinedNameMap getAllGlobalAliases();
	DefinedNameMap getAllGlobalTags();
	
	Map<String, ClassDefinition> getAllClasses();
	Map<String, String> getAlternateClassNames();
	ClassDefinition getClassForName(String className);
	/**
	 * Returns all SourceFile instances which have the passed name in their list
	 * of defines. This does not scan alternateClassNames or aliases
	 */
	List<SourceFile> getFilesForDefinedName(String name);
	List<ClassDefinition> getOverridesForMixin(String name);

	Preprocessor getPreprocessor();
	ClassPathScope getScope();
	List<String> getShallowXTypesForClass(String className);
	Collection<SourceFile> getSourceFiles();
	List<String> getXTypesForClass(String className);
	
	/**
	 * Checks the declared names of all classes in scope to
	 * see if there is a class which defines the passed name
	 */
	boolean isNameDefined(String className);
	boolean isNameDefined(String name, boolean includeVirtualNames);
	String resolveClassName(String name);
	
	/**
	 * Three overloads: no arguments, a flag to ignore the blacklist, and that flag plus an
	 * explicit ClassPathScope.
	 */
	void resolveDependencies();
	void resolveDependencies(boolean ignoreBlackList);
	void resolveDependencies(boolean ignoreBlackList, ClassPathScope scope);
	
	void addReference(SourceFile file, Reference reference);
	Collection<Reference> getReferences(SourceFile file);
	
	
	/**
	 * Dependencies are stored per SourceFile; the getDependencies overload with a Dependency.Type
	 * narrows the result to that type.
	 */
	void addDependency(SourceFile sourceFile, Dependency dependency);
	Collection<Dependency> getDependencies(SourceFile sourceFile);
	Collection<Dependency> getDependencies(SourceFile sourceFile, Dependency.Type requireType);
	Collection<Dependency> getRequirements(SourceFile sourceFile);
	Collection<Dependency> getUses(SourceFile sourceFile);


	Set<ClassMember> getDefinedMembers(ClassDefinition cdef, String memberName);
	
	Set<ClassDefinition> getOverrides(ClassDefinition cdef);
	Set<SourceFile> getOverrides(SourceFile sourceFile);

	Set<String> getDefinedNames();
	DependencyBuffer getDependencyBuffer();
	Map<String, AutoDependency> getAutoDependencies(ClassDefinition cdef);
}
