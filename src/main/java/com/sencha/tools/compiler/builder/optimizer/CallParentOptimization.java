/*
 * Runs the callParent / callSuper optimizer over every source file in the current class path scope
 * and passes the scope along. The pass inherits the disabled default and is switched on through
 * its enabled flag.
 */
package com.sencha.tools.compiler.builder.optimizer;

import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.CompilerContext;
import com.sencha.tools.compiler.sources.CallParentOptimizer;
import com.sencha.tools.compiler.sources.ClassPathScope;

import org.slf4j.Logger;

public class CallParentOptimization extends BaseOptimization {


    private static final Logger _logger = SenchaLogManager.getLogger();
    
    /**
     * One optimizer instance is kept per pass object and reused on each call to optimize.
     */
    private CallParentOptimizer _callParentOptimizer = new CallParentOptimizer();

    
    @Override
    public void optimize(CompilerContext context) {
        _logger.info("optimizing callParent / callSuper usages...");
        ClassPathScope scope = context.getCurrentScope();
        _callParentOptimizer.optimizeSuperCalls(scope.getAllSourceFiles(), scope);
    }

}
