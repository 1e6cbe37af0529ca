/*
 * Rewrites textual class references by running a ReferenceOptimizer over every source file in the
 * context against the current scope. Two flags, both true by default, control whether requirement
 * nodes are removed and whether string references are unquoted. A new optimizer is built on each
 * doBuild, so a flag changed between builds takes effect on the next build.
 */
package com.sencha.tools.compiler.builder.optimizer;

import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.CompilerContext;
import com.sencha.tools.compiler.ast.ReferenceOptimizer;
import com.sencha.tools.compiler.builder.BaseBuilder;
import com.sencha.tools.compiler.sources.SourceFile;

import org.slf4j.Logger;

public class ReferenceOptimizerBuilder extends BaseBuilder {

    public boolean getRemoveRequirementNodes() {
        return _removeRequirementNodes;
    }
    public void setRemoveRequirementNodes(boolean removeRequirementNodes) {
        _removeRequirementNodes = removeRequirementNodes;
    }
    
    public boolean getOptimizeStringReferences() {
        return _optimizeStringReferences;
    }
    public void setOptimizeStringReferences(boolean optimizeStringReferences) {
        _optimizeStringReferences = optimizeStringReferences;
    }

    @Override
    public CompilerContext doBuild(CompilerContext context) {
        // The initializer block calls the enclosing builder's getters, so the optimizer captures
        // the flag values as they are at the start of this build.
        ReferenceOptimizer opt = new ReferenceOptimizer() {{
            setRemoveNodes(getRemoveRequirementNodes());
            setUnquoteNodes(getOptimizeStringReferences());
        }};

        // One optimizer instance serves every file in this build, and each file is logged at debug
        // level before it is processed.
        for (SourceFile sf : context.getAllSourceFiles()){
            _logger.debug("optimizing textual class references for file {}", sf.getCanonicalPath());
            opt.optimizeReferences(context.getCurrentScope(), sf);
        }
        
        return context;
    }

    private static final Logger _logger = SenchaLogManager.getLogger();
    private boolean _removeRequirementNodes = true;
    private boolean _optimizeStringReferences = true;
}
