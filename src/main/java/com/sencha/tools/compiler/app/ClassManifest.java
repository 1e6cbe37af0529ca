/*
 * Maps each named, non-virtual class found in the context's source files to its metadata: a sorted
 * alias set, alternate names and the defining file. The TreeMap keeps the class names in sorted
 * order.
 */
package com.sencha.tools.compiler.app;

import com.sencha.tools.compiler.CompilerContext;
import com.sencha.tools.compiler.sources.SourceFile;
import com.sencha.tools.compiler.sources.types.ClassDefinition;

import java.util.TreeMap;
import java.util.TreeSet;

public class ClassManifest extends TreeMap<String, ClassMetadataElement> {

	public ClassManifest() {
	}

	public static ClassManifest load(final CompilerContext context) {
		return load(context, true, false);
	}

	public static ClassManifest load(final CompilerContext context,
			boolean includeBaseAliases) {
		return load(context, includeBaseAliases, false);
	}

	public static ClassManifest load(final CompilerContext context,
			boolean includeBaseAliases, boolean excludeDisabled) {
		ClassManifest manifest = new ClassManifest();

		// excludeDisabled limits the scan to enabled files; both shorter overloads pass false, so
		// they scan all files.
		for (SourceFile sf : (excludeDisabled ? context.getEnabledSourceFiles()
				: context.getAllSourceFiles())) {
			for (ClassDefinition def : sf.getSymbols().getClasses()) {
				if (def.isVirtual() || def.getClassName() == null) {
					continue;
				}
				ClassMetadataElement metadata = new ClassMetadataElement();
				// includeBaseAliases chooses between inherited plus local aliases and local
				// aliases only; the TreeSet sorts them and drops duplicates.
				metadata.setAliases(new TreeSet<String>((includeBaseAliases ? def
						.getAllAliases() : def.getLocalAliases())));
				metadata.setAlternates(def.getAlternateClassNames());
				metadata.setSourceFile(sf);

				// If two files define the same class name, the file visited later replaces the
				// earlier entry.
				manifest.put(def.getClassName(), metadata);
			}
		}

		return manifest;
	}

}
