/*
 * Rewrites class definitions by running one shared DefineRewriter visitor over each source file's
 * AST. The metadata flag and the plugin set here are passed straight to that rewriter. Before each
 * file, the framework.isV5 value from the build environment's config is copied onto the rewriter
 * when the key is present. The pass inherits the disabled default and is switched on through
 * Optimizer.
 */
package com.sencha.tools.compiler.builder.optimizer;

import com.sencha.command.environment.BuildEnvironment;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.CompilerContext;
import com.sencha.tools.compiler.sources.DefineRewriter;
import com.sencha.tools.compiler.sources.DefineRewriterPlugin;
import com.sencha.tools.compiler.sources.SourceFile;
import com.sencha.tools.generator.XTemplateTransformer;

import org.slf4j.Logger;

public class DefineOptimization extends BaseFileOptimization {
    private static final Logger _logger = SenchaLogManager.getLogger();

    private DefineRewriter _defineRewriter = new DefineRewriter();

    public void setIncludeMetadata(boolean includeMetadata) {
        _defineRewriter.setIncludeMetadata(includeMetadata);
    }

    public boolean getIncludeMetadata() {
        return _defineRewriter.getIncludeMetadata();
    }

    public void setTemplate(XTemplateTransformer tpl) {
    }

    public void setPlugin(DefineRewriterPlugin plugin) {
        _defineRewriter.setPlugin(plugin);
    }

    @Override
    public void optimizeFile(SourceFile sourceFile, CompilerContext context) {
        if (_logger.isDebugEnabled()) {
            _logger.debug("optimizing code for {}", sourceFile.getCanonicalPath());
        }

        BuildEnvironment be = context.getBuildEnvironment();
        // When there is no build environment or the key is missing, the rewriter keeps the V5
        // value it already held, whether that came from an earlier file or from its own default.
        if (be != null && be.getConfig().has("framework.isV5")) {
            _defineRewriter.setV5(be.getConfig().get("framework.isV5", boolean.class));
        }

        // visitFile binds the rewriter to the current scope's symbols before walking this file.
        visitFile(_defineRewriter, sourceFile, context);
    }

    @Override
    public void optimize(CompilerContext context) {
        _logger.info("rewriting class definitions...");
        super.optimize(context);
    }
}
