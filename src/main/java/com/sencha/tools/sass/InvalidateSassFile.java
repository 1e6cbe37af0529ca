package com.sencha.tools.sass;

import com.google.gson.annotations.SerializedName;

/**
 * Tells the Sass page that one source file changed, so its cached copy is dropped before the next
 * build. The path is relative to the page; saveFile marks the file that holds the saved variables.
 */
public class InvalidateSassFile extends BaseSassUpdate {
	/**
	 * Serialized as "path" and "saveFile"; saveFile is false unless set.
	 */
	@SerializedName("path")
	private String _path;

	@SerializedName("saveFile")
	private boolean _saveFile;

	public InvalidateSassFile(String path) {
		_path = path;
	}

	public void setSaveFile(boolean saveFile) {
		_saveFile = saveFile;
	}
}
