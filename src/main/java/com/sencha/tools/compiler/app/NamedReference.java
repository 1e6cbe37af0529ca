/*
 * Holds one reference's name, line, file, type and active flag under the Gson names given by
 * SerializedName.
 */
package com.sencha.tools.compiler.app;

import com.google.gson.annotations.SerializedName;
import com.sencha.tools.compiler.sources.ReferenceType;

public class NamedReference {
	@SerializedName("name")
	private String _name;
	@SerializedName("line")
	private Integer _line;
	@SerializedName("file")
	private String _file;
	@SerializedName("type")
	private ReferenceType _type;
	@SerializedName("active")
	private boolean _active;
	
	public String getName() {
		return _name;
	}
	
	public void setName(String name) {
		_name = name;
	}
	
	public Integer getLine() {
		return _line;
	}

	public void setLine(Integer line) {
		_line = line;
	}

	public ReferenceType getType() {
		return _type;
	}
	
	public void setType(ReferenceType type) {
		_type = type;
	}

	public void setFile(String file) {
		this._file = file;
	}
	
	public String getFile() {
		return this._file;
	}

	public void setActive(boolean active) {
		this._active = active;
	}

	public boolean isActive() {
		return this._active;
	}
}
