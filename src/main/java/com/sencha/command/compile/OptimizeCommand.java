/*
 * Collects optimizer settings from command options into a single Optimizer and then runs it over
 * the compile context. Most setters forward straight to the Optimizer, while the define-rewrite
 * setters may also look for a rewrite template on disk. Before calling Optimizer.build, execute
 * can build a helper class path scope from plugin source folders. It tags that scope with
 * OptimizerTag, makes it the parent of the current root class path scope and registers it with the
 * context.
 */
package com.sencha.command.compile;

import com.sencha.cli.Command;
import com.sencha.cli.annotations.ConfigKey;
import com.sencha.cli.annotations.Doc;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.CompilerContext;
import com.sencha.tools.compiler.builder.optimizer.Optimizer;
import com.sencha.tools.compiler.sources.ClassPathScope;
import com.sencha.tools.generator.XTemplateTransformer;
import com.sencha.util.CollectionUtil;
import com.sencha.util.Configuration;
import com.sencha.util.FileUtil;
import com.sencha.util.PathUtil;
import com.sencha.util.StringUtil;
import com.sencha.util.functional.Func;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

/**
 * An action that will perform optimizations on the selected files in the set.
 * Examples of optimizations include rewriting callParent and class definitions
 * with optimized references.
 */
public class OptimizeCommand extends Command {
    /**
     * the tag name given to the optimizer support paths
     */
    public static final String OptimizerTag = "Ext.cmd.derive";

    public OptimizeCommand(CompileCommands compiler) {
        _compiler = compiler;
    }

    /**
     * The template search starts from _frameworkPluginDir, so framework.config.dir has to be set
     * before this option for a template to be found.
     */
    @Doc("enables / disables class definition optimizations (default: false)")
    public void setDefineRewrite(boolean enable) {
        _optimizer.setRewriteDefines(enable);
        setupDefineRewriter();
    }

    /**
     * Enabling the test rewrite also drops the helper scope from execute and turns off namespace
     * inclusion in the context. Passing false afterwards does not turn either of them back on.
     */
    public void setTestRewrite(boolean enable) {
        _optimizer.setRewriteDefines(enable);
        if (enable) {
            _includeHelperScope = false;
            _compiler.getContext().setIncludeNamespace(false);
        }
        setupDefineRewriter();
    }

    @Doc("enables / disables replacements of callParent with base class reference")
    public void setCallParentOptimization(boolean enable) {
        _optimizer.setOptimizeParentCalls(enable);
    }

    @ConfigKey("framework.config.dir")
    public void setFrameworkPluginDir(String dir) {
        _frameworkPluginDir = PathUtil.getCanonicalFile(dir);
    }

    @Doc("enables / disables class system metadata inclusion in optimized output")
    public void setIncludeMetadata(boolean include) {
        _optimizer.setIncludeMetadata(include);
    }

    @Doc("enables / disables optimizations of constants")
    public void setCssPrefixOptimization(boolean enable) {
        _optimizer.setCssPrefix(enable);
    }

    @Doc("Sets the value of Ext.baseCSSPrefix to be in-lined in the constants optimization")
    public void setBaseCssPrefix(String prefix) {
        _optimizer.setBaseCssPrefix(prefix);
    }

    @Doc("enables / disables xtemplate precompiler")
    public void setXtemplatePrecompile(boolean enable) {
        _optimizer.setXTemplatePrecompile(enable);
    }

    @Doc("enables / disables property name optimzations for compressor compatibility")
    public void setPropertyNameOptimization(boolean enable) {
        _optimizer.setNameOptimization(enable);
    }

    public boolean getPropertyNameOptimization() {
        return _optimizer.getNameOptimization();
    }

    public void execute() {
        CompilerContext context = _compiler.getContext();
        ClassPathScope ctxCurrent = context.getCurrentScope().getRootClassPathScope();
        // The helper scope is built unless setTestRewrite(true) has cleared _includeHelperScope.
        if (_includeHelperScope) {
            ClassPathScope optimizer = new ClassPathScope();
            // Each support path becomes one path entry that carries OptimizerTag.
            optimizer.addPathEntries(CollectionUtil.wrap(getOptimizerSupportPaths()).transform(new Func<String, ClassPathScope.PathEntrySpec>() {
                @Override
                public ClassPathScope.PathEntrySpec map(String path) {
                    ClassPathScope.PathEntrySpec spec = new ClassPathScope.PathEntrySpec();
                    spec.setPath(path);
                    spec.getTags().add(OptimizerTag);
                    return spec;
                }
            }));
            // Files loaded into this scope also receive OptimizerTag.
            optimizer.addTagDuringLoad(OptimizerTag);
            // The helper scope becomes the parent of the root class path scope, not of the current
            // scope, and is then registered with the context.
            ctxCurrent.setParentScope(optimizer);
            context.addClassPathScope(optimizer);
        }
        _optimizer.build(context);
    }

    /**
     * Gets the source paths to search for optimizer plugins
     *
     * @return an array of source paths
     */
    private String[] getOptimizerSupportPaths() {
        // Paths come out in a fixed order: the shared plugins source first, then the folder named
        // by framework.name, then the framework config folder. For example, with cmd.config.dir
        // "/cmd", framework.name "ext" and framework.config.dir "/fw", the result is
        // "/cmd/plugins/src", "/cmd/plugins/ext/src", "/fw/src". When neither framework key is
        // present, only the first path is returned.
        Configuration config = getConfiguration();
        String verConfigPath = null;
        String fwConfigPath = null;
        String rootConfigPath = PathUtil.join(config.get("cmd.config.dir").toString(), "plugins");
        if (config.has("framework.name")) {
            fwConfigPath = PathUtil.join(rootConfigPath,
                    config.get("framework.name").toString());
        }
        if (config.has("framework.config.dir")) {
            verConfigPath = config.get("framework.config.dir").toString();
        }

        List<String> paths = new ArrayList<String>();
        paths.add(PathUtil.join(rootConfigPath, "src"));
        if (!StringUtil.isNullOrEmpty(fwConfigPath)) {
            paths.add(PathUtil.join(fwConfigPath, "src"));
        }
        if (!StringUtil.isNullOrEmpty(verConfigPath)) {
            paths.add(PathUtil.join(verConfigPath, "src"));
        }
        return paths.toArray(new String[paths.size()]);
    }

    private void setupDefineRewriter() {
        // The template search runs only when _useXTemplate is true.
        if (_useXTemplate) {
            setDefineRewriteTemplate();
        }
    }

    private void setDefineRewriteTemplate() {
        File dir = _frameworkPluginDir;
        // Looks in _frameworkPluginDir and then in each parent directory for define-rewriter.tpl,
        // stopping at the first match. A null start directory skips the search entirely.
        while (null != dir) {
            File file = new File(dir, "define-rewriter.tpl");
            if (file.exists()) {
                XTemplateTransformer tpl = new XTemplateTransformer(FileUtil.readFile(file));
                // The companion script is loaded from _frameworkPluginDir itself, even when the
                // template was found in a parent directory.
                tpl.getJavaScriptHost().load(new File(_frameworkPluginDir, "define-rewriter.js"));
                _optimizer.setupDefineRewriter(tpl);

                break;
            }
            dir = dir.getParentFile();
        }
    }

    private static final Logger _logger = SenchaLogManager.getLogger();
    private boolean _includeHelperScope = true;
    private Optimizer _optimizer = new Optimizer();
    private final CompileCommands _compiler;
    private File _frameworkPluginDir;
    private boolean _useXTemplate = false;

}
