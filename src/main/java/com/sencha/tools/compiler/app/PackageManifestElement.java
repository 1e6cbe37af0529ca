/*
 * Stores one package's manifest as a sorted string-keyed map, with typed getters and setters over
 * fixed keys such as name, version, requires, uses, files and the required, used and included
 * flags.
 */
package com.sencha.tools.compiler.app;

import com.sencha.command.environment.PackageEnvironment;
import com.sencha.tools.pkg.Model;
import com.sencha.util.JsonUtil;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class PackageManifestElement extends TreeMap<String, Object> {
	/**
	 * Kept as a field rather than a map entry, so it is not among the map's keys and values.
	 */
	private PackageEnvironment _pkgEnv;
	
	public PackageManifestElement() {}

	public PackageManifestElement(Map<String,Object> base) {
		putAll(base);
	}
	
	public PackageManifestElement(Model.Package pkg) {
		putAll(JsonUtil.toMap(pkg.getData()));
	}
	
	public String getName() {
		return (String) get("name");
	}
	
	public void setName(String name) {
		put("name", name);
	}
	
	public String getVersion() {
		return (String) get("version");
	}

	public void setVersion(String version) {
		put("version", version);
	}

	/**
	 * The casts are unchecked: a missing key gives null, and a value of another type fails with
	 * ClassCastException when read or used.
	 */
	@SuppressWarnings("unchecked")
	public List<String> getRequires() {
		return (List<String>) get("requires");
	}
	
	public void setRequires(List<String> requires) {
		put("requires", requires);
	}
	
	@SuppressWarnings("unchecked")
	public List<String> getUses() {
		return (List<String>) get("uses");
	}
	
	public void setUses(List<String> uses) {
		put("uses", uses);
	}

	@SuppressWarnings("unchecked")
	public List<Integer> getFiles() {
		return (List<Integer>) get("files");
	}

	public void setFiles(List<Integer> files) {
		put("files", files);
	}

	public void setRequired(boolean included)
	{
		put("required", included);
	}

	public void setUsed(boolean included)
	{
		put("used", included);
	}

	public PackageEnvironment getPkgEnv() {
		return _pkgEnv;
	}
	
	public void setPkgEnv(PackageEnvironment pkgEnv) {
		_pkgEnv = pkgEnv;
	}

	public void setIncluded(boolean included) {
		put("included", included);
	}
}
