/*
 * Holds one class's entry in the class manifest: JSON-keyed fields for index, name, inheritance,
 * dependencies, aliases and alternates, plus the defining source file used for linking. Every
 * field starts null and is filled only through the setters.
 */
package com.sencha.tools.compiler.app;

import com.google.gson.annotations.SerializedName;
import com.sencha.tools.compiler.sources.SourceFile;

import java.util.Collection;

public class ClassMetadataElement
{
	/**
	 * Boxed, so a class with no load-order position has null rather than 0; AppManifest.load sets
	 * it from the matching load-order element.
	 */
	@SerializedName("idx")
	private Integer				_index;

	@SerializedName("name")
	private String				_name;

	@SerializedName("singleton")
	private Boolean			_singleton;

	@SerializedName("extend")
	private String				_extend;

	@SerializedName("override")
	private String				_override;

	@SerializedName("requires")
	private Collection<String>	_requires;

	@SerializedName("uses")
	private Collection<String>	_uses;

	@SerializedName("mixins")
	private Collection<String>	_mixins;

	@SerializedName("alias")
	private Collection<String>	_aliases;

	@SerializedName("alternates")
	private Collection<String>	_alternates;

	/**
	 * Transient, so JSON serialization skips it; AppManifest.load uses it to match this class to
	 * its load-order element by source file.
	 */
	private transient SourceFile _sourceFile;

	public ClassMetadataElement()
	{
	}

	public String getName()
	{
		return _name;
	}

	public void setName(String name)
	{
		this._name = name;
	}

	public String getExtend()
	{
		return _extend;
	}

	public void setExtend(String extend)
	{
		this._extend = extend;
	}

	public Collection<String> getAliases()
	{
		return _aliases;
	}

	/**
	 * ClassManifest.load passes a sorted TreeSet here; the collection is stored as given, not
	 * copied.
	 */
	public void setAliases(Collection<String> aliases)
	{
		this._aliases = aliases;
	}

	public Collection<String> getRequires()
	{
		return _requires;
	}

	public void setRequires(Collection<String> requires)
	{
		this._requires = requires;
	}

	public Collection<String> getMixins()
	{
		return _mixins;
	}

	public void setMixins(Collection<String> mixins)
	{
		this._mixins = mixins;
	}

	/**
	 * Unboxes _singleton, so calling this before setSingleton throws NullPointerException.
	 */
	public boolean isSingleton()
	{
		return _singleton;
	}

	public void setSingleton(boolean singleton)
	{
		this._singleton = singleton;
	}

	public Collection<String> getAlternates()
	{
		return _alternates;
	}

	public void setAlternates(Collection<String> alternates)
	{
		this._alternates = alternates;
	}

	public Collection<String> getUses()
	{
		return _uses;
	}

	public void setUses(Collection<String> uses)
	{
		this._uses = uses;
	}

	public String getOverride()
	{
		return _override;
	}

	public void setOverride(String override)
	{
		this._override = override;
	}

	public Integer getIndex()
	{
		return _index;
	}

	public void setIndex(Integer index)
	{
		this._index = index;
	}

	public SourceFile getSourceFile()
	{
		return _sourceFile;
	}

	public void setSourceFile(SourceFile sourceFile)
	{
		this._sourceFile = sourceFile;
	}
}
