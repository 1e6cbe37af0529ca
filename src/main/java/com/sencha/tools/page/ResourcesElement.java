/*
 * Describes a resource entry with a path, an enabled flag, an output setting and a copy mode, all
 * mapped from JSON by the field annotations.
 */
package com.sencha.tools.page;

import com.google.gson.annotations.SerializedName;

/**
 * Resources element that provides a path, an output and a copy mode.
 * 
 */
public class ResourcesElement extends BasePageModelElement{
	
	public void setPath( String path ){
		_path = path;
	}
	
	public boolean isEnabled(){
		return _enabled;
	}
	public void setEnabled( boolean enabled ){
		_enabled = enabled;
	}
	
	public String getOutput(){
		return _output;
	}
	public void setOutput( String output ){
		_output = output;
	}
	
	public CopyMode getMode(){
		return _mode;
	}
	public void setMode( CopyMode mode ){
		_mode = mode;
	}
	
	/**
	 * Stays true unless the JSON sets it to false.
	 */
	@SerializedName("enabled")
	private boolean _enabled = true;
	
	/**
	 * Holds the literal string path when the JSON gives no output value.
	 */
	@SerializedName("output")
	private String _output = "path";
	
	@SerializedName("mode")
	private CopyMode _mode;
}
