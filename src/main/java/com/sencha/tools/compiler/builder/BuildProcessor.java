/*
 * Contract for one build step that takes the compiler context and returns it.
 */
package com.sencha.tools.compiler.builder;

import com.sencha.tools.compiler.CompilerContext;

public interface BuildProcessor {
	public CompilerContext build(CompilerContext ctx);
}
