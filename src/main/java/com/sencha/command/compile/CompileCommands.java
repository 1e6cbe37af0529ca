/*
 * Groups the compile subcommands and owns the one CompilerContext they share, which is created
 * lazily. Each create method builds a subcommand bound to this object or to its context.
 * getContext() initializes the context on first use and then adds save sets for registered named
 * pages that have none yet. setContext() links the build environment's classpath scope under the
 * current scope and adds a Boot.js entry when one exists. A temp directory serves the page and app
 * commands and is deleted on destroy unless it is kept.
 */
package com.sencha.command.compile;

import com.sencha.cli.Arguments;
import com.sencha.cli.Command;
import com.sencha.cli.annotations.Doc;
import com.sencha.cli.annotations.Private;
import com.sencha.command.BaseConfigCommands;
import com.sencha.command.Sencha;
import com.sencha.command.compile.app.AppResourcesCommand;
import com.sencha.command.compile.app.CacheManifestCommand;
import com.sencha.command.compile.app.DeltasCommand;
import com.sencha.command.compile.app.ExplainCommand;
import com.sencha.command.compile.app.LoadAppCommand;
import com.sencha.command.compile.app.MarkupCommand;
import com.sencha.command.compile.app.MicroloadCommand;
import com.sencha.command.compile.app.ProgressiveWebappCommand;
import com.sencha.command.compile.app.VersionStampCommand;
import com.sencha.command.compile.theme.SlicerManifestCommand;
import com.sencha.command.environment.BuildEnvironment;
import com.sencha.exceptions.ExArg;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.CompilerContext;
import com.sencha.tools.compiler.SaveSet;
import com.sencha.tools.compiler.sources.ClassPathScope;
import com.sencha.tools.compiler.sources.filters.TagFilter;
import com.sencha.tools.compressors.JsLanguageLevel;
import com.sencha.tools.page.AppJsonBuilder;
import com.sencha.util.FileUtil;
import com.sencha.util.PathUtil;
import com.sencha.util.StringUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Top-level compiler commands
 */
@Doc("Compile sources to produce concatenated output and metadata")
public class CompileCommands extends BaseConfigCommands {

    @Doc("Stores the currently enabled set of files by a given name")
    public class SaveSetCommand extends Command {
        /**
         * Saves the files enabled in the context at this moment under setName, so a later restore
         * returns to this selection.
         */
        public void execute(String setName) {
            CompileCommands.this.getContext().addSaveSet(setName);
        }
    }

    @Doc("Restores the enabled set of files from a previously saved set")
    public class RestoreSetCommand extends Command {
        public void execute(String setName) {
            // Page save sets are built first, so a page name added through addNamedPage can be
            // restored even if no one called getContext since.
            CompileCommands.this.loadPageSets();
            CompilerContext context = CompileCommands.this.getContext();
            SaveSet saveSet = context.getSaveSet(setName);

            if (saveSet == null) {
                // An unknown name is an argument error; the context is left as it was.
                throw new ExArg("No file set named \"{0}\" to restore", setName).raise();
            }

            context.restore(saveSet);
        }
    }

    public ConcatenateCommand createConcatenate() {
        return new ConcatenateCommand(this);
    }

    public ExcludeCommand createExclude() {
        return new ExcludeCommand(this);
    }

    public IncludeCommand createInclude() {
        return new IncludeCommand(this);
    }

    public IntersectCommand createIntersect() {
        return new IntersectCommand(this);
    }

    public MetadataCommand createMetadata() {
        return new MetadataCommand(this);
    }

    public OptimizeCommand createOptimize() {
        // Namespace inclusion is switched on as soon as the optimize subcommand is created, before
        // it runs.
        getContext().setIncludeNamespace(true);
        return new OptimizeCommand(this);
    }

    public PageCommand createPage() {
        return new PageCommand(this);
    }

    /**
     * Push and pop take the context itself rather than this object.
     */
    public PopCommand createPop() {
        return new PopCommand(getContext());
    }

    public PushCommand createPush() {
        return new PushCommand(getContext());
    }

    public RestoreSetCommand createRestore() {
        return new RestoreSetCommand();
    }

    public SassCommand createSass() {
        return new SassCommand(this);
    }

    public ScssCommand createScss() {
        return new ScssCommand(this);
    }

    public SaveSetCommand createSave() {
        return new SaveSetCommand();
    }

    public ShowIgnoredCommand createShowIgnored() {
        return new ShowIgnoredCommand(this);
    }

    public UnionCommand createUnion() {
        return new UnionCommand(this);
    }

    public ResourceCommand createResources() {
        return new ResourceCommand(this);
    }

    public RequireCommand createRequire() {
        return new RequireCommand(this);
    }

    public ClassPathCommand createClasspath() {
        return new ClassPathCommand(this);
    }

    public LoadAppCommand createLoadApp() {
        return new LoadAppCommand(this);
    }

    public MicroloadCommand createMicroload() {
        return new MicroloadCommand(this);
    }

    public MarkupCommand createMarkup() {
        return new MarkupCommand(this);
    }

    public DeltasCommand createDeltas() {
        return new DeltasCommand(this);
    }

    public VersionStampCommand createVersions() {
        return new VersionStampCommand(this);
    }

    public ExplainCommand createExplain() {
        return new ExplainCommand(this);
    }

    public CacheManifestCommand createCacheManifest() {
        return new CacheManifestCommand(this);
    }
    
    public ProgressiveWebappCommand createProgressiveWebapp() {
        return new ProgressiveWebappCommand(this);
    }

    public LoadRefsCommand createLoadRefs() {
        return new LoadRefsCommand(this);
    }

    public AppResourcesCommand createAppResources() {
        return new AppResourcesCommand(this);
    }

    public SlicerManifestCommand createSlicerManifest() {
        return new SlicerManifestCommand(this);
    }

    public BootstrapCommand createBootstrap() {
        return new BootstrapCommand(this);
    }

    public interface TextFormatting {
        boolean isText();

        void setText(boolean isText);
    }

    public interface MultiTpl {
        String getSeperator();

        void setSeperator(String seperator);
    }

    @Override
    public void doDestroy() {
        // The temp directory is removed after the parent's teardown.
        super.doDestroy();

        deleteTempDir();
    }

    /**
     * initContext does nothing after the first call, but loadPageSets runs on every call, so a
     * page registered between calls still gets its save set.
     */
    public CompilerContext getContext() {
        initContext();
        loadPageSets();

        return _context;
    }

    public void setContext(final CompilerContext context) {
        // Contexts are compared by identity, so passing the current context again changes nothing.
        // Named pages are cleared because their save sets belong to the old context.
        if (_context != context) {
            _logger.info("Loading compiler context");
            _context = context;
            _namedPages.clear();
            BuildEnvironment env = _context.getBuildEnvironment();


            // Keeps the parent Sencha command's build environment in step with the one carried by
            // the new context.
            if (env != getBuildEnvironment()) {
                getParent(Sencha.class).setBuildEnvironment(env);
            }

            if (env != null) {
                final String envName = env.getEnvironmentNameOrType();

                _logger.debug("loading build environment configuration for {}", envName);
                setPreprocessorOptionsOnContext(env.getPreprocessorOptions(), _context);
                ClassPathScope current = _context.getCurrentScope();
                ClassPathScope scope = env.getClassPathScope();
                final String bootPath = PathUtil.join(env.getConfigDirectory(), "Boot.js");

                // Boot.js is looked up first in the environment's config directory and only then
                // in the framework's .sencha/package folder. If neither exists, no boot entry is
                // added. The entry goes on the scope that was current before the environment scope
                // is installed.
                if(PathUtil.exists(bootPath)) {
                    current.addPathEntries(new ClassPathScope.PathEntrySpec() {{ setPath(bootPath); }});
                }
                else {
                    final BuildEnvironment fw = env.getFrameworkEnvironment();
                    if(fw != null) {
                        final String fwBootPath = PathUtil.join(fw.getDirectory(), ".sencha/package/Boot.js");
                        if(PathUtil.exists(fwBootPath)) {
                            current.addPathEntries(new ClassPathScope.PathEntrySpec() {{ setPath(fwBootPath); }});
                        }
                    }
                }

                // The root of the environment's scope chain is parented to the previous current
                // scope, and the environment scope then becomes current. Scopes created afterwards
                // therefore chain from it.
                scope.getRootClassPathScope().setParentScope(current);
                _context.addClassPathScope(scope);
                _context.setCurrentScope(scope);

                _logger.debug("build environment config for {} loaded", envName);
            }
        }
    }

    public void initContext() {
        // The flag is set only after setContext and loadCompilerMessageSettings finish, so a
        // failure in either leaves initialization to be retried on the next call.
        if (!_initialized) {
            _logger.debug("initializing compile context");
            CompilerContext context = new CompilerContext(getConfiguration());
            context.setBuildEnvironment(getBuildEnvironment());
            // _context is still null at this point, so the identity check in setContext passes and
            // the full environment setup runs.
            setContext(context);
            getBuildEnvironment().loadCompilerMessageSettings();

            _logger.debug("compile context initialized");
            _initialized = true;
        }
    }


    public void loadPageSets() {
        // This reads _context directly, which assumes initContext has already run whenever pages
        // are registered. A page whose name already has a save set is skipped, so each set is
        // computed only once.
        for (CompiledPage page : _namedPages.values()) {
            if (!_context.hasSaveSet(page.getName())) {
                final String tagName = page.getPage().tagName;

                if(_logger.isTraceEnabled()) {
                    _logger.trace("calculating set for page {}", tagName);                    
                }

                ClassPathScope scope = page.getScope();
                // This changes the page scope's enabled state: everything is excluded, then the
                // files tagged with the page's tag are enabled along with their transitive
                // dependencies. The snapshot of that state becomes the save set.
                scope.excludeAll().enableTransitiveDependencies(new TagFilter(tagName));
                SaveSet saveSet = new SaveSet(page.getName(), scope);
                _context.addSaveSet(saveSet);
            }
        }
    }

    @Doc("Add one or more folders to the classpath")
    public void setClasspath(String path) {
        // Text after "@" lists tags. For example, "src,lib@app,core" creates one scope over src
        // and lib and tags both app and core during load. Without "@", no tags are added.
        String[] parts = StringUtil.split(path, "@");
        ClassPathScope scope = getContext().createClassPathScope(StringUtil.split(parts[0], ","));
        if (parts.length > 1) {
            String[] tags = StringUtil.split(parts[1], ",");
            scope.addTagDuringLoad(tags);
        }
    }

    @Doc("Enable the debug option for the js directive parser")
    public void setDebug(boolean debug) {
        // setDebug(true) sends "debug:true" through the same path as setOptions.
        setOptions(StringUtil.formatString("debug:%s", debug));
    }

    @Doc("Ignore files in the classpath with names containing substrings (comma separated)")
    public void setIgnore(String path) {
        // Ignores are substrings of file names, not paths or patterns.
        getContext().addIgnore(StringUtil.split(path, ","));
    }

    @Doc("The file with header or license prefix to remove from source files")
    public void setPrefix(File file) {
        // The whole file is read as text, and that text is what gets stripped from the start of
        // source files.
        String text = FileUtil.readFile(file);
        _logger.debug("Prefix file: {}", PathUtil.getCanonicalFile(file));
        getContext().setSourceFilePrefix(text);
    }

    public void setIncludePreprocessorTags(boolean enable) {
        getContext().setIncludeDirectiveTags(enable);
    }

    @Doc("Sets options for the js directive parser (name:value,...)")
    public void setOptions(String opts) {
        setPreprocessorOptionsOnContext(opts, getContext());
    }

    protected void addNamedPage(String name, CompiledPage page) {
        _namedPages.put(name, page);
    }

    @Doc("controls the temp directory root location used by page and app commands")
    public void setTempDirectory(String dir) {
        setTempDirectory(new File(dir));
    }

    @Private
    @Doc("enables keeping the temp directory after compile completion")
    public void setKeepTempDirectory(boolean enable) {
        // While enabled, deleteTempDir leaves both temp directories on disk.
        _keepTempDir = enable;
    }

    @Override
    public void dispatch(Arguments args) {
        super.dispatch(args);
    }

    public final void deleteTempDir() {
        File tmpDir = getTempDirectory();

        // The app loader's temp directory is deleted only here, when the main temp directory
        // exists and keeping is off. Calling getContext here can create the context if none exists
        // yet.
        if (tmpDir != null && tmpDir.exists() && !_keepTempDir) {
            _logger.debug("removing tempdir {}", tmpDir.getAbsolutePath());
            FileUtil.delete(tmpDir);
            AppJsonBuilder builder = getContext().getAppJsonBuilder();
            if (builder != null) {
                FileUtil.delete(builder.getLoader().getTempDirectory());
            }
        }
    }

    File initTempDir() {
        File tmpDir = getTempDirectory();
        // The directory is created if missing, so callers can write into the result straight away.
        PathUtil.ensurePathExists(tmpDir, true);
        return tmpDir;
    }

    File getTempDirectory() {
        if (_tempDir == null) {
            // The default name is relative, so the java.io.File resolves it against the process
            // working directory.
            setTempDirectory("sencha-compile-temp-dir");
        }

        return _tempDir;

    }

    void setTempDirectory(File dir) {
        _tempDir = dir;
    }

    public void registerWatchPath(String path, CompilerContext.WatchFileType type) {
        // The path is recorded on the context under the given file type. The four helpers below
        // fix the type to SASS, JS, RUBY or RESOURCE.
        getContext().registerFile(path, type);
    }

    public void registerSassPath(String path) {
        registerWatchPath(path, CompilerContext.WatchFileType.SASS);
    }

    public void registerJsPath(String path) {
        registerWatchPath(path, CompilerContext.WatchFileType.JS);
    }

    public void registerRubyPath(String path) {
        registerWatchPath(path, CompilerContext.WatchFileType.RUBY);
    }

    public void registerResourcePath(String path) {
        registerWatchPath(path, CompilerContext.WatchFileType.RESOURCE);
    }

    /**
     * Returns the context's input language level.
     */
    public JsLanguageLevel getInputLanguageLevel() {
        return getContext().getInputLanguageLevel();
    }

    @Doc("Sets the default input js language level.")
    public void setInputLanguageLevel(JsLanguageLevel level) {
        // A null level is ignored, so the context keeps its current input language level.
        if (level != null) {
            getContext().setInputLanguageLevel(level);
        }
    }

    private void setPreprocessorOptionsOnContext(String opts, CompilerContext ctx) {
        // A null or empty string is ignored. Otherwise the "name:value,..." text replaces the
        // context's preprocessor options as parsed by StringUtil.getOptionsFromString.
        if (!StringUtil.isNullOrEmpty(opts)) {
            _logger.debug("setting js preprocessor options : {}", opts);
            ctx.setPreprocessorOptions(StringUtil.getOptionsFromString(opts));
        }
    }

    private static final Logger _logger = SenchaLogManager.getLogger();
    private CompilerContext _context;

    /**
     * Page name to compiled page, filled by addNamedPage and cleared whenever a different context
     * is set.
     */
    private final Map<String, CompiledPage> _namedPages = new HashMap<String, CompiledPage>();
    private boolean _initialized;
    private File _tempDir;
    private boolean _keepTempDir;
}
