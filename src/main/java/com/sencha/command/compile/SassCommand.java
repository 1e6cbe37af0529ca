/*
 * Builds one generated Sass entry file from SCSS sources found through the current app or package
 * and the packages it requires, optionally with Ruby config lines appended. The first call to
 * loadConfiguration (from execute or from the first addSassEntry) walks the build environment's
 * packages in a fixed order, filling the etc, var and rule entry lists and the ruby path list
 * through the same setters used on the command line. execute resolves each entry to concrete
 * files: a file entry stands for itself, and a directory entry yields one .scss file per enabled
 * compiler class whose dotted name maps to a file under it. It then writes variables, an optional
 * resource map, and one @import or inlined body per file, with banners whenever the source entry
 * changes. With Ruby config enabled, an unchanged result skips the write.
 */
package com.sencha.command.compile;

import com.sencha.cli.annotations.Doc;
import com.sencha.command.environment.AppOrPackageEnvironment;
import com.sencha.command.environment.BuildEnvironment;
import com.sencha.command.environment.FrameworkEnvironment;
import com.sencha.command.environment.PackageEnvironment;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.CompilerContext;
import com.sencha.tools.compiler.sources.SourceFile;
import com.sencha.tools.compiler.sources.types.ClassDefinition;
import com.sencha.tools.pkg.Model;
import com.sencha.util.CollectionUtil;
import com.sencha.util.FileUtil;
import com.sencha.util.PathUtil;
import com.sencha.util.StringUtil;
import com.sencha.util.functional.Action;
import com.sencha.util.functional.Filter;
import com.sencha.util.functional.Func;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

public class SassCommand extends BaseCompileCommand {

    private final static Logger _logger = SenchaLogManager.getLogger();
    /**
     * Rule entries from setSassPath and loadAdjacentFiles; their files are written after the etc
     * and var files.
     */
    private List<SassPathEntry> _sassPaths = new ArrayList<>();
    /**
     * Variable entries; execute reverses their order unless forward-only ordering is on.
     */
    private List<SassPathEntry> _varPaths = new ArrayList<>();
    private List<SassPathEntry> _etcPaths = new ArrayList<>();
    /**
     * Ruby file paths from setRubyPath, already split on commas with empty parts dropped.
     */
    private List<String> _rubyPaths = new ArrayList<>();
    /**
     * Written as "name: value;" lines at the top of the output, before any imports; execute also
     * appends class-name variables here.
     */
    private List<SassVariable> _variables = new ArrayList<>();
    private String _outputFile;
    /**
     * Set before the loading work starts, so the setters that loadConfiguration calls do not
     * re-enter it through addSassEntry.
     */
    private boolean _configLoaded = false;
    private boolean _concatenateSources;
    private boolean _includeRules = false;
    private boolean _includeVars = false;
    private boolean _includeEtc = false;
    private boolean _includeClassNameVars = false;
    private boolean _generateRubyConfig = false;
    private boolean _forwardDepsOnly = false;
    private boolean _includeAllSources = false;
    /**
     * When set, execute emits a $output-paths Sass map whose values are this base plus "/" plus
     * each resource output path.
     */
    private String _resourceMapBase = null;
    private boolean _skipWatch = false;

    public String getSassCacheDir() {
        return _sassCacheDir;
    }

    public void setSassCacheDir(String sassCacheDir) {
        _sassCacheDir = sassCacheDir;
    }

    public boolean isForwardDepsOnly() {
        return _forwardDepsOnly;
    }

    @Doc("Enables / disables forward-only dependency ordering of var files. Default: false")
    public void setForwardDepsOnly(boolean forwardDepsOnly) {
        this._forwardDepsOnly = forwardDepsOnly;
    }

    public String getResourceMapBase() {
        return _resourceMapBase;
    }

    public void setResourceMapBase(String resourceMapBase) {
        this._resourceMapBase = resourceMapBase;
    }

    public boolean isIncludeAllSources() {
        return _includeAllSources;
    }

    @Doc("Includes all required package sources, even for non-theme packages.")
    public void setIncludeAllSources(boolean includeAllSources) {
        this._includeAllSources = includeAllSources;
    }

    public boolean getSkipWatch() {
        return _skipWatch;
    }

    public void setSkipWatch(boolean skipWatch) {
        this._skipWatch = skipWatch;
    }

    /**
     * Filled with the output-relative path of a file that has lost its .scss extension.
     */
    private String _importTpl = "@import ''{0}'';";
    private String _rubyTpl = "require ''{0}''";
    private String _rubyConfigTpl = "Compass.add_project_configuration(''{0}'')";
    /**
     * Placeholder 0 is the package name with dots turned into underscores, 1 the images prefix, 2
     * the current-package value and 3 the root prefix. For pkgName "my.pkg" with resourcePrefix
     * "my.pkg/images" inside a package, this declares $my_pkg-resource-root as my.pkg,
     * $my_pkg-resource-path as my.pkg/images and $current-package as the quoted name.
     */
    private String _resourcePathTpl = StringUtil.join(new String[]{
            "${0}-resource-root: ''{3}'' !default;",
            "${0}-resource-path: ''{1}'' !default;",
            "$current-package: {2};",
            "$current-resource-root: ${0}-resource-root;",
            "$relative-image-path-for-uis: ${0}-resource-path;"
    }, "\n");
    private boolean _appendOutputFile;
    private String _sassCacheDir;

    /**
     * Tags each entry so execute can print a section banner whenever the type changes between
     * consecutive files.
     */
    public static enum PathEntryType {
        ETC, VAR, RULE
    }

    /**
     * One configured source location, either a single file or a directory. Path, resourcePrefix
     * and namespace come from a comma-separated spec, and package loading fills in pkgName and env
     * afterwards.
     */
    public class SassPathEntry {

        public String path;
        public String resourcePrefix;
        public String subPath;
        public String namespace;
        public String pkgName;
        public PathEntryType type;
        public AppOrPackageEnvironment env;
        public boolean isUiPath;
        public boolean isAdjacentFile;
        public String correspondingJSSource;

        /**
         * An entry without a resource prefix falls back to "images" for its resource path.
         */
        public String getImagesPrefix() {
            if (StringUtil.isNullOrEmpty(resourcePrefix)) {
                return "images";
            }
            return resourcePrefix;
        }

        /**
         * Returns the package name only when a prefix exists. Entries loaded without a prefix
         * therefore get an empty resource root.
         */
        public String getRootPrefix() {
            if (StringUtil.isNullOrEmpty(resourcePrefix)) {
                return "";
            }
            return pkgName;
        }

        /**
         * Yields a quoted Sass string for package environments and the Sass literal false for
         * anything else, such as an app.
         */
        public String getCurrentPackageName() {
            if (this.env instanceof PackageEnvironment) {
                return "'" + pkgName + "'";
            }
            return "false";
        }
    }

    /**
     * A resolved file plus the entry it came from. execute compares entry identity to decide when
     * to emit new headers.
     */
    public class SassFile {

        public String path;
        public SassPathEntry pathEntry;

        public SassFile(String path, SassPathEntry entry) {
            this.path = path;
            this.pathEntry = entry;
        }
    }

    public class SassVariable {

        public String name;
        public String value;
    }

    public SassCommand(CompileCommands compileCommands) {
        super(compileCommands);
    }

    public void setRules(boolean include) {
        _includeRules = include;
    }

    public boolean getRules() {
        return _includeRules;
    }

    public void setRuby(boolean include) {
        _generateRubyConfig = include;
    }

    public boolean getRuby() {
        return _generateRubyConfig;
    }

    public void setVars(boolean include) {
        _includeVars = include;
    }

    public boolean getVars() {
        return _includeVars;
    }

    public void setEtc(boolean include) {
        _includeEtc = include;
    }

    public boolean getEtc() {
        return _includeEtc;
    }

    public void setClassNameVars(boolean include) {
        _includeClassNameVars = include;
    }

    public boolean getClassNameVars() {
        return _includeClassNameVars;
    }

    /**
     * The spec is "path[,resourcePrefix[,namespace]]". It returns the new entry, or null for an
     * empty spec.
     */
    @Doc("adds sass path entries to rule files (comma separated file or dir paths)")
    public SassPathEntry setSassPath(String path) {
        return addSassEntry(_sassPaths, path, "sass/src", PathEntryType.RULE);
    }

    @Doc("adds sass path entries to variable files (comma separated file or dir paths)")
    public SassPathEntry setVarPath(String path) {
        return addSassEntry(_varPaths, path, "sass/var", PathEntryType.VAR);
    }

    @Doc("adds sass path entries to etc. files (comma separated file or dir paths)")
    public SassPathEntry setEtcPath(String path) {
        return addSassEntry(_etcPaths, path, "sass/etc", PathEntryType.ETC);
    }

    /**
     * Splits a comma list and keeps only the non-empty parts, so "a.rb,,b.rb" adds two paths.
     */
    @Doc("add paths to ruby files to include in generated config.rb")
    public void setRubyPath(String path) {
        for (String p : path.split(",")) {
            if (!StringUtil.isNullOrEmpty(p)) {
                _rubyPaths.add(p);
            }
        }
    }

    public void setConcatenateSources(boolean enable) {
        _concatenateSources = enable;
    }

    /**
     * The argument must contain a colon. The name is the text before the first colon and the value
     * is everything after it, so "a:b:c" gives name a and value b:c.
     */
    public void setVariable(String variables) {
        int sep = variables.indexOf(":");
        String name = variables.substring(0, sep);
        String value = variables.substring(sep + 1);
        SassVariable var = new SassVariable();
        var.name = name;
        var.value = value;
        _variables.add(var);
    }

    public boolean getConcatenateSource() {
        return _concatenateSources;
    }

    public void setAppend(boolean enable) {
        _appendOutputFile = enable;
    }

    public boolean getAppend() {
        return _appendOutputFile;
    }

    public void setOutputFile(String out) {
        _outputFile = out;
    }

    public String getOutputFile() {
        return _outputFile;
    }

    /**
     * Parses one entry spec and appends it to the given list. For "sass/src,pkg/images,My.ns" it
     * sets path sass/src, resourcePrefix pkg/images and namespace My.ns. Empty prefix or namespace
     * parts leave those fields null.
     */
    private SassPathEntry addSassEntry(Collection<SassPathEntry> entries, String pathSpec, String subPath, PathEntryType type) {
        if (StringUtil.isNullOrEmpty(pathSpec)) {
            return null;
        }

        // Loading the package configuration first places package-derived entries ahead of the ones
        // given explicitly. The _configLoaded flag stops the recursion when loadConfiguration
        // itself calls back through these setters.
        loadConfiguration();

        _logger.debug("loading path entry {}", pathSpec);

        String[] parts = StringUtil.split(pathSpec, ",");

        SassPathEntry entry = new SassPathEntry();

        entry.path = parts[0];

        if (parts.length > 1) {
            String pfx = parts[1];
            if (!StringUtil.isNullOrEmpty(pfx)) {
                entry.resourcePrefix = parts[1];
            }
        }

        if (parts.length > 2) {
            String ns = parts[2];
            if (!StringUtil.isNullOrEmpty(ns)) {
                entry.namespace = parts[2];
            }
        }

        entry.subPath = subPath;
        entry.type = type;

        entries.add(entry);

        return entry;
    }

    /**
     * Resolves all entries to files and builds the whole output in one buffer. The buffer holds
     * variables, the resource map, file imports by section, then optional Ruby lines, and is
     * written once at the end.
     */
    public void execute() {
        loadConfiguration();

        CompilerContext ctx = getCompileCommands().getContext();
        // Enabled sources in topological order, so class names, and with them rule files within
        // one directory entry, follow dependency order.
        List<SourceFile> enabled = ctx.topoSort().getEnabled();

        // Expands each source file into the names of all classes it defines.
        CollectionUtil.Transformer<SourceFile, String> cxform = new CollectionUtil.Transformer<SourceFile, String>() {
            @Override
            public void transform(SourceFile item, List<String> output) {
                for (ClassDefinition def : item.getSymbols().getClasses()) {
                    output.add(def.getClassName());
                }
            }
        };

        CollectionUtil.MonadicList<String> classNames = CollectionUtil.transform(CollectionUtil.wrap(enabled), cxform);

        // Maps one entry to zero or more SassFiles. A path that does not exist contributes
        // nothing.
        CollectionUtil.Transformer<SassPathEntry, SassFile> classNameLoader = new CollectionUtil.Transformer<SassPathEntry, SassFile>() {
            @Override
            public void transform(final SassPathEntry entry, List<SassFile> output) {
                File file = new File(entry.path);
                _logger.debug("checking for directory {}", file.getAbsolutePath());
                if (file.exists() == false) {
                    return;
                }

                // a plain file is added directly; a directory is searched for scss files named after classes
                if (new File(entry.path).isFile()) {
                    _logger.debug("adding scss path {}", entry.path);
                    output.add(new SassFile(entry.path, entry));
                } else {
                    output.addAll(
                            CollectionUtil
                            .filter(classNames, new Filter<String>() {
                                @Override
                                public boolean test(String input) {
                                    _logger.debug("checking for scss file {}", input);
                                    // A class outside the entry's namespace is rejected. For
                                    // namespace "Ext", the class "Ext.button.Button" becomes
                                    // "button/Button.scss", which is then looked up under
                                    // entry.path.
                                    String ns = entry.namespace;
                                    if (!StringUtil.isNullOrEmpty(ns)) {
                                        if (!input.startsWith(ns + ".")) {
                                            _logger.debug("Input specified namespace {}, but entry was {}", ns, input);
                                            return false;
                                        }
                                    }
                                    if (!StringUtil.isNullOrEmpty(ns)) {
                                        input = input.replaceFirst(ns, "");
                                    }
                                    if (input.startsWith(".")) {
                                        input = input.substring(1);
                                    }
                                    input = input.replace(".", "/") + ".scss";
                                    File f = new File(entry.path, input);
                                    _logger.debug("checking for scss file {}", f);
                                    return f.exists();
                                }
                            })
                            .transform(new Func<String, SassFile>() {
                                @Override
                                public SassFile map(String path) {
                                    // Repeats the filter's name-to-path mapping, this time
                                    // producing an absolute path for the SassFile.
                                    String ns = entry.namespace;

                                    if (!StringUtil.isNullOrEmpty(ns)) {
                                        if (path.startsWith(ns)) {
                                            path = path.replaceFirst(ns, "");
                                        }
                                    }
                                    if (path.startsWith(".")) {
                                        path = path.substring(1);
                                    }
                                    path = path.replace(".", "/") + ".scss";
                                    path = PathUtil.getAbsolutePath(entry.path, path);
                                    _logger.debug("adding scss path {}", path);
                                    return new SassFile(path, entry);
                                }
                            })
                    );

                }
            }
        };

        // Receives everything written to the output file, in order.
        final StringBuilder buff = new StringBuilder();
        Action<SassFile> proc = new Action<SassFile>() {
            // The entry whose headers were written last. Headers appear only when this changes, so
            // files from one entry share a single header block as long as they arrive
            // contiguously.
            private SassPathEntry _currEntry;

            @Override
            public void process(SassFile input) {
                String inputPath = PathUtil.getCanonicalPath(input.path);
                String outputPath = PathUtil.getCanonicalPath(_outputFile);

                // Paths are made relative to the output file's directory. With output
                // build/app.scss and input sass/src/Foo.scss, this gives ../sass/src/Foo once the
                // .scss suffix below is removed.
                String relativePath = PathUtil.convertPathCharsToUnix(PathUtil.getRelativePath(PathUtil.getParentPath(outputPath), inputPath));
                if (relativePath.endsWith("/")) {
                    relativePath = relativePath.substring(0, relativePath.length() - 1);
                }

                if (relativePath.endsWith(".scss")) {
                    relativePath = relativePath.substring(0, relativePath.length() - 5);
                }
                _logger.debug("processing sass entry {}", relativePath);
                String data = _concatenateSources ? FileUtil.readUnicodeFile(inputPath) : StringUtil.formatTemplate(_importTpl, relativePath);

                // A type banner appears only on a type change. A package comment appears when the
                // entry has a package name; otherwise the entry's pkgName is set to "default" so
                // the resource template still has a name.
                if (input.pathEntry != _currEntry) {
                    if (_currEntry == null ||
                            input.pathEntry.type != _currEntry.type) {
                        buff.append(StringUtil.NewLine).append(StringUtil.NewLine)
                                .append("/* ======================== ")
                                .append(input.pathEntry.type)
                                .append(" ======================== */")
                                .append(StringUtil.NewLine);
                    }
                    if (!StringUtil.isNullOrEmpty(input.pathEntry.pkgName)) {
                        buff.append(StringUtil.NewLine)
                                .append(StringUtil.formatString("/* including package %s */", input.pathEntry.pkgName))
                                .append(StringUtil.NewLine);
                    } else {
                        input.pathEntry.pkgName = "default";
                    }
                    if (input.pathEntry.isAdjacentFile) {
                        buff.append(StringUtil.NewLine)
                                .append(StringUtil.formatString("/* including scss file adjacent to %s */",
                                        PathUtil.getRelativePath(PathUtil.getParentPath(outputPath), input.pathEntry.correspondingJSSource)))
                                .append(StringUtil.NewLine);
                    }
                    // Dots are not usable in the generated variable name, so "my.pkg" becomes
                    // "my_pkg".
                    String pkgNamespace = input.pathEntry.pkgName.replaceAll("\\.", "_");
                    buff.append(StringUtil
                            .formatTemplate(_resourcePathTpl,
                                    pkgNamespace,
                                    input.pathEntry.getImagesPrefix(),
                                    input.pathEntry.getCurrentPackageName(),
                                    input.pathEntry.getRootPrefix()
                            ))
                            .append(StringUtil.NewLine);
                    _currEntry = input.pathEntry;
                }

                buff.append(data).append(StringUtil.NewLine);
            }
        };

        // Adds one variable per non-virtual class in the current scope, sorted by name. For
        // example, Ext.button.Button becomes $include-ext-button-button, set to whether its source
        // file is enabled.
        if (_includeClassNameVars) {
            Map<String, ClassDefinition> classes = ctx.getCurrentScope().getScopeSymbols().getAllClasses();
            Comparator<String> comp = new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    return o1.compareTo(o2);
                }
            };
            List<String> all = CollectionUtil.wrap(classes.keySet()).doSort(comp);
            for (String className : all) {
                ClassDefinition def = classes.get(className);
                if (def.isVirtual()) {
                    continue;
                }
                String formattedName = className.toLowerCase().replace(".", "-");
                SassVariable var = new SassVariable();
                var.name = StringUtil.formatString("$include-%s", formattedName);
                var.value = StringUtil.formatString("%s", classes.get(className).getSourceFile().getEnabled());
                if (isForwardDepsOnly()) {
                    var.value = "dynamic(" + var.value + ");";
                }

                _variables.add(var);
            }
        }

        // Command-line variables come first, then class-name variables, all ahead of any file
        // content.
        for (SassVariable var : _variables) {
            buff.append(var.name).append(": ").append(var.value).append(";").append(StringUtil.NewLine);
        }

        // Builds a Sass map literal. A key "foo" mapped to "res" with base "../x" becomes "foo":
        // "../x/res", and the pairs are joined by commas inside parentheses.
        if (!StringUtil.isNullOrEmpty(_resourceMapBase)) {
            Map<String, String> pathMap = getBuildEnvironment().getResourceOutputPaths(false);
            List<String> values = new ArrayList<>();
            for (Map.Entry<String, String> pair : pathMap.entrySet()) {
                values.add(StringUtil.join(new String[]{"\"", pair.getKey(), "\": \"", _resourceMapBase + "/" + pair.getValue(), "\""}, ""));
            }

            buff.append("$output-paths: (");
            buff.append(StringUtil.join(values, ", "));
            buff.append(");");
        }

        CollectionUtil.MonadicList<SassFile> files = new CollectionUtil.MonadicList<>(new ArrayList<SassFile>());
        // Sections are gathered in a fixed order: etc, then var, then rule. Each section is
        // included only when its flag is on.
        if (_includeEtc) files.append(CollectionUtil.transform(_etcPaths, classNameLoader));
        if (_includeVars) {
            CollectionUtil.MonadicList<SassPathEntry> varEntries = CollectionUtil.wrap(_varPaths);
            // Var entries were loaded dependencies-first; reversing them puts the dependents
            // first, unless forward-only ordering keeps the load order.
            if (!isForwardDepsOnly()) {
                varEntries = varEntries.reverse();
            }
            files.append(varEntries.transform(classNameLoader));
        }
        if (_includeRules) {
            files.append(CollectionUtil.transform(_sassPaths, classNameLoader));
        }

        final CompileCommands commands = getCompileCommands();

        // Registers each non-empty entry path with the compile commands, whether or not its
        // section is included, unless watching is skipped.
        if (!getSkipWatch()) {
            CollectionUtil.copy(_etcPaths).append(_varPaths).append(_sassPaths).apply(new Action<SassPathEntry>() {
                @Override
                public void process(SassPathEntry input) {
                    if (!StringUtil.isNullOrEmpty(input.path)) {
                        commands.registerSassPath(input.path);
                    }
                }
            });
        }

        // Writes the file sections after the variables and resource map that are already in the
        // buffer.
        files.apply(proc);

        boolean skipOutput = false;

        // Each existing Ruby file is written as a line relative to the output directory: a name
        // ending in config.rb adds a Compass project configuration, and any other file gets a
        // require. The newest modification time is kept for the staleness check below.
        if (_generateRubyConfig) {
            CollectionUtil.wrap(_rubyPaths).apply(new Action<String>() {
                @Override
                public void process(String input) {
                    commands.registerRubyPath(input);
                }
            });
            long lastUpdate = 0;
            for (String path : _rubyPaths) {
                if (StringUtil.isNullOrEmpty(path)) {
                    continue;
                }
                File rbFile = PathUtil.getCanonicalFile(path);
                if (rbFile.exists() && rbFile.isFile()) {
                    if (rbFile.lastModified() > lastUpdate) {
                        lastUpdate = rbFile.lastModified();
                    }
                    File target = PathUtil.getCanonicalFile(getOutputFile()).getParentFile();
                    String relPath = PathUtil.getRelativePath(target.getAbsolutePath(), rbFile.getAbsolutePath());
                    String tpl = rbFile.getName().endsWith("config.rb") ? _rubyConfigTpl : _rubyTpl;
                    buff.append(StringUtil.formatTemplate(tpl, relPath)).append(StringUtil.NewLine);
                }
            }

            if (!StringUtil.isNullOrEmpty(_sassCacheDir)) {
                buff.append("cache_path = '").append(_sassCacheDir).append("'").append(StringUtil.NewLine);
            }

            // The write is skipped only when the existing output text equals the new buffer and no
            // Ruby file is newer than it.
            File configFile = new File(getOutputFile());
            if (configFile.exists()) {
                String data = FileUtil.readFile(configFile);
                String newData = buff.toString();
                if (data.equals(newData) && lastUpdate <= configFile.lastModified()) {
                    skipOutput = true;
                }
            }
        }

        if (!skipOutput) {
            String outfile = PathUtil.normalizePathCharacters(getOutputFile());
            if (_appendOutputFile) {
                _logger.info("appending sass content to {}", outfile);
                FileUtil.appendFile(outfile, buff.toString());
            } else {
                _logger.info("writing sass content to {}", outfile);
                FileUtil.writeFile(outfile, buff.toString());
            }
        }
    }

    /**
     * Turns one package's configured sass paths into entries tagged with that package. Prefix and
     * namespace are appended to each path spec: prefix "pkg/images" with namespace "My" gives
     * "sass/src,pkg/images,My", while no prefix with namespace "My" gives "sass/src,,My", which
     * leaves resourcePrefix null.
     */
    private void loadPackagePaths(AppOrPackageEnvironment pkg, String prefix, String namespace,
                                  boolean isEtc, boolean isVar, boolean isRule, boolean isRuby) {
        String pkgName = pkg.getModelName();
        _logger.debug("loading paths for package {}", pkgName);

        if (StringUtil.isNullOrEmpty(prefix)) {
            prefix = "";
        }
        if (!StringUtil.isNullOrEmpty(namespace)) {
            prefix += "," + namespace;
        }
        if (isEtc) {
            for (String p : pkg.getSassEtcPath().split(",")) {
                String path = StringUtil.isNullOrEmpty(prefix) ? p : p + "," + prefix;
                SassPathEntry spe = setEtcPath(path);
                if (spe != null) {
                    spe.pkgName = pkgName;
                    spe.env = pkg;
                }
            }
        }

        if (isRule) {
            for (String p : pkg.getSassSrcPath().split(",")) {
                String path = StringUtil.isNullOrEmpty(prefix) ? p : p + "," + prefix;
                SassPathEntry spe = setSassPath(path);
                if (spe != null) {
                    spe.pkgName = pkgName;
                    spe.env = pkg;
                }
            }
            // UI paths take neither prefix nor namespace, so their entries use the default images
            // prefix and an empty root.
            for (String p : pkg.getSassUIPath().split(",")) {
                SassPathEntry spe = setSassPath(p);
                if (spe != null) {
                    spe.isUiPath = true;
                    spe.pkgName = pkgName;
                    spe.env = pkg;
                }
            }
        }

        if (isVar) {
            for (String p : pkg.getSassVarPath().split(",")) {
                String path = StringUtil.isNullOrEmpty(prefix) ? p : p + "," + prefix;
                SassPathEntry spe = setVarPath(path);
                if (spe != null) {
                    spe.pkgName = pkgName;
                    spe.env = pkg;
                }
            }
        }

        // Ruby paths carry no prefix; they are only collected for the config output.
        if (isRuby) {
            for (String p : pkg.getSassRubyPath().split(",")) {
                setRubyPath(p);
            }
        }
    }

    /**
     * Loads all four path kinds for each package without a resource prefix.
     */
    private void loadPackagePathsNoPrefix(Collection<? extends AppOrPackageEnvironment> packages) {
        loadPackagePathsNoPrefix(packages, true, true, true, true);
    }

    private void loadPackagePathsNoPrefix(Collection<? extends AppOrPackageEnvironment> packages,
                                          boolean isEtc, boolean isVar, boolean isRule, boolean isRuby) {
        for (AppOrPackageEnvironment p : packages) {
            loadPackagePathsNoPrefix(p, isEtc, isVar, isRule, isRuby);
        }
    }

    /**
     * Only the package's sass.namespace setting is applied, so its entries use the "images" prefix
     * and an empty resource root.
     */
    private void loadPackagePathsNoPrefix(AppOrPackageEnvironment p, boolean isEtc, boolean isVar, boolean isRule, boolean isRuby) {
        String namespace = null;
        if (p.hasPrefixedConfigProperty("sass.namespace")) {
            namespace = p.getPrefixedConfigProperty("sass.namespace");
        }
        loadPackagePaths(p, null, namespace, isEtc, isVar, isRule, isRuby);
    }

    private void loadPackagePaths(Collection<? extends AppOrPackageEnvironment> packages,
                                  boolean isEtc, boolean isVar, boolean isRule, boolean isRuby) {
        for (AppOrPackageEnvironment p : packages) {
            loadPackagePaths(p, isEtc, isVar, isRule, isRuby);
        }
    }

    /**
     * Gives the package's entries the resource prefix "<name>/images" plus its sass.namespace,
     * which makes the root prefix the package name.
     */
    private void loadPackagePaths(AppOrPackageEnvironment p, boolean isEtc, boolean isVar,
                                  boolean isRule, boolean isRuby) {
        _logger.debug("loading sass for package {}", p.getModelName());
        String namespace = null;
        if (p.hasPrefixedConfigProperty("sass.namespace")) {
            namespace = p.getPrefixedConfigProperty("sass.namespace");
        }
        String name = p.getModelName();
        loadPackagePaths(p, name + "/images", namespace, isEtc, isVar, isRule, isRuby);
    }

    /**
     * For each enabled source, a sibling file with the .js suffix replaced by .scss (for example
     * Foo.js and Foo.scss) is added as a rule entry. The entry records the JS source for the
     * banner that execute writes.
     */
    private void loadAdjacentFiles() {
        CompilerContext ctx = getCompileCommands().getContext();

        CollectionUtil.wrap(ctx.topoSort().getEnabled()).apply(new Action<SourceFile>() {
            @Override
            public void process(SourceFile item) {
                String sassCandidate = item.getCanonicalPath().replaceAll(".js$", ".scss");
                if (new File(sassCandidate).isFile()) {
                    SassPathEntry entry = addSassEntry(_sassPaths, sassCandidate, null, PathEntryType.RULE);
                    entry.isAdjacentFile = true;
                    entry.correspondingJSSource = item.getCanonicalPath();
                }
            }
        });
    }

    /**
     * Chooses package load order by framework generation. The order of these calls fixes the order
     * of entries within each list, and with it the order of sections in the output.
     */
    private void loadConfiguration(AppOrPackageEnvironment app) {

        _logger.debug("loading application config data");

        boolean isApp = app.isAppEnvironment();
        boolean isTheme = app.isThemePackage();

        boolean isV6 = app.hasConfigProperty("framework.isV6") &&
                app.getConfigProperty("framework.isV6", Boolean.class);

        // Without the isV6 flag, a theme loads its required packages as theme requirements and has
        // no other requirements. A non-theme loads theme packages and their requirements
        // separately from its remaining requirements.
        if (!isV6) {
            Collection<PackageEnvironment> themeReqs =
                    isTheme ? app.getRequiredPackages() : app.getThemePackagesAndReqs();
            Collection<PackageEnvironment> reqs = isTheme ? new ArrayList<PackageEnvironment>() : app.getRequiredPackagesNoThemesOrReqs();
            // The environment itself is removed here because it is loaded last with all path
            // kinds.
            themeReqs.remove(app);
            reqs.remove(app);

            FrameworkEnvironment fe = app.getFrameworkEnvironment();
            // Packages whose model name matches the framework's own package are dropped from both
            // groups.
            if (fe != null && fe.getPackageEnvironment() != null) {
                final PackageEnvironment pe = fe.getPackageEnvironment();
                themeReqs = CollectionUtil.wrap(themeReqs).filter(new Filter<PackageEnvironment>() {
                    @Override
                    public boolean test(PackageEnvironment input) {
                        return input.getModelName().equals(pe.getModelName()) == false;
                    }
                });
                reqs = CollectionUtil.wrap(reqs).filter(new Filter<PackageEnvironment>() {
                    @Override
                    public boolean test(PackageEnvironment input) {
                        return input.getModelName().equals(pe.getModelName()) == false;
                    }
                });
            }
            // Apps always include rule files. A package includes them only when it is a theme or
            // when all sources were requested.
            boolean includeRules;
            includeRules = true;
            if (app instanceof PackageEnvironment) {
                PackageEnvironment leaf = (PackageEnvironment) app;
                if (_includeAllSources || leaf.getType() == Model.Package.Type.THEME) {
                    includeRules = true;
                } else {
                    includeRules = false;
                }
            }
            // Etc, rule and ruby paths load first, theme requirements before the others. Theme
            // requirements get no prefix, while the others get a prefixed resource path.
            loadPackagePathsNoPrefix(themeReqs, true, false, includeRules, true);
            loadPackagePaths(reqs, true, false, includeRules, true);
            // Var paths load in a second pass: requirements first (reversed for apps), then theme
            // requirements, so the var list ends up ordered differently from the etc and rule
            // lists.
            CollectionUtil.MonadicList<PackageEnvironment> reqPkgs = CollectionUtil.wrap(reqs).copy();
            if (isApp) {
                reqPkgs = reqPkgs.reverse();
            }
            loadPackagePaths(reqPkgs, false, true, false, false);
            loadPackagePathsNoPrefix(themeReqs, false, true, false, false);

            // Adjacent files land in the rule list after the package rules and before the
            // environment's own entries.
            loadAdjacentFiles();

            loadPackagePathsNoPrefix(CollectionUtil.wrap(new AppOrPackageEnvironment[]{app}));
        } else {
            // In the isV6 branch, each required package is loaded once with all kinds in a single
            // pass. The loaded set skips duplicates and also tells whether the environment itself
            // was among them.
            Collection<PackageEnvironment> reqs = app.getRequiredPackages();
            String tkName = StringUtil.defaultString(app.getToolkit());
            PackageEnvironment tk = app.getRequiredPackageMap().get(tkName);
            Map<String, PackageEnvironment> tkReqs;
            if (tk != null) {
                tkReqs = tk.getRequiredPackageMap();
            } else {
                tkReqs = new HashMap<>();
            }
            HashSet<BuildEnvironment> loaded = new HashSet<>();
            for (PackageEnvironment p : reqs) {
                if (loaded.contains(p)) {
                    continue;
                }

                boolean includeSrc = true;
                if (app instanceof PackageEnvironment) {
                    PackageEnvironment leaf = (PackageEnvironment) app;
                    // A package that is neither a theme nor building all sources includes rule
                    // files only for itself.
                    if (_includeAllSources || leaf.getType() == Model.Package.Type.THEME || leaf == p) {
                        includeSrc = true;
                    } else {
                        includeSrc = false;
                    }
                }

                // Only ordinary dependencies get a prefixed resource path. The environment itself,
                // themes, the toolkit package and the toolkit's own requirements are loaded
                // without a prefix.
                if (p != app && !p.isThemePackage() && !tkName.equals(p.getEnvironmentName()) && !tkReqs.containsKey(p.getEnvironmentName())) {
                    loadPackagePaths(p, true, true, includeSrc, true);
                } else {
                    loadPackagePathsNoPrefix(p, true, true, includeSrc, true);
                }
                loaded.add(p);
            }

            loadAdjacentFiles();

            if (!loaded.contains(app)) {
                loadPackagePathsNoPrefix(CollectionUtil.wrap(new AppOrPackageEnvironment[]{app}));
            }
        }
    }

    /**
     * Runs at most once per command. It fills the entry lists from the build environment and adds
     * the environment's sass/config.rb to the ruby paths when that file exists.
     */
    private void loadConfiguration() {
        if (_configLoaded) {
            return;
        }
        _configLoaded = true;

        _logger.debug("loading configuration data");

        BuildEnvironment be = getBuildEnvironment();

        if (be instanceof AppOrPackageEnvironment) {
            loadConfiguration((AppOrPackageEnvironment) be);
            File rubyConfig = new File(be.getDirectory(), "sass/config.rb");
            if (rubyConfig.exists()) {
                setRubyPath(rubyConfig.getAbsolutePath());
            }
        } else {
            // For other environment types nothing is loaded, so only entries added explicitly are
            // used.
            _logger.warn("BuildEnvironment of type {} was not an app or package", be.getClass().getName());
        }
    }
}
