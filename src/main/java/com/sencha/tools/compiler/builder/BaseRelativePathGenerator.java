/*
 * Concatenator base that rewrites paths relative to a configurable base path, for generators that
 * emit file references.
 */
package com.sencha.tools.compiler.builder;

import com.sencha.tools.compiler.sources.SourceFile;
import com.sencha.util.PathUtil;

public abstract class BaseRelativePathGenerator extends BaseConcatenator {
	
	public BaseRelativePathGenerator setBasePath(String basePath) {
		_basePath = basePath;
		return this;
	}

	public String getBasePath() {
		return _basePath;
	}

	protected String normalizePath(String input) {
		return PathUtil.getRelativePath(_basePath, input);
	}
	
	/**
	 * Starts from the file's canonical path, then forces forward slashes and drops any trailing
	 * separator, so the output is the same on Windows and Unix.
	 */
	protected String normalizePath(SourceFile sf) {
		String val = sf.getCanonicalPath();
		val = PathUtil.getRelativePath(_basePath, val).replace("\\", "/");
		return PathUtil.convertPathCharsToUnix(PathUtil.removeTrailingSeparator(val));
	}

	protected String _basePath;
}
