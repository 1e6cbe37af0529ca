package com.sencha.command.compile;

import com.sencha.tools.compiler.MarkupProcessor;
import com.sencha.tools.compiler.sources.ClassPathScope;

/**
 * Stores the saved result of a compile page operation so it can be reused by other tasks.
 */
public class CompiledPage {

    /**
     * Binds a named page result to the scope it was compiled in; the name is also used for the
     * save set built from this page.
     */
    public CompiledPage(String name, ClassPathScope scope, MarkupProcessor.CompiledPage page) {
        _page = page;
        _name = name;
        _scope = scope;
    }

    public ClassPathScope getScope() {
        return _scope;
    }

    public MarkupProcessor.CompiledPage getPage() {
        return _page;
    }

    public String getName() {
        return _name;
    }

    private MarkupProcessor.CompiledPage _page;
    private String _name;
    private ClassPathScope _scope;
}
