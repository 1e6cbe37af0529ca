/*
 * Each source file in the context goes through the subclass's optimizeFile in turn. Subclasses
 * that use an AST visitor can call visitFile, which binds the visitor to the current scope's
 * symbols before walking the file's root node. The first file that throws ends the whole pass.
 */
package com.sencha.tools.compiler.builder.optimizer;

import com.sencha.exceptions.ExBuild;
import com.sencha.tools.compiler.CompilerContext;
import com.sencha.tools.compiler.ast.js.NodeVisitor;
import com.sencha.tools.compiler.sources.ClassPathScopeSymbols;
import com.sencha.tools.compiler.sources.SourceFile;

/**
 * base class for optimizations which focus on rewriting or otherwise modifying
 * source file ASTs (in-memory).
 *
 */
public abstract class BaseFileOptimization extends BaseOptimization {

    public abstract void optimizeFile(SourceFile sourceFile, CompilerContext context);

    /**
     * The context is set before visiting so that the visitor resolves names against the current
     * scope, not against whatever scope it held from an earlier call.
     */
    protected void visitFile(NodeVisitor<ClassPathScopeSymbols> visitor, SourceFile sf, CompilerContext context) {
        visitor.setContext(context.getCurrentScope().getScopeSymbols());
        visitor.visit(sf.getAstRoot());
    }
    
    @Override
    public void optimize(CompilerContext context) {
        for (SourceFile sf : context.getAllSourceFiles()) {
            try{
                optimizeFile(sf, context);
            } catch (Exception ex) {
                // The canonical path is added to the message so the error names the failing file,
                // and the files after it are left unprocessed.
                throw new ExBuild(ex, "failed optimizing " + sf.getCanonicalPath()).raise();
            }
        }
    }
}
