/*
 * Writes the LoadOrderManifest loaded for the context and base path as JSON through the inherited
 * default template.
 */
package com.sencha.tools.compiler.builder.metadata;

import com.sencha.tools.compiler.CompilerContext;
import com.sencha.tools.compiler.app.LoadOrderManifest;

public class LoadOrderGenerator extends BaseMetadataGenerator  {
	public LoadOrderGenerator() {
	}

	@Override protected Object getData(CompilerContext ctx) {
		return LoadOrderManifest.load(ctx, this.getBasePath());
	}
}
