/*
 * Base for HTTP responders that keep the SassContext given at construction and hand it to
 * subclasses.
 */
package com.sencha.tools.sass;

import com.sencha.util.http.BasicResponder;

public abstract class BaseSassResponder extends BasicResponder {

	private SassContext _context;

	public BaseSassResponder(SassContext ctx) {
		_context = ctx;
	}

	public SassContext getContext() {
		return _context;
	}

}
