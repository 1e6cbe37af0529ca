/*
 * Lists canonical paths of files that enabled source files depend on but that are not enabled
 * themselves, without duplicates, in first-seen order.
 */
package com.sencha.tools.compiler.app;

import com.sencha.tools.compiler.CompilerContext;
import com.sencha.tools.compiler.sources.ClassPathScopeSymbols;
import com.sencha.tools.compiler.sources.Dependency;
import com.sencha.tools.compiler.sources.SourceFile;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class RequiredFileMetadata {
	public static Collection<String> load(CompilerContext context, String basePath) {
		Set<String> files = new LinkedHashSet<String>();
		Set<SourceFile> enabled = new LinkedHashSet<SourceFile>();
		enabled.addAll(context.getEnabledSourceFiles());
		ClassPathScopeSymbols symbols = context.getCurrentScope().getScopeSymbols();
		for(SourceFile sf : enabled) {
			for(Dependency d : symbols.getDependencies(sf)) {
				SourceFile target = d.getTarget();
				// A dependency between two enabled files adds nothing; only targets outside the
				// enabled set are recorded.
				if(!enabled.contains(target)) {
					files.add(target.getCanonicalPath());
				}
			}
		}
		
		return files;
	}
}
