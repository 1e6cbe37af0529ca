/*
 * Update that asks a page client to compile one Sass file and write the CSS. Gson sends the source
 * and output paths with the compression flag, split count, variable values, and optional
 * save-file, UI directory and namespace settings. SassPageClient.triggerBuild fills every field
 * from the SassContext, with paths made relative to the page's directory, and then queues the
 * update.
 */
package com.sencha.tools.sass;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class BuildSassFile extends BaseSassUpdate {
	@SerializedName("path")
	private String _path;

	@SerializedName("outputPath")
	private String _outputPath;

	@SerializedName("compress")
	private boolean _compress;

	/**
	 * Split count copied from the context, which defaults to 100000; isSplit returns this int.
	 */
	@SerializedName("split")
	private int _split;

	/**
	 * Variables read from the context's save file; null when no save path is set or the file does
	 * not exist.
	 */
	@SerializedName("variables")
	private Map<String, Object> _variables;

	/**
	 * Save-file path relative to the page; left null when the context has no save path.
	 */
	@SerializedName("saveFilePath")
	private String _saveFilePath;

	@SerializedName("uiPath")
	private String _uiPath;

	@SerializedName("sassNamespace")
	private String _sassNamespace;

	public BuildSassFile(String path, String outputPath) {
		_path = path;
		_outputPath = outputPath;
	}

	public String getPath() {
		return _path;
	}

	public void setPath(String path) {
		_path = path;
	}

	public String getOutputPath() {
		return _outputPath;
	}

	public void setOutputPath(String outputPath) {
		_outputPath = outputPath;
	}

	public boolean isCompress() {
		return _compress;
	}

	public void setCompress(boolean compress) {
		_compress = compress;
	}

	public int isSplit() {
		return _split;
	}

	public void setSplit(int split) {
		_split = split;
	}

	public Map<String, Object> getVariables() {
		return _variables;
	}

	public void setVariables(Map<String, Object> variables) {
		_variables = variables;
	}

	public String getSaveFilePath() {
		return _saveFilePath;
	}

	public void setSaveFilePath(String saveFilePath) {
		_saveFilePath = saveFilePath;
	}

	public String getUiPath() {
		return _uiPath;
	}

	public void setUiPath(String uiPath) {
		_uiPath = uiPath;
	}

	public String getSassNamespace() {
		return _sassNamespace;
	}

	public void setSassNamespace(String sassNamespace) {
		_sassNamespace = sassNamespace;
	}
}
