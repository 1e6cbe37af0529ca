/*
 * Writes the PackageManifest loaded for the context as JSON through the inherited default
 * template.
 */
package com.sencha.tools.compiler.builder.metadata;

import com.sencha.tools.compiler.CompilerContext;
import com.sencha.tools.compiler.app.PackageManifest;

public class PackageManifestGenerator extends BaseMetadataGenerator  {
	@Override protected Object getData(CompilerContext ctx) {
		return PackageManifest.load(ctx);
	}

}
