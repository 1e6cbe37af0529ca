/*
 * Runs one shared DefinePreprocessor visitor over every source file's AST, bound to the current
 * scope's symbols, to prepare class definitions before the optimizing passes. It is enabled by
 * default, and Optimizer runs it after the inheritance pass and before the define rewrite.
 */
package com.sencha.tools.compiler.builder.optimizer;

import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.CompilerContext;
import com.sencha.tools.compiler.sources.DefinePreprocessor;
import com.sencha.tools.compiler.sources.SourceFile;

import org.slf4j.Logger;

public class OptimizerPreprocessor extends BaseFileOptimization {

    public OptimizerPreprocessor() {
        setEnabled(true);
    }
    
    private static final Logger _logger = SenchaLogManager.getLogger();
    private DefinePreprocessor _preprocessor = new DefinePreprocessor();

    @Override
    public void optimize(CompilerContext context) {
        _logger.info("preprocessing class definitions for optimizations...");
        super.optimize(context);
    }

    @Override
    public void optimizeFile(SourceFile sourceFile, CompilerContext context) {
        visitFile(_preprocessor, sourceFile, context);
    }
}
