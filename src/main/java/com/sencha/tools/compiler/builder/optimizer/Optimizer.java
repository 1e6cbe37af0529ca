/*
 * Runs a fixed sequence of optimization passes over the compiler context and exposes their
 * switches as its own properties. doBuild calls each pass in list order, and each pass skips
 * itself when its flag is off. Afterwards every scope's sort is invalidated and the current
 * scope's dependencies are resolved again, because the rewrites can change them. The pass objects
 * are created once per Optimizer and reused on every build.
 */
package com.sencha.tools.compiler.builder.optimizer;

import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.CompilerContext;
import com.sencha.tools.compiler.builder.BaseBuilder;
import com.sencha.tools.compiler.sources.ClassPathScope;
import com.sencha.tools.generator.XTemplateTransformer;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public class Optimizer extends BaseBuilder {

    public void setupDefineRewriter(XTemplateTransformer tpl) {
        _defines.setTemplate(tpl);
    }

    /**
     * Clears the define rewriter's plugin; the metadata flag is left as it is.
     */
    public void setupDefineRewriter() {
        _defines.setPlugin(null);
    }

    public boolean getIncludeMetadata() {
        return _defines.getIncludeMetadata();
    }
    public void setIncludeMetadata(boolean includeMetadata) {
        _defines.setIncludeMetadata(includeMetadata);
    }

    public boolean getOptimizeParentCalls() {
        return _callParent.isEnabled();
    }
    public void setOptimizeParentCalls(boolean optimizeParentCalls) {
        _callParent.setEnabled(optimizeParentCalls);
    }

    public boolean getRewriteDefines() {
        return _defines.isEnabled();
    }
    public void setRewriteDefines(boolean rewriteDefines) {
        _defines.setEnabled(rewriteDefines);
    }

    public void setCssPrefix(boolean enable) {
        _cssPrefix.setEnabled(enable);
    }
    public boolean getCssPrefix() {
        return _cssPrefix.isEnabled();
    }

    public void setBaseCssPrefix(String prefix) {
        _cssPrefix.setBaseCssPrefix(prefix);
    }
    public String getBaseCssPrefix() {
        return _cssPrefix.getBaseCssPrefix();
    }

    public void setXTemplatePrecompile(boolean enable) {
        _xtemplate.setEnabled(enable);
    }
    public boolean getXTemplatePrecompile() {
        return _xtemplate.isEnabled();
    }

    public void setNameOptimization(boolean enable) {
        _names.setEnabled(enable);
    }
    public boolean getNameOptimization() {
        return _names.isEnabled();
    }
    
    @Override
    public CompilerContext doBuild(CompilerContext context) {
        // The order matters: the reset clears earlier replacements first, and the inheritance pass
        // runs before the define rewrite because it needs the original class object nodes. The
        // preprocessor also runs before the define rewrite.
        for (BaseOptimization opt : _optimizations) {
            opt.doBuild(context);
        }

        // Sort order is invalidated in every scope, not only the current one, before dependencies
        // are resolved again.
        for (ClassPathScope scope : context.getAllScopes()) {
            scope.invalidateSort();
        }
        context.getCurrentScope().getScopeSymbols().resolveDependencies(true);

        return context;
    }

    /**
     * DefineOptimization and CallParentOptimization start disabled. _reset and _inherit also start
     * disabled, while _cssPrefix and _preprocessor start enabled.
     */
    private DefineOptimization _defines = new DefineOptimization();
    private CallParentOptimization _callParent = new CallParentOptimization();
    private OptimizerPreprocessor _preprocessor = new OptimizerPreprocessor();
    private CssPrefixOptimization _cssPrefix = new CssPrefixOptimization();
    private XTemplatePrecompiler _xtemplate = new XTemplatePrecompiler();
    private NameOptimization _names = new NameOptimization();
    private InheritanceOptimization _inherit = new InheritanceOptimization();
    private OptimizerReset _reset = new OptimizerReset();

    /**
     * Field initializers run in textual order, so this list must stay below the pass fields;
     * otherwise it would be filled with nulls.
     */
    private List<BaseOptimization> _optimizations = new ArrayList<BaseOptimization>() {{
        add(_reset);
        add(_cssPrefix);
        add(_xtemplate);
        add(_callParent);
        add(_inherit);
        add(_preprocessor);
        add(_defines);
        add(_names);
    }};

    private static final Logger _logger = SenchaLogManager.getLogger();
}
