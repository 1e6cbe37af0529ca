/*
 * Package target; all building comes from the inherited Target steps, and builds look it up by id.
 */
package com.sencha.tools.compiler.jsb.projects;

public class Package extends Target {

	public String getContent(String file, int callNum) {
		String content = null;



		return content;
	}

	public String getIncludePath(String include) {
		String path = null;


		return path;
	}


}
