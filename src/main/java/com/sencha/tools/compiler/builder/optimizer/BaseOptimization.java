/*
 * Puts an optimization pass behind an enabled flag: doBuild calls the subclass's optimize only
 * when the flag is set, and it returns the same context either way, so passes can be chained like
 * any other builder.
 */
package com.sencha.tools.compiler.builder.optimizer;

import com.sencha.tools.compiler.CompilerContext;
import com.sencha.tools.compiler.builder.BaseBuilder;

public abstract class BaseOptimization extends BaseBuilder {
    
    public boolean isEnabled() {
        return _enabled;
    }
    public void setEnabled(boolean enable) {
        _enabled = enable;
    }
    /**
     * Starts as false, so a subclass whose constructor does not call setEnabled(true) stays off
     * until it is configured.
     */
    private boolean _enabled;
    
    
    public abstract void optimize(CompilerContext context);

    @Override
    public CompilerContext doBuild(CompilerContext context) {
        if (isEnabled()) {
            optimize(context);
        }
        return context;
    }
    
}
