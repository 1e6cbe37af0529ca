/*
 * Writes the DependencyMetadata loaded for the context and base path as JSON through the inherited
 * default template.
 */
package com.sencha.tools.compiler.builder.metadata;

import com.sencha.tools.compiler.CompilerContext;
import com.sencha.tools.compiler.app.DependencyMetadata;

public class FileDependencyGenerator extends BaseMetadataGenerator  {
	public FileDependencyGenerator() {
	}

	@Override protected Object getData(CompilerContext ctx) {
		return DependencyMetadata.load(ctx, this.getBasePath());
	}
}
