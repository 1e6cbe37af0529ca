/*
 * Describes one source file and the files it depends on as a JSON-ready structure, with paths made
 * relative to a base path. The constructor sorts the file's dependencies so that requirements come
 * first, keys them by target path, and passes each one to addDependencies. addDependencies records
 * the dependency's type, its relative target and its references. Entries are held in a
 * LinkedHashMap keyed by relative target path, which keeps them in insertion order.
 */
package com.sencha.tools.compiler.app;

import com.google.gson.annotations.SerializedName;
import com.sencha.tools.compiler.sources.ClassPathScope;
import com.sencha.tools.compiler.sources.Dependency;
import com.sencha.tools.compiler.sources.Reference;
import com.sencha.tools.compiler.sources.SourceFile;
import com.sencha.util.CollectionUtil;
import com.sencha.util.PathUtil;
import com.sencha.util.functional.Func;

import java.io.File;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

public class DependencySet {
	@SerializedName("name")
	private String _name;

	@SerializedName("dependencies")
	private Map<String, NamedDependency> _dependencies = new LinkedHashMap<>();

	public DependencySet() {
	}

	public DependencySet(ClassPathScope scope, SourceFile sf, String basePath) {
		_name = sf.getCanonicalPath();
		// The canonical path is made relative to basePath, then a trailing separator is cut, so
		// src/ becomes src.
		_name = PathUtil.getRelativePath(basePath, _name);
		if (_name.endsWith(File.separator)) {
			_name = _name.substring(0, _name.length() - 1);
		}

		Collection<Dependency> deps = CollectionUtil
				.copy(scope.getScopeSymbols().getDependencies(sf))
				.doSort(new Comparator<Dependency>() {

					@Override
					public int compare(Dependency o1, Dependency o2) {
						// The reversed argument order makes true sort before false, so
						// requirements come before other dependencies.
						return Boolean.compare(o2.isRequirement(),
								o1.isRequirement());
					}
				});

		// Keys each dependency by its target's absolute canonical path; that absolute path becomes
		// the NamedDependency name, while the stored entry uses the relative path.
		Map<String, Dependency> map = CollectionUtil.wrap(deps).map(
				new Func<Dependency, String>() {

					@Override
					public String map(Dependency dependency) {
						return dependency.getTarget().getCanonicalPath();
					}
				});
		for (String name : map.keySet()) {
			addDependencies(name, map.get(name), basePath);
		}
	}

	public void setName(String name) {
		this._name = name;
	}

	public String getName() {
		return _name;
	}

	/**
	 * An entry with the same relative target path replaces the stored one but keeps its original
	 * position in the LinkedHashMap.
	 */
	public void addDependencies(String name, Dependency dep, String basePath) {
		NamedDependency d = new NamedDependency();
		d.setName(name);
		d.setType(dep.getType());
		String targetPath = dep.getTarget().getCanonicalPath();
		targetPath = PathUtil.getRelativePath(basePath, targetPath);
		if (targetPath.endsWith(File.separator)) {
			targetPath = targetPath.substring(0, targetPath.length() - 1);
		}
		d.setTargetFile(targetPath);
		for (Reference ref : dep.getReferences()) {
			d.addReference(ref, basePath);
		}
		_dependencies.put(targetPath, d);
	}

	public Map<String, NamedDependency> getDependencies() {
		return _dependencies;
	}
}
