/*
 * One file's entry in the load order: its normalized path, its position idx, and the positions of
 * the files it requires and uses. The source file link is transient and serves only to look
 * elements up while the manifest is built.
 */
package com.sencha.tools.compiler.app;

import com.google.gson.annotations.SerializedName;
import com.sencha.tools.compiler.sources.SourceFile;

import java.util.ArrayList;
import java.util.List;

public class LoadOrderElement
{
	@SerializedName("path")
	private String			_path;

	/**
	 * Holds idx values of other elements, not paths; LoadOrderManifest sorts them in ascending
	 * order.
	 */
	@SerializedName("requires")
	private List<Integer>	_requires;

	@SerializedName("uses")
	private List<Integer>	_uses;

	/**
	 * Primitive, so an element deserialized without idx reads as 0.
	 */
	@SerializedName("idx")
	private int				_index;

	private transient SourceFile _sourceFile;

	public LoadOrderElement()
	{
	}

	public String getPath()
	{
		return _path;
	}

	public void setPath(String path)
	{
		this._path = path;
	}

	/**
	 * Created on first access, so addRequire still works after deserialization or setRequires has
	 * left the list null.
	 */
	public List<Integer> getRequires()
	{
		if (_requires == null)
		{
			_requires = new ArrayList<Integer>();
		}
		return _requires;
	}

	public void setRequires(List<Integer> requires)
	{
		this._requires = requires;
	}

	public List<Integer> getUses()
	{
		if (_uses == null)
		{
			_uses = new ArrayList<Integer>();
		}
		return _uses;
	}

	public void setUses(List<Integer> uses)
	{
		this._uses = uses;
	}

	public SourceFile getSourceFile()
	{
		return _sourceFile;
	}

	public void setSourceFile(SourceFile sourceFile)
	{
		this._sourceFile = sourceFile;
	}

	public int getIndex()
	{
		return _index;
	}

	public void setIndex(int index)
	{
		this._index = index;
	}

	public void addRequire(int idx)
	{
		getRequires().add(idx);
	}

	public void addUses(int idx)
	{
		getUses().add(idx);
	}
}
