/*
 * Builds one DependencySet per enabled source file, in the order the context lists them. Each set
 * is resolved against the context's current scope and made relative to basePath.
 */
package com.sencha.tools.compiler.app;

import com.sencha.tools.compiler.CompilerContext;
import com.sencha.tools.compiler.sources.SourceFile;

import java.util.ArrayList;
import java.util.List;

public class DependencyMetadata {
	public DependencyMetadata() {
	}

	public static List<DependencySet> load(CompilerContext context,
			String basePath) {
		List<DependencySet> files = new ArrayList<>();
		for (SourceFile sf : context.getEnabledSourceFiles()) {
			files.add(new DependencySet(context.getCurrentScope(), sf,
					basePath));
		}
		return files;
	}
}
