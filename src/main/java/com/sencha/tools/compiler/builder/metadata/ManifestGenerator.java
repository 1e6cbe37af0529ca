/*
 * Writes only the values of the ClassManifest loaded for the context, without its keys, as JSON
 * through the default template.
 */
package com.sencha.tools.compiler.builder.metadata;

import com.sencha.tools.compiler.CompilerContext;
import com.sencha.tools.compiler.app.ClassManifest;

public class ManifestGenerator extends BaseMetadataGenerator {
	@Override protected Object getData(CompilerContext ctx) {
		return ClassManifest.load(ctx).values();
	}
	
	
}
