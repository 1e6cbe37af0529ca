/*
 * Update asking clients to write a widget manifest file and an image file.
 * SassContext.generateSlicerData broadcasts it and registers a listener under its id to wait for
 * completion.
 */
package com.sencha.tools.sass;

import com.google.gson.annotations.SerializedName;

public class CaptureWidgetManifest extends BaseSassUpdate {
	@SerializedName("manifestFile")
	private String _manifestFile;

	@SerializedName("imageFile")
	private String _imageFile;

	public String getManifestFile() {
		return _manifestFile;
	}

	public void setManifestFile(String manifestFile) {
		this._manifestFile = manifestFile;
	}

	public String getImageFile() {
		return _imageFile;
	}

	public void setImageFile(String imageFile) {
		this._imageFile = imageFile;
	}
}
