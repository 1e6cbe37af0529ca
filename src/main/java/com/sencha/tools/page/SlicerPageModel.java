/*
 * Page model that adds one JSON-mapped setting, a CSS file path, to the base page model.
 */
package com.sencha.tools.page;

import com.google.gson.annotations.SerializedName;

public class SlicerPageModel extends BasePageModel{
	
	@SerializedName("cssFile")
	private String _cssFile;
	
	
	public String getCssFile() {
		return _cssFile;
	}
	
	public void setCssFile(String cssFile) {
		_cssFile = cssFile;
	}

}
