/*
 * Makes paths relative to a base path; the SourceFile overload also forces forward slashes and
 * drops any trailing separator.
 */
package com.sencha.tools.compiler.app;

import com.sencha.tools.compiler.sources.SourceFile;
import com.sencha.util.PathUtil;

public class ManifestUtil {
	public static String normalizePath(String basePath, String path) {
		return PathUtil.getRelativePath(basePath, path);
	}
	
	public static String normalizePath(String basePath, SourceFile file) {
		String canonicalPath = file.getCanonicalPath();
		String relPath	  	 = PathUtil.getRelativePath(basePath, canonicalPath).replace("\\", "/");
		return PathUtil.convertPathCharsToUnix(PathUtil.removeTrailingSeparator(relPath));
	}
}
