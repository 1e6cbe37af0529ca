/*
 * Represents an application or package that lives in a workspace. The workspace is either passed
 * in or found by scanning from a directory. The class can also load a framework environment, check
 * its version, and inherit the framework's configuration. Required and used packages are resolved
 * through a dependency graph that is created on first use. A name-keyed map of required packages
 * is built once and then reused. Theme and base package sets come from walking base-package chains
 * through that map. The class also builds comma-joined sass search paths from prefixed config with
 * defaults, and a composite file filter that adds sass and ruby file-type exclusions.
 */
package com.sencha.command.environment;

import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.sources.DependencySorter;
import com.sencha.tools.pkg.Model;
import com.sencha.util.CollectionUtil;
import com.sencha.util.Configuration;
import com.sencha.util.FileUtil;
import com.sencha.util.PathUtil;
import com.sencha.util.StringUtil;
import com.sencha.util.Version;
import com.sencha.util.VersionedName;
import com.sencha.util.functional.Action;
import com.sencha.util.functional.Filter;
import com.sencha.util.functional.Func;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Shared base for application and package environments; subclasses supply the model and the base
 * package name.
 */
public abstract class AppOrPackageEnvironment extends BuildEnvironment {

    protected AppOrPackageEnvironment(String prefix, CmdEnvironment cmdEnvironment, 
        final WorkspaceEnvironment parentWorkspace, File envRoot, 
        FrameworkEnvironment framework, Configuration initialConfig) 
    {
        super(prefix, cmdEnvironment, envRoot, null, initialConfig);
        _framework = framework;
        if (parentWorkspace != null) {
            _workspace = parentWorkspace;
        } else {
            // The workspace search starts at the environment root unless workspace.dir is
            // configured, in which case that directory is scanned instead.
            File dir = envRoot;
            if(cmdEnvironment.hasConfigProperty("workspace.dir"))
                dir = new File(cmdEnvironment.getConfigProperty("workspace.dir"));

            // Scanning may find no workspace, so _workspace can stay null and callers below must
            // handle that case.
            _workspace = WorkspaceEnvironment.scan(cmdEnvironment, dir);            
        }

        // Registration happens only when a workspace was given or found.
        if (_workspace != null) {
            _workspace.register(this);
        }
    }
    /**
     * Does work only when no framework was given to the constructor. The framework name comes from
     * the prefixed framework property. Its folder is workspace.frameworks.<name>.path, falling
     * back to <name>.dir. If the folder is missing, the method may fetch a framework package.
     * Finally it loads the folder as a framework environment and inherits its config. For example,
     * framework ext with workspace.frameworks.ext.path set to ext in workspace /ws resolves to
     * /ws/ext.
     */
    protected void loadFrameworkConfig(boolean skipInherit, boolean skipDownload) {
        if (_framework == null) {
            // no framework was passed in, so load the one named in the config, if any
            if (hasPrefixedConfigProperty("framework")) {
                _logger.debug("Framework dependency detected");
                String frameworkName = getPrefixedConfigProperty("framework");
                String frameworkPath = StringUtil
                        .defaultString(
                                getConfigProperty("workspace.frameworks." + frameworkName + ".path"),
                                getConfigProperty(frameworkName + ".dir"));

                // A relative path is joined to the workspace directory when there is a workspace,
                // and otherwise to this environment's base directory.
                if (!StringUtil.isNullOrEmpty(frameworkPath) && !PathUtil.isAbsolute(frameworkPath)) {
                    frameworkPath = PathUtil.join(_workspace != null ? _workspace.getDirectory() : getBaseDir().getPath(), frameworkPath);
                }

                // A path counts as missing when it is empty or when nothing exists at it.
                boolean frameworkMissing = StringUtil.isNullOrEmpty(frameworkPath) || !PathUtil.exists(frameworkPath);

                if (frameworkMissing && !skipDownload) {
                    // a file was not found in the usual place, try loading the framework package
                    String targetPath = frameworkPath;
                    String envFwVersion = getPrefixedConfigProperty("framework.version");

                    // A download is tried only when a framework.version is configured; with no
                    // version the missing path is left as it is.
                    if (!StringUtil.isNullOrEmpty(envFwVersion)) {
                        String extractPath = FrameworkEnvironment.loadFrameworkPackage(this, frameworkName, envFwVersion);
                        if (!StringUtil.isNullOrEmpty(extractPath)) {
                            // If a target path was configured, the extracted files are copied
                            // there so later runs find them in the usual place; otherwise the
                            // extraction folder is used directly.
                            if (!StringUtil.isNullOrEmpty(targetPath)) {
                                FileUtil.copy(extractPath, targetPath);
                            } else {
                                targetPath = extractPath;
                            }
                        }

                        // If extraction returned nothing, this restores the original configured
                        // path, which still does not exist.
                        frameworkPath = targetPath;
                    }
                }

                if (!StringUtil.isNullOrEmpty(frameworkPath)) {
                    frameworkPath = PathUtil.getAbsolutePath(frameworkPath);
                    _logger.debug("Loading framework {} from {}", frameworkName, frameworkPath);
                    Configuration initConfig = new Configuration();
                    // The skip flags are passed to the framework environment's own initial config
                    // so its loading follows the same rules.
                    initConfig.setNewProperty("config.skipInherit", skipInherit);
                    initConfig.setNewProperty("config.skipDownload", skipDownload);
                    // Without a workspace the framework folder is loaded on its own.
                    _framework = (_workspace != null)
                        ? _workspace.loadFrameworkEnvironment(new File(frameworkPath), initConfig)
                        : FrameworkEnvironment.recognize(new File(frameworkPath))
                            ? new FrameworkEnvironment(getCmdEnvironment(), null, new File(frameworkPath), initConfig)
                            : null;

                    // check if the version matches the environment version
                    if (_framework != null) {
                        _logger.debug("Loaded framework from {}", _framework.getBaseDir());
                        // The version check applies only to ext frameworks in application
                        // environments.
                        if (_framework.getEnvironmentName().equals("ext") && isAppEnvironment()) {
                            if (hasPrefixedConfigProperty("framework.version")) {
                                Version current = _framework.getVersion();
                                Version desired = new Version(getPrefixedConfigProperty("framework.version"));

                                // Only the first two version parts are compared. Current 6.2.1
                                // against required 6.2.0 matches and is kept. Current 6.5.0
                                // against 6.2.0 does not match, and the framework is dropped. A
                                // framework marked local=true, or a run with skipDownload, keeps a
                                // mismatched framework.
                                if (!current.hasSamePartialVersion(desired, 2) &&
                                        !"true".equals(_framework.getPrefixedConfigProperty("local")) &&
                                        !skipDownload) {
                                    _framework = null;
                                    // Records the version that was actually found, replacing the
                                    // configured requirement.
                                    getConfig().set("framework.version", current.toString());
                                    _logger.warn("Disabling framework : current version {} is incompatible with required version {}",
                                            current, desired);
                                }
                            }
                        }
                    }
                }
            }
        }

        // either we just loaded a new framework environment, or we
        // were passed a framework environment during construction.
        // either way we want to inherit its settings if necessary.
        if (_framework != null) {
            // Runs both for a newly loaded framework and for one passed to the constructor;
            // skipInherit is handed on to inheritConfig.
            inheritConfig(_framework, skipInherit);
        }
    }

    /** Gets the model for this environment. */
    abstract public Model.AppOrPackage getModel();    
    
    /** (Re)loads the model for this environment. */
    abstract public Model.AppOrPackage loadModel();

    /** Gets this environment's required package environments. */
    public Collection<PackageEnvironment> getRequiredPackages() {
        // Resolves against this environment's workspace repository.
        return getRequiredPackages(this.getWorkspaceRepository());
    }

    public Collection<PackageEnvironment> getUsedPackages() {
        return getUsedPackages(this.getWorkspaceRepository());
    }

    /**
     * Returns canonical names of used packages that are not directly required, in the order
     * getUsedPackages yields them.
     */
    public List<VersionedName> getUsedPackageNames() {
        Collection<PackageEnvironment> usedPkgs = getUsedPackages();
        List<VersionedName> pkgNames = new ArrayList<VersionedName>();
        for (PackageEnvironment pkg : usedPkgs) {
            if (!pkg.isDirectlyRequired()) {
                pkgNames.add(pkg.getModel().getCanonicalName());
            }
        }
        return pkgNames;
    }

    /**
     * Properties that getFilteredConfig copies into a secondary package config; app.* entries come
     * after package.* entries on purpose for that copy.
     */
    static final String[] INHERITED_PROPS = new String[] {
        "package.framework",
        "package.locale",
        "package.toolkit",

        "app.framework",
        "app.locale",
        "app.toolkit",

        "framework.name",
        "toolkit.name",
        "theme.name",
        "locale.name"
    };

    /**
     * Builds a config for a secondary package from the allowed properties only, renaming app.* to
     * package.*. If both package.locale=en and app.locale=fr are set, app.locale is copied later
     * and overwrites it, so package.locale ends up as fr. A null input yields a config holding
     * only config.skipInherit.
     */
    public Configuration getFilteredConfig(Configuration initialConfig) {
        Configuration config = new Configuration();
        if (initialConfig != null) { 
            for (String name : INHERITED_PROPS) {
                if (initialConfig.has(name)) {
                    String newPropName = name.replaceAll("^app\\.", "package.");
                    Object value = initialConfig.get(name);

                    if (_logger.isDebugEnabled()) {
                        _logger.debug("Setting secondary package prop: {} = {} (from {})", newPropName, value, name);
                    }
                    config.set(newPropName, value);
                }
            }
        }
        // Set for every result, including an empty one, so the package does not inherit config
        // again.
        config.setNewProperty("config.skipInherit", true);
        return config;
    }
    
    public Collection<PackageEnvironment> getRequiredPackages(WorkspaceRepository repo) {
        // Both overloads delegate to this environment's dependency node, which is the root of its
        // own graph unless another node was set.
        return getPackageDependency().getRequiredPackages(repo);
    }
    
    public Collection<PackageEnvironment> getUsedPackages(WorkspaceRepository repo) {
        return getPackageDependency().getUsedPackages(repo);
    }

    /**
     * Built once on first call and returned from then on. Each package is keyed by its environment
     * name and by every alternate name in its model. A duplicate key keeps the package put last.
     */
    public Map<String, PackageEnvironment> getRequiredPackageMap() {
        if (_requiredPackageMap == null) {
            _requiredPackageMap = new LinkedHashMap<String, PackageEnvironment>();
            for (PackageEnvironment pkg : getRequiredPackages()) {
                _requiredPackageMap.put(pkg.getEnvironmentName(), pkg);

                if(pkg.getModel().getAlternateName() != null) {
                    for(String altName : pkg.getModel().getAlternateName()) {
                        _requiredPackageMap.put(altName, pkg);
                    }
                }
            }
        }
        return _requiredPackageMap;
    }

    /**
     * Returns null when no required package has that name or alternate name.
     */
    public PackageEnvironment getRequiredPackage(String name) {
       return getRequiredPackageMap().get(name);
    }

    public AppOrPackageEnvironment getAppOrPackageEnvironment() {
        return this;
    }

    public FrameworkEnvironment getFrameworkEnvironment() {
        return _framework;
    }

    public WorkspaceEnvironment getWorkspaceEnvironment() {
        return _workspace;
    }
    
    /**
     * Copies the required packages and drops every package in the theme chain; the result is a new
     * collection.
     */
    public Collection<PackageEnvironment> getRequiredPackagesNoThemes() {
        final Collection<PackageEnvironment> reqs = getRequiredPackages();
        final Collection<PackageEnvironment> themes = getThemePackages();
        return CollectionUtil.copy(reqs).filter(new Filter<PackageEnvironment>() {
            @Override
            public boolean test(PackageEnvironment obj) {
                return !themes.contains(obj);
            }
        });
    }
    
    /**
     * Like getRequiredPackagesNoThemes, but also drops packages that the theme package directly
     * requires, of any type.
     */
    public Collection<PackageEnvironment> getRequiredPackagesNoThemesOrReqs() {
        final Collection<PackageEnvironment> reqs = getRequiredPackages();
        final Collection<PackageEnvironment> themes = getThemePackagesAndReqs();
        return CollectionUtil.copy(reqs).filter(new Filter<PackageEnvironment>() {
            @Override
            public boolean test(PackageEnvironment obj) {
                return !themes.contains(obj);
            }
        });
    }
    
    public Collection<String> getRequiredPackageNamesNoThemes() {
        return CollectionUtil.wrap(getRequiredPackagesNoThemes()).transform(new Func<PackageEnvironment,String>() {
            public String map(PackageEnvironment packageEnvironment) {
                return packageEnvironment.getEnvironmentName();
            }
        });
    }
    
    /**
     * True only for a package environment whose package type is THEME; applications always give
     * false.
     */
    public boolean isThemePackage() {
        return isPackageEnvironment() && ((PackageEnvironment)this).getType() == Model.Package.Type.THEME;
    }
    
    public Collection<PackageEnvironment> getRequiredPackagesNoBases() {
        final Collection<PackageEnvironment> reqs = getRequiredPackages();
        final Collection<PackageEnvironment> bases = getBasePackages();
        
        return CollectionUtil.copy(reqs).filter(new Filter<PackageEnvironment>() {
            @Override
            public boolean test(PackageEnvironment obj) {
                return !bases.contains(obj);
            }
        });
    }
    
    /**
     * Uses model names, unlike getRequiredPackageNamesNoThemes, which uses environment names.
     */
    public Collection<String> getRequiredPackageNamesNoBases() {
        return CollectionUtil.wrap(getRequiredPackagesNoBases()).transform(new Func<PackageEnvironment,String>() {

            @Override
            public String map(PackageEnvironment i) {
                return i.getModelName();
            }
        });
    }

    public String getTheme() {
        return getPrefixedConfigProperty("theme");
    }

    public String getToolkit() {
        return this.getPrefixedConfigProperty("toolkit");
    }

    public String getLocale() {
        return this.getPrefixedConfigProperty("locale");
    }

    public PackageEnvironment getThemePackageEnvironment() {
        // Looks up the configured theme name in the required-package map, so a theme that is not
        // required gives null.
        return getRequiredPackageMap().get(getTheme());
    }

    public abstract String getBasePackageName();

    /**
     * The base package name is canonicalised through the repository catalog before lookup; it
     * gives null if that package is not required.
     */
    public PackageEnvironment getBasePackage() {
        String packageName = getWorkspaceRepository().getCatalog().getCanonicalName(getBasePackageName());
        PackageEnvironment base = getRequiredPackageMap().get(packageName);
        return base;
    }
    
    /**
     * Recurses through base packages first, so names run from the deepest base to env. If theme T
     * has base B and B has base A, the order is A, B, T. With includeRequires, each package's
     * directly required names come just before its own name. With a LinkedHashSet, a repeated name
     * keeps its first position.
     */
    protected void collectPackageNames(PackageEnvironment env, boolean includeRequires, Collection<String> names) {
        if(env.getBasePackage() != null) {
             collectPackageNames(env.getBasePackage(), includeRequires, names);
        }
        
        if(includeRequires) {
            // loadModel reloads the model, so the requires list reflects the current package
            // files.
            List<VersionedName> reqs = env.loadModel().getRequires();
            
            for(VersionedName name : reqs) {
                if (_logger.isDebugEnabled()) {
                    _logger.debug("adding required name {} for package {}", name.getName(), env.getEnvironmentName());
                }
                names.add(name.getName());
            }
            
        }
        
        names.add(env.getEnvironmentName());
    }
    
    private Collection<PackageEnvironment> getThemePackagesFromNames(Collection<String> names) {
        return getThemePackagesFromNames(names, false);
    }  
    
    /**
     * Maps each name through the required-package map and keeps only THEME packages. When
     * includeReqs is true, every mapped package is kept. Order follows the name collection.
     */
    private Collection<PackageEnvironment> getThemePackagesFromNames(Collection<String> names, boolean includeReqs) {
        final Map<String, PackageEnvironment> map = getRequiredPackageMap();
        
        return CollectionUtil.wrap(names).transform(new Func<String, PackageEnvironment>() {
            public PackageEnvironment map(String s) {
                return map.get(s);
            }
        }).filter(new Filter<PackageEnvironment>() {

            @Override
            public boolean test(PackageEnvironment input) {
                return input.getType() == Model.Package.Type.THEME || includeReqs;
            }
        });
    }  
    
    public Collection<PackageEnvironment> getBasePackages() {
        return getBasePackages(false);
    }  
    
    /**
     * The first computed result is stored in _basePackages and returned by later calls. Only
     * theme-type packages from the base chain are kept. An empty base package name gives an empty
     * collection.
     */
    public Collection<PackageEnvironment> getBasePackages(boolean includeRequires) {
        if (_basePackages == null) {
            Set<String> baseNames = new LinkedHashSet<String>();
            if(!StringUtil.isNullOrEmpty(getBasePackageName())) {
                collectPackageNames(getBasePackage(), includeRequires, baseNames);
            }
            _basePackages = getThemePackagesFromNames(baseNames);
        }
        return _basePackages;
    }
    
    public Collection<PackageEnvironment> getThemePackages() {
        // Cached in _themePackages on first call; with no theme configured the result is empty.
        if (_themePackages == null) {
            Set<String> themePackageNames = new LinkedHashSet<String>();            
            if(!StringUtil.isNullOrEmpty(getTheme())) {
                collectPackageNames(getThemePackage(), false, themePackageNames);
            }
            _themePackages = getThemePackagesFromNames(themePackageNames);
        }
        return _themePackages;
    }
    
    /**
     * Recomputed on every call. It includes the theme chain and each package's direct requires,
     * keeping packages of every type.
     */
    public Collection<PackageEnvironment> getThemePackagesAndReqs() {
        Set<String> themePackageNames = new LinkedHashSet<String>();            
        if(!StringUtil.isNullOrEmpty(getTheme())) {
            collectPackageNames(getThemePackage(), true, themePackageNames);
        }
        Collection<PackageEnvironment> packages = getThemePackagesFromNames(themePackageNames, true);
        
        return packages;
        
    }

    public PackageEnvironment getThemePackage() {
        return getRequiredPackageMap().get(getTheme());
    }

    public Collection<String> getThemePackageNames() {
        // Packages that were not found become null names, and notNull removes them.
        return CollectionUtil.wrap(getThemePackages()).transform(new Func<PackageEnvironment, String>() {
            public String map(PackageEnvironment i) {
                return i.getEnvironmentName();
            }
        }).notNull();
    }

    public boolean hasTheme() {
        return !StringUtil.isNullOrEmpty(getTheme());
    }

    public boolean hasToolkit() {
        return !StringUtil.isNullOrEmpty(getToolkit());
    }

    public boolean hasLocale() {
        return !StringUtil.isNullOrEmpty(getLocale());
    }
    
    /**
     * Uses sass.etc, then sass.etcpath, then the default sass/etc/all.scss. Only the root of the
     * dependency graph adds extra.sass.etc. For example, with neither property set and
     * extra.sass.etc set to x.scss on the root, the result is sass/etc/all.scss,x.scss after going
     * through splitPath and rejoining with commas.
     */
    public String getSassEtcPath() {
        String path = StringUtil.defaultString(
                getPrefixedConfigProperty("sass.etc"), 
                getPrefixedConfigProperty("sass.etcpath"), 
                "sass/etc/all.scss");
        
        String extra = getPackageDependency().isRoot() ?
                StringUtil.defaultString(getConfigProperty("extra.sass.etc")) : "";
        
        // Empty entries are dropped before joining, so a missing extra value adds no trailing
        // comma.
        path = CollectionUtil.wrap(new String[] {path, extra}).notNullOrEmpty().join(",");
        String[] parts = splitPath(path);
        return StringUtil.join(parts, ",");
    }
    
    public String getSassSrcPath() {
        String path = StringUtil.defaultString(
                getPrefixedConfigProperty("sass.src"), 
                getPrefixedConfigProperty("sass.srcpath"), 
                "sass/src");
        
        // As with the etc path, extra.sass.src is added only when this environment is the
        // dependency root.
        String extra = getPackageDependency().isRoot() ?
                StringUtil.defaultString(getConfigProperty("extra.sass.src")) : "";
        
        path = CollectionUtil.wrap(new String[] {path, extra}).notNullOrEmpty().join(",");
        
        String[] parts = splitPath(path); 
        return StringUtil.join(parts, ",");
    }
    
    /**
     * Has no default, so an unset sass.generated.src gives whatever splitPath makes of an empty
     * string.
     */
    public String getSassUIPath() {
        String path = StringUtil.defaultString(
                getPrefixedConfigProperty("sass.generated.src"));
        
        String[] parts = splitPath(path); 
        return StringUtil.join(parts, ",");
    }
    
    /**
     * Combines up to three sources in this order: the var path (sass.var, then sass.varpath, then
     * sass/var), the save path (sass.save, then sass.generated.var), and extra.sass.var for the
     * root only.
     */
    public String getSassVarPath() {
        String path = StringUtil.defaultString(
                getPrefixedConfigProperty("sass.var"), 
                getPrefixedConfigProperty("sass.varpath"), 
                "sass/var");
        
        String savePath = StringUtil.defaultString(
                getPrefixedConfigProperty("sass.save"),
                getPrefixedConfigProperty("sass.generated.var"));
        
        String extra = getPackageDependency().isRoot() ?
                StringUtil.defaultString(getConfigProperty("extra.sass.var")) : "";
        
        path = CollectionUtil.wrap(new String[] {path, savePath, extra}).notNullOrEmpty().join(",");
        String[] parts = splitPath(path);
        String result = StringUtil.join(parts, ",");
        return result;
    }
    
    /**
     * Has no default, like the generated UI path; it is used by the file filter to limit ruby
     * folders to .rb files.
     */
    public String getSassRubyPath() {
        String path = StringUtil.defaultString(
                getPrefixedConfigProperty("sass.rubypath"));
        
        String[] parts = splitPath(path); 
        return StringUtil.join(parts, ",");
    }
    
    public String getModelName() {
        return getModel().getName();
    }

    /**
     * Checks that the application or package was last modified by a compatible
     * version of Sencha Cmd. If the file was last modified by an older CMD version,
     * then an error is logged and -1 is returned. If the file was last modified by
     * a newer version, an error is logged and 1 is returned.
     *
     * @return 
     * -1 if the last modifying version is older <br>
     * 0 if no error was detected <br>
     * 1 if the last modifying version is newer <br>
     */
    public int verifyCmdVersionCompatibility() {
        Version cmdVer = getCmdVersion();
        Version curVer = getLastCmdUpdateVersion();
        final String typeName = isAppEnvironment() ? "application" : "package";
        final String typeCmd = isAppEnvironment() ? "app" : "package";

        if (curVer.isGreaterThan("0.0.0.0")) {
            if (curVer.isLessThan(cmdVer)) {
                // The template slots are 0 for the application or package word, 1 for the recorded
                // version and 2 for the command word. Recorded 6.0.0 with running 6.5.0 logs these
                // four lines and returns -1.
                CollectionUtil.wrap(new String[]{
                    "",
                    "The {0} was last modified by an older version of Sencha Cmd ({1}).",
                    "Running \"sencha {2} upgrade\" may resolve the error described above.",
                    ""
                }).apply(new Action<String>() {
                    @Override
                    public void process(String input) {
                        _logger.error(StringUtil.formatTemplate(input, typeName, curVer, typeCmd));
                    }
                });
                return -1;

            } else if (curVer.isGreaterThan(cmdVer)) {
                CollectionUtil.wrap(new String[]{
                    "",
                    "The {0} was last modified by a newer version of Sencha Cmd ({1}).",
                    "Installing a newer Sencha Cmd version may resolve the error described above.",
                    ""
                }).apply(new Action<String>() {
                    @Override
                    public void process(String input) {
                        _logger.error(StringUtil.formatTemplate(input, typeName, curVer, typeCmd));
                    }
                });
                return 1;
            }
        }

        return 0;
    }

    @Override
    public boolean isAppOrPackageEnvironment() {
        return true;
    }

    @Override
    public com.sencha.util.filters.Filter<String> getFileFilter() {
        return getFileFilter(false);
    }

    /**
     * Builds an inclusive filter. An input passes only when the framework filter, every package
     * filter and the parent filter all include it. Existing files inside sass or ruby folders must
     * also have the matching extension. Framework and package filters are built on the first test,
     * but the sass and ruby path lists are computed when the filter is created.
     */
    public com.sencha.util.filters.Filter<String> getFileFilter(boolean includeRequires) {
        final com.sencha.util.filters.Filter<String> superFilter = super.getFileFilter();
        return new com.sencha.util.filters.Filter<String>() {

            private com.sencha.util.filters.Filter<String> _fwFilter;
            private List<com.sencha.util.filters.Filter<String>> _pkgFilters;
            // Entries are compared as raw string prefixes of the input in test, so they need the
            // same form (relative or absolute) as the paths being tested.
            private List<String> _sassPaths = CollectionUtil
                    .wrap(splitPath(getSassEtcPath()))
                    .append(splitPath(getSassVarPath()))
                    .append(splitPath(getSassSrcPath()))
                    .notNullOrEmpty();
            private List<String> _rubyPaths = CollectionUtil
                    .wrap(splitPath(getSassRubyPath()))
                    .notNullOrEmpty();
            
            
            // Runs on each test but builds each part only once. The framework filter is used only
            // when a framework exists and has no package environment; otherwise everything is
            // accepted.
            private void init() {
                if(this._fwFilter == null) {
                    FrameworkEnvironment fw = getFrameworkEnvironment();
                    if(fw != null && fw.getPackageEnvironment() == null) {
                        this._fwFilter = fw.getFileFilter();
                    } else {
                        this._fwFilter = new com.sencha.util.filters.Filter<String>() {
                            @Override
                            protected boolean test(String obj) {
                                return true;
                            }
                        }.setInclusive(true);
                    }
                }
                
                if(this._pkgFilters == null) {
                    // With includeRequires, each required package adds its own filter, built
                    // without requires so the recursion stops at one level. Otherwise a single
                    // accept-all filter is used.
                    if(includeRequires) {
                        this._pkgFilters = CollectionUtil.wrap(getRequiredPackages())
                        .transform(new Func<PackageEnvironment, com.sencha.util.filters.Filter<String>>() {
                           @Override
                           public com.sencha.util.filters.Filter<String> map(PackageEnvironment packageEnvironment) { 
                               return packageEnvironment.getFileFilter(false);
                           }
                       });
                    }
                    else {
                        this._pkgFilters = new ArrayList<com.sencha.util.filters.Filter<String>>() {{
                            add(new com.sencha.util.filters.Filter<String>() {
                                @Override
                                protected boolean test(String obj) {
                                    return true;
                                }
                            }.setInclusive(true));
                        }};
                    }
                }
            }
            
            @Override
            public boolean test(String input) {
                init();
                
                if(!this._fwFilter.isIncluded(input)) {
                    return false;
                }
                
                for(com.sencha.util.filters.Filter<String> filter : this._pkgFilters) {
                    if(!filter.isIncluded(input)){
                        return false;
                    }
                }
                
                // The parent filter is checked after the framework and package filters, and any of
                // them can reject the input first.
                if (!superFilter.isIncluded(input)) {
                    return false;
                }
                
                File file = new File(input);
                // The extension rules apply only to existing regular files; directories and
                // missing paths pass once the filters accept them.
                if (file.exists() && file.isFile()) {
                    //check excludes
                    for (String path : _sassPaths) {
                        // Inside a sass folder, only .scss and .css files are kept. For example,
                        // under sass/src, sass/src/a.scss passes and sass/src/a.js is rejected.
                        // The break skips the remaining sass folders after the first match.
                        if (input.startsWith(path)) {
                            if (input.endsWith(".scss") || input.endsWith(".css")) {
                                break;
                            } else {
                                return false;
                            }
                        }
                    }
                    
                    //check excludes
                    for (String path : _rubyPaths) {
                        // Inside a ruby folder, only .rb files pass; the first matching folder
                        // decides.
                        if (input.startsWith(path)) {
                            if (input.endsWith(".rb")) {
                                break;
                            } else {
                                return false;
                            }
                        }
                    }
                }

                return true;
            }
        }.setInclusive(true);
    }
    
    public void setPackageDependencies(PackageDependencies deps) {
        // getPackageDependency reads this graph only when it has not yet cached a node.
        _packageDependencies = deps;
    }
    
    public PackageDependencies getPackageDependencies() {
        // Created on first use with this environment as its subject.
        if (_packageDependencies == null) {
            _packageDependencies = new PackageDependencies(this);
        }
        return _packageDependencies;
    }
    
    public PackageDependency getPackageDependency() {
        // Defaults to the graph's root and is cached; setPackageDependency can replace it.
        if (_packageDependency == null) {
            _packageDependency = getPackageDependencies().getRoot();
        }
        return _packageDependency;
    }
    
    @SuppressWarnings("UnusedDeclaration")
    public void setPackageDependency(PackageDependency packageDependency) {
        // The three cached flags are cleared so the next isUsed, isRequired or isDirectlyRequired
        // call reads the new node.
        _packageDependency = packageDependency;
        _isDirectlyRequired = null;
        _isRequired = null;
        _isUsed = null;
    }

    
    private Boolean _isUsed;
    
    @Override
    public boolean isUsed() {
        // Computed once and cached. With no dependency node, isUsed gives false while the two
        // required flags give true. These read the field directly, so a node counts only after
        // getPackageDependency or setPackageDependency has set it.
        if (_isUsed == null) {
            if (_packageDependency != null) {
                _isUsed = _packageDependency.isUsed();
            } else {
                _isUsed = false;
            }
        }
        return _isUsed;
    }

    private Boolean _isRequired;
    @Override
    public boolean isRequired() {
        if (_isRequired == null) {
            if (_packageDependency != null) {
                _isRequired = _packageDependency.isRequired();
            } else {
                _isRequired = true;
            }
        }
        return _isRequired;
    }
    
    private Boolean _isDirectlyRequired;
    @Override
    public boolean isDirectlyRequired() {
        if (_isDirectlyRequired == null) {
            if (_packageDependency != null) {
                _isDirectlyRequired = _packageDependency.isDirectlyRequired();
            } else {
                _isDirectlyRequired = true;
            }
        }
        return _isDirectlyRequired;
    }
    
    /**
     * Recursively collects the full exclusion sets of every required package plus this
     * environment's own. It uses a HashSet, so duplicates collapse and order is not kept.
     */
    public Collection<String> getAllExcludedClasses() {

        Set<String> excludes = new HashSet<String>();

        for (PackageEnvironment pe : getRequiredPackages()) {
            Collection<String> ex = pe.getExcludedClasses();
            if (ex != null) {
                excludes.addAll(pe.getAllExcludedClasses());
            }
        }

        Collection<String> ex = getExcludedClasses();
        if (ex != null) {
            excludes.addAll(ex);
        }

        return excludes;
    }
    @Override
    protected Object filterJsonConfigProperties(Object data) {
        // Edits the map in place; data that is not a map is returned unchanged.
        if (data instanceof Map) {
            Map<String, Object> props = (Map<String, Object>)data;

            // Strip these entries out so they do not become config properties.
            props.remove("requires");
            props.remove("js");
            props.remove("css");
            props.remove("appCache");
            props.remove("platforms");
            props.remove("resources");
            props.remove("ignore");

            // Build options are mapped to build.options.* properties
            Object buildOptions = props.remove("buildOptions");
            if (buildOptions != null) {
                getConfig().mapObjectProperties(buildOptions, "build.options.");
            }
        }

        return data;
    }

    @Override
    public void execute(String target, Map<String, Object> params, Configuration config) {

        // Resolves the package dependencies before running the target.
        getRequiredPackages();

        super.execute(target, params, config);
    }

    @Override
    public DependencySorter getDependencySorter() {
        // When a framework is loaded, its sorter is used so class ordering follows the framework.
        if (getFrameworkEnvironment() != null) {
            return getFrameworkEnvironment().getDependencySorter();
        }

        return super.getDependencySorter();
    }

    public boolean shouldLoad() {
        // True only when cmd.requireFramework is present and reads as Boolean true.
        return hasConfigProperty("cmd.requireFramework") && getConfigProperty("cmd.requireFramework", Boolean.class);
    }

    private final static Logger _logger = SenchaLogManager.getLogger();
    /**
     * Null until a framework is given or loaded. A failed version check sets it back to null.
     */
    private FrameworkEnvironment _framework;
    /**
     * Null when no workspace was passed and none was found by scanning.
     */
    private final WorkspaceEnvironment _workspace;
    private Collection<PackageEnvironment> _requiredPackages;
    private Collection<PackageEnvironment> _usedPackages; 
    /**
     * Protected, so subclasses can read or clear the cached base package set.
     */
    protected Collection<PackageEnvironment> _basePackages;
    private Collection<PackageEnvironment> _themePackages;
    private Map<String, PackageEnvironment> _requiredPackageMap;
    private PackageDependency _packageDependency;
    private PackageDependencies _packageDependencies;
}
