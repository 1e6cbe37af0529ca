/*
 * Base for build steps: build hands the compiler context to the subclass's doBuild and returns
 * whatever context comes back. It also keeps a filter-empty flag, off by default, which subclasses
 * may consult.
 */
package com.sencha.tools.compiler.builder;

import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.CompilerContext;

import org.slf4j.Logger;

public abstract class BaseBuilder implements BuildProcessor {
	private static final Logger _logger = SenchaLogManager.getLogger();

	///////////////////////////////////////////////////////
	// Public Properties
	///////////////////////////////////////////////////////

	public boolean getFilterEmpty() {
		return _filterEmpty;
	}

	public void setFilterEmpty(boolean value) {
		_filterEmpty = value;
	}
	
	/**
	 * Subclasses do their work here and return the context to pass to the next step.
	 */
	public abstract CompilerContext doBuild(CompilerContext ctx);

	private boolean _filterEmpty = false;

	@Override
	public CompilerContext build(CompilerContext ctx) {
		return doBuild(ctx);
	}
}
