/*
 * Models a project environment rooted at a directory and holds its layered configuration. The
 * static load entry points create a CmdEnvironment and ask it to find the nearest app, framework,
 * package or workspace root by walking up parent directories. A found environment is built,
 * stamped with the load and base directories, and registered in a child map keyed by canonical
 * path, so later loads of that root return the same object. Each environment keeps its settings in
 * its own Configuration under a prefix passed by the subclass constructor. That configuration is
 * seeded from an initial config, sencha.cfg and a JSON file whose defaults, environment, build,
 * toolkit and packager sections are merged by getRawJsonConfig. The guard helpers record failures
 * per Zone, and checkState or the must* getters later replay them as errors or warnings.
 */
package com.sencha.command.environment;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.sencha.ant.AntScript;
import com.sencha.command.Sencha;
import com.sencha.command.extensions.Extension;
import com.sencha.command.plugin.PluginManager;
import com.sencha.exceptions.BasicException;
import com.sencha.exceptions.ExNotFound;
import com.sencha.exceptions.ExState;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.CompilerMessage;
import com.sencha.tools.compiler.ast.AstUtil;
import com.sencha.tools.compiler.sources.ClassPathScope;
import com.sencha.tools.compiler.sources.DependencySorter;
import com.sencha.tools.compiler.sources.SourceFileDependencySorter;
import com.sencha.tools.compressors.JsLanguageLevel;
import com.sencha.tools.page.CopyMode;
import com.sencha.tools.page.PageModel;
import com.sencha.tools.page.ResourcesElement;
import com.sencha.tools.pkg.Model;
import com.sencha.util.CollectionUtil;
import com.sencha.util.Configuration;
import com.sencha.util.ConfigurationProperty;
import com.sencha.util.Converter;
import com.sencha.util.FileUtil;
import com.sencha.util.JsonObjectHelper;
import com.sencha.util.JsonUtil;
import com.sencha.util.Locator;
import com.sencha.util.ObjectUtil;
import com.sencha.util.PathUtil;
import com.sencha.util.RegexUtil;
import com.sencha.util.SenchaAuthenticator;
import com.sencha.util.StringUtil;
import com.sencha.util.Tolerance;
import com.sencha.util.Version;
import com.sencha.util.VersionMatch;
import com.sencha.util.VersionRange;
import com.sencha.util.filters.Filter;
import com.sencha.util.filters.RegexFilter;
import com.sencha.util.functional.Func;
import com.sencha.util.functional.Func0;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import org.apache.tools.ant.DirectoryScanner;
import org.slf4j.Logger;

/**
 * Base for the concrete environment kinds. Every type probe and typed getter here answers false or
 * null, so a plain instance reports no app, package, framework or workspace of its own.
 */
public abstract class BuildEnvironment
{

    /**
     * Name of the per-project metadata folder. The constructor looks for
     * <base>/.sencha/<prefix>/sencha.cfg to decide whether the project has its own config
     * directory.
     */
    public static final String SENCHA_DIR   = ".sencha";
    /**
     * Properties file read by loadConfigFile from the config directory. The constructor also
     * checks for it to choose between the project's config dir and the shared fallback.
     */
    public static final String CONFIG_FILE_NAME = "sencha.cfg";

    /**
     * Load the project environment from the given directory.
     *
     * @param baseConfig
     * @param directory
     *
     * @return the recognized environment, or the command environment if none
     */
    public static BuildEnvironment load(Configuration baseConfig, File directory)
    {
        // A new command environment is made on every call. Its instance load walks up from
        // directory and yields null when no recognized root exists, in which case the command
        // environment itself is handed back.
        BuildEnvironment cmdEnvironment = new CmdEnvironment(baseConfig);
        

        BuildEnvironment env = cmdEnvironment.load(directory);

        return ObjectUtil.notNull(env, cmdEnvironment);
    }
    
    /**
     * Load the project environment from the given directory.
     *
     * @param baseConfig
     * @param directory
     *
     * @return the recognized environment, or the command environment if none
     */
    public static BuildEnvironment load(Configuration baseConfig, String directory)
    {
        // The string is wrapped as given; canonicalization happens inside the instance load.
        return load(baseConfig, new File(directory));
    }
    


    /**
     * Load the project environment from this or any parent directory.
     *
     * @param directory
     * @param baseConfig
     *
     * @return BuildEnvironment or null
     */
    public BuildEnvironment load(File directory, Configuration baseConfig)
    {
        // Canonical form makes the child-map lookups below match however the path was spelled,
        // because register keys entries by the canonical base dir set in the constructor.
        directory = PathUtil.getCanonicalFile(directory);

        // When this environment has a workspace, loading is delegated to it so that every
        // environment under the workspace lands in one shared child map. The comparison with this
        // stops the workspace from delegating to itself forever.
        WorkspaceEnvironment workspace = getWorkspaceEnvironment();
        if (workspace != null && workspace != this)
        {
            return workspace.load(directory, baseConfig);
        }

        // if a registered child, return that
        if (_childEnvironments.containsKey(PathUtil.getCanonicalPath(directory)))
        {
            return _childEnvironments.get(PathUtil.getCanonicalPath(directory));
        }

        CmdEnvironment cmdEnv = getCmdEnvironment();
        
        BuildEnvironment env = null;

        // scan returns the directory itself or its nearest ancestor that some environment kind
        // recognizes, or null when none does.
        File baseDir = scan(directory);
        if (baseDir != null)
        {
            // The load dir may be a subfolder of an already registered root. For example, loading
            // /ws/app/src after /ws/app was loaded finds root /ws/app here and returns the
            // existing object.
            if (_childEnvironments.containsKey(PathUtil.getCanonicalPath(baseDir)))
            {
                return _childEnvironments.get(PathUtil.getCanonicalPath(baseDir));
            }

            // The recognition order matches scan: app, then framework, package, workspace. A
            // folder that satisfies several checks becomes the first kind in that list.
            if (AppEnvironment.recognize(baseDir))
            {
                env = new AppEnvironment(cmdEnv, workspace, baseDir, baseConfig);
            }
            else if (FrameworkEnvironment.recognize(baseDir))
            {
                env = new FrameworkEnvironment (cmdEnv, workspace, baseDir, baseConfig);
            }
            else if (PackageEnvironment.recognize(baseDir))
            {
                // No framework is handed in; the constructor looks for .sencha/package and falls
                // back to the shared ant build config.
                env = new PackageEnvironment(cmdEnv, workspace, (FrameworkEnvironment) null, baseDir, baseConfig);
            }
            else if (WorkspaceEnvironment.recognize(baseDir))
            {
                // A workspace is built without a parent workspace argument.
                env = new WorkspaceEnvironment(cmdEnv, baseDir, baseConfig);
            }
        }

        // env is only assigned inside the baseDir != null branch, so baseDir is non-null here. The
        // two keys record where the search began and where the root was found, e.g. a load dir of
        // /p/app/view with root /p/app.
        if (env != null)
        {
            env.getConfig().set("buildenvironment.load.dir", directory.toString());
            env.getConfig().set("buildenvironment.dir", baseDir.toString());

            // Registering in this map, which is the workspace's map when delegated above, makes
            // repeated loads of the same root return this instance.
            register(env);
        }

        // Null when no root was found; the static load swaps that null for the command
        // environment.
        return env;
    }
    
    /**
     * Load the project environment from this or any parent directory.
     *
     * @param directory
     *
     * @return BuildEnvironment or null
     */
    public BuildEnvironment load(File directory)
    {
        // Passes no base config, so the new environment takes its initial config from the command
        // environment.
        return load(directory, null);
    }

    /**
     * Scan upwards from the directory specified to find the parent of the app.
     *
     * @param directory
     *
     * @return null if there's no app root in any parent directory.
     */
    public File scan(File directory)
    {
        // Canonicalizing first lets getParentFile climb real ancestors; a relative path such as
        // "." would otherwise report no parent at all.
        directory = PathUtil.getCanonicalFile(directory);
        File baseDir = directory;
        while (baseDir != null)
        {
            if (AppEnvironment.recognize(baseDir))
            {
                return baseDir;
            }

            if (FrameworkEnvironment.recognize(baseDir))
            {
                return baseDir;
            }

            if (PackageEnvironment.recognize(baseDir))
            {
                return baseDir;
            }

            if (WorkspaceEnvironment.recognize(baseDir))
            {
                return baseDir;
            }

            baseDir = baseDir.getParentFile();
        }

        // Only reached after stepping past the filesystem root, so the value returned is null.
        return baseDir;
    }

    BuildEnvironment(String prefix, CmdEnvironment cmdEnv, File baseDir, String configPath, Configuration baseConfig)
    {
        // The initial config comes from the explicit baseConfig, else from the command
        // environment, else from a new empty Configuration when both are null.
        if (baseConfig != null)
        {
            _initialConfig = baseConfig;
        }
        // use command environment's initial config
        else if (cmdEnv != null)
        {
            _initialConfig = cmdEnv.getInitialConfig();
        }
        // panic, create an empty config
        else
        {
            _initialConfig = new Configuration();
        }

        _baseDir = PathUtil.getCanonicalFile(baseDir);
        _configPrefix = prefix;
        _cmdEnv = cmdEnv;
        // _config is a separate Configuration object, so every set call below writes to it and not
        // to _initialConfig.
        _config = new Configuration();
        _config.setNewProperties(_initialConfig);

        // For example, prefix app with base /p/app stores app.dir=/p/app; getDirectory reads this
        // value back.
        _config.set(prefix + ".dir", _baseDir.toString());

        boolean sharedSenchaDir = false;
        File configDir;
        // configPath chooses the config dir. Null means <base>/.sencha/<prefix> when its
        // sencha.cfg exists, otherwise ant/build/<prefix> under Locator.getBaseDir(). An empty
        // string means the base dir itself, and any other value is resolved relative to the base
        // dir.
        if (configPath == null)
        {
            configDir = new File(new File(_baseDir, SENCHA_DIR), prefix);

            File configFile = new File(configDir, CONFIG_FILE_NAME);

            if (!configFile.exists())
            {
                configDir = new File(Locator.getBaseDir(), "ant/build/" + prefix);
                sharedSenchaDir = true;
            }
        }
        else if (configPath.length() == 0)
        {
            configDir = _baseDir;
        }
        else
        {
            configDir = new File(_baseDir, configPath);
        }

        if (configDir != null)
        {
            // getConfigDirectory, getMetadataFile and loadConfigFile all read <prefix>.config.dir.
            // shared.sencha.dir tells later steps whether the shared fallback directory was taken.
            _config.set(prefix + ".config.dir", configDir.toString());

            _config.set("shared.sencha.dir", sharedSenchaDir);
        }

        // Minimal mode needs two conditions together: a build.xml containing an inline javascript
        // script element, and the shared config fallback. Either condition alone leaves minimal
        // mode off.
        File buildXml = new File(_baseDir, "build.xml");
        if (buildXml.exists())
        {
            String content = FileUtil.readFile(buildXml);
            // The null check covers the case where match returns no matcher at all.
            Matcher match = RegexUtil.getInstance().match("<script language=\"javascript\"", content);
            if (match != null && match.find())
            {
                // a script-based build.xml using the shared config dir runs in minimal mode
                if (sharedSenchaDir)
                { 
                    setMinimalMode(true);
                }
            }
        }
    }

    BuildEnvironment(String prefix, CmdEnvironment cmdEnv, File baseDir, String configPath)
    {
        // Delegates with a null baseConfig, so the initial config comes from cmdEnv or is a new
        // empty one.
        this(prefix, cmdEnv, baseDir, configPath, null);
    }

    BuildEnvironment(String prefix, CmdEnvironment cmdEnv, File baseDir)
    {
        // A null configPath selects the .sencha/<prefix> lookup with its shared fallback.
        this(prefix, cmdEnv, baseDir, null);
    }

    public AppEnvironment getAppEnvironment()
    {
        // The base answer is null; mustGetAppEnvironment turns that null into an ExState error.
        return null;
    }

    public CmdEnvironment getCmdEnvironment()
    {
        return _cmdEnv;
    }

    public AppOrPackageEnvironment getAppOrPackageEnvironment()
    {
        // Null here; mustGetAppOrPackageEnvironment raises when this stays null.
        return null;
    }

    public FrameworkEnvironment getFrameworkEnvironment()
    {
        return null;
    }

    public PackageEnvironment getPackageEnvironment()
    {
        return null;
    }

    public WorkspaceEnvironment getWorkspaceEnvironment()
    {
        return null;
    }

    /**
     * Every type probe answers false in the base class. getPathsFromModel uses isAppEnvironment
     * and isThemePackageEnvironment to decide whether to descend into a model's requirements.
     */
    public boolean isCmdEnvironment()
    {
        return false;
    }

    public boolean isWorkspaceEnvironment()
    {
        return false;
    }

    public boolean isFrameworkEnvironment()
    {
        return false;
    }

    public boolean isAppOrPackageEnvironment()
    {
        return false;
    }

    public boolean isAppEnvironment()
    {
        return false;
    }

    public boolean isThemePackageEnvironment()
    {
        return false;
    }

    public boolean isPackageEnvironment()
    {
        return false;
    }

    public BuildEnvironment apply()
    {
        // Returns the receiver unchanged in the base class.
        return this;
    }

    public void detectArchitect(File appDir)
    {
        // Only the existence of the .architect file matters; its contents are never read.
        File architectFile = new File(appDir, ".architect");

        if (architectFile.exists())
        {
            BuildEnvironment env = this;

            // The flag is stored as the string "true" in this environment's own config, not in the
            // appDir's environment.
            env.getConfig().set("cmd.architect.mode", "true");
        }
    }

    public void execute(String target, Map<String, Object> params)
    {
        // Runs the target with this environment's own configuration.
        execute(target, params, getConfig());
    }

    public void execute(String target, Map<String, Object> params, Configuration config)
    {
        // A new PluginManager is built on every call, so plugin directories are rescanned each
        // time execute runs.
        PluginManager manager = new PluginManager();
        manager.setConfiguration(config);
        // _pluginFile is a field and is never cleared, so the first plugin.xml found here stays in
        // use for every later execute call on this environment, even one given a different config.
        loadPlugins(config, manager);

        // _pluginFile is set during loadPlugins by the first directory that has a plugin.xml. If
        // none does, it stays null and no plugin file is loaded.
        if (_pluginFile != null)
        {
            manager.load(_pluginFile);
        }

        // params are applied before any target runs, so they are visible to the before, main and
        // after steps alike.
        manager.apply(params);
        // For target build the steps are -before-build, then build, then -after-build, in that
        // fixed order.
        manager.execute("-before-" + target);
        manager.executeReverseFirst(target);
        manager.executeReverse("-after-" + target);
    }

    public void syncSystemProperties()
    {
        final String system = "system.";

        // Copies every system.* entry into Java system properties, e.g. system.http.proxyHost=h
        // becomes the system property http.proxyHost=h.
        _config.each(system, new Configuration.Each()
        {
            @Override
            public boolean each(String key, Object value)
            {
                // The key arrives with the prefix already removed.
                String val = ObjectUtil.toString(value);
                
                _logger.debug("Setting Java system property: {}=\"{}\"", key, val);

                System.setProperty(key, val);

                return true;
            }
        });

        // The proxy user and password were already copied as system properties above; they are
        // also passed to the shared authenticator. Only a non-empty user triggers this, and the
        // password may still be null.
        String user = _config.get("system.http.proxyUser", String.class);
        if (!StringUtil.isNullOrEmpty(user))
        {
            String pass = _config.get("system.http.proxyPassword", String.class);
            
            SenchaAuthenticator.getInstance().setProxyUser(user);
            SenchaAuthenticator.getInstance().setProxyPassword(pass);
        }

    }

    protected String[] getPluginDirProperties()
    {
        // Config keys whose directory values loadPlugins scans first, in this order. The earliest
        // of these directories that holds a plugin.xml supplies _pluginFile.
        return new String[]
        {
            "app.config.dir", "workspace.config.dir", "framework.config.dir"
        };
    }

    protected AntScript getPluginFile() 
    {
        // Loads plugin.xml from this environment's own config dir only; unlike execute, no other
        // directory is searched.
        AntScript script = new AntScript();
        
        script.load(new File(getConfigDirectory(), "plugin.xml"));
        
        return script;
    }

    private boolean loadPlugins(File dir, PluginManager manager)
    {
        // Scans dir for plugins and remembers the first plugin.xml seen across all calls. The
        // return value says whether dir existed, which the caller uses to choose a fallback
        // directory.
        if (dir != null && dir.exists())
        {
            manager.scan(dir);

            if (_pluginFile == null)
            {
                _logger.debug("Checking for plugin.xml in: {}", dir);

                File file = new File(dir, "plugin.xml");

                if (file.exists())
                {
                    _logger.debug("Loading plugin: {}", file);
                    _pluginFile = file;
                }
            }

            return true;
        }

        return false;
    }

    private void loadPlugins(Configuration config, PluginManager manager)
    {
        // Scan order is the project directories, then the Locator plugins folder, then the cmd
        // dir, then extensions. That order decides which plugin.xml wins, because only the first
        // one found is kept.
        for (String propName : getPluginDirProperties())
        {
            loadPlugins(config.get(propName, File.class), manager);
        }

        loadPlugins(Locator.getBaseFile("plugins"), manager);
        // If cmd.dir is unset or missing on disk, the command environment's own config dir is
        // scanned instead.
        if (!loadPlugins(config.get("cmd.dir", File.class), manager))
        {
            loadPlugins(getCmdEnvironment().getConfigDir(), manager);
        }

        // Extension directories come last, so they only supply plugin.xml when no earlier
        // directory had one.
        for (Extension extension : Sencha.getExtensionLoader().getExtensions())
        {
            loadPlugins(extension.getDirectory(), manager);
        }
    }

    public void checkState(Zone zone)
    {
        // Replays recorded guard failures against zone. Each one either throws or logs a warning
        // as Failure.check decides, and the first one that throws ends the loop.
        for (Failure failure : _failures)
        {
            failure.check(zone);
        }
    }

    public File getBaseDir()
    {
        return _baseDir;
    }

    /**
     * This is the actual underlying environment configuration object. This is
     * where configuration data is stored.
     *
     * @return the configuration
     */
    public final Configuration getConfig()
    {
        return _config;
    }

    
    public String getClassPathSetting()
    {
        // The raw <prefix>.classpath string, unsplit and not resolved to absolute paths.
        return _config.get(_configPrefix + ".classpath", String.class);
    }
    


    public String getDirectory()
    {
        return _config.get(_configPrefix + ".dir", String.class);
    }

    


    public File getConfigDir()
    {
        String dir = getConfigDirectory();
        // Null when <prefix>.config.dir is absent, rather than a File built from null.
        return dir == null ? null : new File(dir);
    }

    public String getConfigDirectory()
    {
        return _config.get(_configPrefix + ".config.dir", String.class);
    }

    public boolean hasPrefixedConfigProperty(String propname)
    {
        // A null or empty prefix leaves propname unchanged. Otherwise, for example, prefix app and
        // "classpath" become app.classpath.
        propname = StringUtil.isNullOrEmpty(_configPrefix) ? propname : _configPrefix + "." + propname;
        return _config.has(propname);
    }

    public String getPrefixedConfigProperty(String propname)
    {
        propname = StringUtil.isNullOrEmpty(_configPrefix) ? propname : _configPrefix + "." + propname;
        return _config.get(propname, String.class);
    }

    public boolean hasConfigProperty(String propname)
    {
        return _config.has(propname);
    }

    public String getConfigProperty(String propname)
    {
        return _config.get(propname, String.class);
    }

    public <T> T getConfigProperty(String propname, Class<T> cls)
    {
        return _config.get(propname, cls);
    }

    public String getClassPath()
    {
        // Same key as getClassPathSetting; both read <prefix>.classpath.
        return getPrefixedConfigProperty("classpath");
    }

    public ClassPathScope getClassPathScope()
    {
        // Builds a new scope on each call. Its base path comes from <prefix>.dir, its ignores from
        // the comma-separated <prefix>.ignores, one path entry per classpath element, and optional
        // tag settings.
        _logger.debug("building classpath scope for {}", getEnvironmentNameOrType());

        ClassPathScope scope = new ClassPathScope();

        String classpath = getClassPath();
        String basepath = getPrefixedConfigProperty("dir");

        scope.setBasePath(basepath);

        if (hasPrefixedConfigProperty("ignores"))
        {
            // Ignore entries are split on commas, so "a,b" yields a and b.
            String[] ignores = StringUtil.split(getPrefixedConfigProperty("ignores"), ",");
            scope.addIgnores(false, ignores);
        }
        if (!StringUtil.isNullOrEmpty(classpath))
        {
            // Each classpath element has already been made absolute by splitPath. getFileFilter
            // runs once per element, so every spec gets its own new filter instance.
            scope.addPathEntries(CollectionUtil.wrap(splitPath(classpath)).transform(new Func<String, ClassPathScope.PathEntrySpec>()
            {
                @Override
                public ClassPathScope.PathEntrySpec map(String path)
                {
                    ClassPathScope.PathEntrySpec spec = new ClassPathScope.PathEntrySpec();

                    spec.setPath(path);
                    spec.setIgnoreFilter(getFileFilter());

                    return spec;
                }
            }));
        }

        // The tag settings are only applied when present, so the scope keeps its own values
        // otherwise.
        if (hasPrefixedConfigProperty("tags.corefiles"))
        {
            scope.setTagsForCoreFiles(getPrefixedConfigProperty("tags.corefiles"));
        }
        if (hasPrefixedConfigProperty("tags.classdefs"))
        {
            scope.setTagsForClassDefs(getPrefixedConfigProperty("tags.classdefs"));
        }

        scope.setBuildEnvironment(this);

        return scope;
    }
    
    
    public String getConfigPreprocessorOptions()
    {
        // Reads <prefix>.preprocessor.opts through StringUtil.defaultString.
        return StringUtil.defaultString(getPrefixedConfigProperty("preprocessor.opts"));
    }
    
    public String getPageModelPreprocessorOptions(PageModel model)
    {
        // Joins the model's build options as key:value pairs with commas. The list starts with the
        // empty opts string, so options {debug:true} give ",debug:true" with a leading comma. A
        // model with no options gives "", and so does a null model.
        String opts = "";         
        if (model != null)
        {
            List<String> newOpts = new ArrayList<String>();
            newOpts.add(opts);
            Map<String,Object> modelOpts = model.getBuildOptions();
            for (String key: modelOpts.keySet())
            {
                newOpts.add(StringUtil.formatString("%s:%s", key, modelOpts.get(key)));
            } 
            opts = StringUtil.join(newOpts,",");
        }
        
        return opts;
    }
    
    public String getPageModelPreprocessorOptions()
    {
        // Loads the page model from disk on every call, including parsing and property expansion.
        return getPageModelPreprocessorOptions(getPageModel());
    }
    
    
    public String getPreprocessorOptions()
    {
        _logger.debug("getting preprocessor options for environment {}", getEnvironmentNameOrType());
        // Config options come first, then the page-model options, both passed to StringUtil.join.
        return StringUtil.join(new String[] { getConfigPreprocessorOptions(), getPageModelPreprocessorOptions() });
    }
    
    public File getFile(String subpath)
    {
        // Relative to <prefix>.dir; getMetadataFile is the same but relative to the config dir.
        return new File(getDirectory(), subpath);
    }

    public File getMetadataFile(String subpath)
    {
        return new File(getConfigDirectory(), subpath);
    }

    public Version getVersion()
    {
        // The version string is cleaned before parsing. A missing or unparseable version becomes
        // +infinity, which leaves the range open above.
        Version ver = Version.parse(Version.cleanVersionString(getPrefixedConfigProperty("version")));
        ver = ObjectUtil.notNull(ver, Version.POS_INFINITY);
        return ver;
    }

    public Version getMinVer()
    {
        // Unlike getVersion, the string is parsed without cleaning; a missing minver becomes
        // -infinity.
        Version ver = Version.parse(getPrefixedConfigProperty("minver"));
        ver = ObjectUtil.notNull(ver, Version.NEG_INFINITY);
        return ver;
    }

    public VersionRange getVersionRange()
    {
        // For example, minver 6.0 and version 6.2 give the range 6.0 to 6.2. With neither set, the
        // bounds are -infinity and +infinity.
        return new VersionRange(getMinVer(), getVersion());
    }

    public VersionRange getRangeFromProperties(String minVerProp, String verProp)
    {
        // Same defaults as getMinVer and getVersion, but read from arbitrary unprefixed keys.
        Version minver = Version.parse(getConfigProperty(minVerProp));
        Version version = Version.parse(getConfigProperty(verProp));
        minver = ObjectUtil.notNull(minver, Version.NEG_INFINITY);
        version = ObjectUtil.notNull(version, Version.POS_INFINITY);
        return new VersionRange(minver, version);
    }

    public void assertCompatibleCmdVersion()
    {
        _logger.debug("Verifying cmd version compatibility");

        // Compares the running command's version range with the framework's required cmd range.
        // With no overlap it asks the command environment for the best matching version and throws
        // IncompatibleException carrying it.
        CmdEnvironment ce = getCmdEnvironment();
        VersionRange current = ce.getVersionRange();
        // Missing framework.cmd keys default to -infinity and +infinity through
        // getRangeFromProperties.
        VersionRange required = getRangeFromProperties("framework.cmd.minver", "framework.cmd.version");
        if (current.intersects(required))
        {
            _logger.debug("Version is compatible");
        }
        else
        {
            VersionMatch best = ce.findBestMatch(required, current);
            throw new IncompatibleException(best).raise();
        }
    }

    public Version getCmdVersion()
    {
        return getCmdEnvironment().getVersion();
    }

    public Configuration getInitialConfig()
    {
        return _initialConfig;
    }

    public String getEnvironmentName()
    {
        return getPrefixedConfigProperty("name");
    }

    public String getEnvironmentNameOrType()
    {
        // Falls back to the runtime class's simple name, which log lines use when <prefix>.name is
        // unset.
        String name = getEnvironmentName();
        if (StringUtil.isNullOrEmpty(name))
        {
            name = getClass().getSimpleName();
        }
        return name;
    }

    /**
     * Copies the properties of the given environment's configuration into
     * this one, without overwriting existing properties.
     *
     * @param baseEnv
     */
    public void inheritConfig(BuildEnvironment baseEnv)
    {
        // Passing false keeps Ant properties under this prefix too; only skip.* keys are excluded.
        inheritConfig(baseEnv, false);
    }

    /**
     * Copies the properties of the given environment's configuration into
     * this one, without overwriting existing properties.
     *
     * @param baseEnv
     * @param skipAntProperties skip Ant properties that start with this environment's prefix
     */
    public void inheritConfig(BuildEnvironment baseEnv, boolean skipAntProperties)
    {
        if (baseEnv != null)
        {
            // Walks the base environment's raw property map and adds each entry with
            // setNewProperty. Keys that start with "skip." are always dropped, and Ant-sourced
            // keys starting with this prefix are dropped when skipAntProperties is set. For
            // example, with prefix app an Ant property app.dir from the base is skipped while
            // workspace.dir is still inherited.
            Configuration baseConfig = baseEnv.getConfig();
            
            // prefix for current environment
            String prefix = _configPrefix;
            for (Map.Entry<String, ConfigurationProperty> prop : baseConfig.getRawData().entrySet())
            {
                String key = prop.getKey();
                ConfigurationProperty value = prop.getValue();

                boolean inherit = true;

                // don't copy skip properties
                if (key.startsWith("skip."))
                {
                    inherit = false;
                }

                // The test is a plain startsWith on the prefix string, with no dot appended.
                if (skipAntProperties && value.isAnt() && key.startsWith(prefix))
                {
                    inherit = false;
                }

                if (inherit)
                {
                    _config.setNewProperty(key, value);
                }
            }

            

        }
    }

    public void loadConfigFile()
    {
        // Reads <config dir>/sencha.cfg through loadNewProperties. The constructor always sets the
        // config dir key, so the path can be built after construction.
        File configFile = new File(getConfigDirectory(), CONFIG_FILE_NAME);
        _config.loadNewProperties(configFile);
    }

    public boolean loadJsonConfig(String fileName)
    {
        // The file is resolved against <prefix>.dir, not the config dir.
        File jsonFile = getFile(fileName);

        return loadJsonConfig(jsonFile);
    }

    public boolean loadJsonConfig(File jsonFile)
    {
        // Returns false without touching config when the file is missing. Otherwise defaults and
        // overrides are merged by getRawJsonConfig, filtered by the subclass hook, and then mapped
        // into config.
        Configuration config = getConfig();

        if (!jsonFile.exists())
        {
            return false;
        }

        Map<String, Object> data = getRawJsonConfig(jsonFile);
        // Subclass hook; the base returns data unchanged. The cast requires the hook to return a
        // Map.
        data = (Map<String, Object>) filterJsonConfigProperties(data);

        // separate out the properties from rest of config
        String propsKey = "properties";
        Map<String, Object> props = null;
        if (data.containsKey(propsKey))
        {
            // properties is removed from data before mapping so it is not also stored under the
            // prefix. For example, {name:"x",properties:{foo:1}} yields a prefixed name key plus a
            // global foo. A properties value that is not a JSON object throws ClassCastException
            // at this cast.
            props = (Map<String, Object>) data.get(propsKey);
            data.remove(propsKey);
        }

        // map the config to build this env's prefixed config properties
        config.mapObjectProperties(data, _configPrefix);

        // if properties provided, map them *AS WELL* - i.e. without the prefix
        // to make them global properties
        if (props != null)
        {
            config.mapObjectProperties(props, null);
        }
        
        return true;
    }

    public boolean loadJsonConfig()
    {
        // Uses <base>/<prefix>.json from getJsonConfigFile.
        return loadJsonConfig(getJsonConfigFile());
    }

    public File getJsonConfigFile()
    {
        // For example, app.json for prefix app, resolved under <prefix>.dir.
        return getFile(_configPrefix + ".json");
    }
    
    public File getJsonDefaultsConfigFile()
    {
        // The defaults file lives in the config dir, not next to the project JSON.
        return getMetadataFile(_configPrefix + ".defaults.json");
    }
    
    public Map<String, Object> getRawJsonConfig()
    {
        return getRawJsonConfig(getJsonConfigFile());
    }
    public Map<String, Object> getRawJsonConfig(File jsonFile)
    {
        // Merges in this order: the defaults file overridden by the project file, then the
        // build.environment section, then builds.<build.name> and its nested environment section,
        // then the toolkit section, then the packager section. Each stage works on the result of
        // the previous one.
        File defaultsFile = getJsonDefaultsConfigFile();
        
        JsonObjectHelper helper = new JsonObjectHelper();        
        Map<String, Object> defaultsJsonConfig = new LinkedHashMap<String, Object>();
        Map<String, Object> jsonConfig = new HashMap<String, Object>();
        
        // Without a defaults file the empty map stands in, so the override below still works.
        if (defaultsFile.exists())
        {
            defaultsJsonConfig = JsonUtil.loadJsonMap(getJsonDefaultsConfigFile());
        }
        if (jsonFile.exists())
        {
            Map<String, Object> customJsonConfig = JsonUtil.loadJsonMap(jsonFile);

            if (customJsonConfig.containsKey("sencha"))
            {
                // the 'sencha' root is optional - if present, just read the info from there
                Map<String, Object> senchaJsonCfg = (Map<String, Object>) customJsonConfig.get("sencha");
                // if the name is only given at the root, copy it into the 'sencha' object
                if (!senchaJsonCfg.containsKey("name") && customJsonConfig.containsKey("name"))
                {
                    senchaJsonCfg.put("name", customJsonConfig.get("name"));
                }
                customJsonConfig = senchaJsonCfg;
            }
        
            // The project file is laid over the defaults, so its values are passed second.
            jsonConfig = helper.override(defaultsJsonConfig, customJsonConfig);
        }
        else {
            // Without a project file the result is only the defaults, which may themselves be
            // empty.
            jsonConfig.putAll(defaultsJsonConfig);
        }
        
        // apply any environments in the json
        String buildEnvironment = getConfigProperty("build.environment");
        if (!StringUtil.isNullOrEmpty(buildEnvironment))
        {
            // The section is looked up by the environment's own value, e.g.
            // build.environment=production reads a top-level production object. A value that is
            // not an object throws ClassCastException at the cast.
            Map<String, Object> environment = (Map<String, Object>)jsonConfig.get(buildEnvironment);
            if (environment != null)
            {
                _logger.debug("applying build environment override {}", buildEnvironment);
                jsonConfig = helper.merge(jsonConfig, environment);
            }
        }
        
        // apply any builds in the json
        String buildName = getConfigProperty("build.name");
        if (!StringUtil.isNullOrEmpty(buildName))
        {
            // For example, build.name=desktop picks builds.desktop. With
            // build.environment=production it then also applies builds.desktop.production, after
            // the top-level production section.
            Map<String, Object> builds = (Map<String, Object>)jsonConfig.get("builds");
            
            if (builds !=null)
            {
                Map<String, Object> build = (Map<String, Object>)builds.get(buildName);
                if (build != null)
                {
                    _logger.debug("applying build override {}", buildName);
                    jsonConfig = helper.merge(jsonConfig, build);
                    
                    if (!StringUtil.isNullOrEmpty(buildEnvironment))
                    {
                        Map<String, Object> env = (Map<String, Object>)build.get(buildEnvironment);
                        if (env != null)
                        {
                            _logger.debug("applying build environment override {}", buildEnvironment);
                            jsonConfig = helper.merge(jsonConfig, env);
                        }
                    }
                }
            }
        }

        // apply any toolkit-specific properties
        String toolkitName = getConfigProperty("toolkit.name");
        if (!StringUtil.isNullOrEmpty(toolkitName))
        {
            // toolkit.name comes from config, which cloneSpecialNames can fill from
            // <prefix>.toolkit.
            Map<String, Object> toolkit = (Map<String, Object>)jsonConfig.get(toolkitName);
            if (toolkit != null)
            {
                _logger.debug("Applying toolkit override {}", toolkitName);
                // The argument order is swapped compared with the other merges: the toolkit
                // section is passed first and the current JSON second.
                jsonConfig = helper.merge(toolkit, jsonConfig);
            }
        }

        // apply any packager properties
        String packagerName = ObjectUtil.defaultObject(jsonConfig.get("packager"), "").toString();
        if (!StringUtil.isNullOrEmpty(packagerName))
        {
            Map<String, Object> packagerObject = (Map<String, Object>)jsonConfig.get(packagerName);
            if (packagerObject != null)
            {
                _logger.debug("applying packager override {}", packagerName);
                jsonConfig = helper.merge(jsonConfig, packagerObject);
            }
        }

        return jsonConfig;
    }
    
    public void setWorkspaceRepository(WorkspaceRepository repo)
    {
        // Replaces any lazily built repository.
        _repo = repo;
    }

    public WorkspaceRepository getWorkspaceRepository()
    {
        // Built on first request from this environment and cached for later calls.
        if (_repo == null)
        {
            _repo = new WorkspaceRepository(this);
        }
        return _repo;
    }

    public AppOrPackageEnvironment mustGetAppOrPackageEnvironment()
    {
        // Throws ExState when there is no app or package environment. Otherwise it replays the
        // recorded failures for APP_PKG, which may throw or only warn.
        AppOrPackageEnvironment appOrPkgEnv = getAppOrPackageEnvironment();

        if (appOrPkgEnv == null)
        {
            throw new ExState("Command must be run from an app or package folder").raise();
        }

        appOrPkgEnv.checkState(Zone.APP_PKG);

        return appOrPkgEnv;
    }
    
    
    public AppEnvironment mustGetAppEnvironment()
    {
        // Same pattern as mustGetAppOrPackageEnvironment, with Zone.APP deciding which recorded
        // failures are fatal.
        AppEnvironment appEnv = getAppEnvironment();

        if (appEnv == null)
        {
            throw new ExState("Command must be run from an application folder").raise();
        }

        appEnv.checkState(Zone.APP);

        return appEnv;
    }
    
    
    public PackageEnvironment mustGetPackageEnvironment()
    {
        // Same pattern, replaying failures against Zone.PKG.
        PackageEnvironment pkgEnv = getPackageEnvironment();

        if (pkgEnv == null)
        {
            throw new ExState("Command must be run from a package folder").raise();
        }

        pkgEnv.checkState(Zone.PKG);

        return pkgEnv;
    }

    public FrameworkEnvironment mustGetFrameworkEnvironment()
    {
        // Same pattern, replaying failures against Zone.FRAMEWORK.
        FrameworkEnvironment frameworkEnv = getFrameworkEnvironment();

        if (frameworkEnv == null)
        {
            throw new ExState("Command must be run from a framework folder").raise();
        }

        frameworkEnv.checkState(Zone.FRAMEWORK);

        return frameworkEnv;
    }

    public WorkspaceEnvironment mustGetWorkspaceEnvironment()
    {
        // Same pattern, replaying failures against Zone.WORKSPACE.
        WorkspaceEnvironment workspaceEnv = getWorkspaceEnvironment();

        if (workspaceEnv == null)
        {
            throw new ExState("Command must be run from a workspace folder").raise();
        }

        workspaceEnv.checkState(Zone.WORKSPACE);

        return workspaceEnv;
    }


    /**
     * Gets the list of all resource paths of this environment.
     *
     * @return List<ResourcePathSpec>
     */
    public List<ResourceManager.ResourcePathSpec> getAllResourcePaths()
    {
        // In the base class this is only the resource.paths entries.
        return getResourcePaths();
    }

    /**
     * Gets the list of resource paths defined by the comma-separated
     * resource.paths property.
     *
     * @return List<ResourcePathSpec>
     */
    public List<ResourceManager.ResourcePathSpec> getResourcePaths()
    {
        // Each comma-separated entry, made absolute by splitPath, gets a spec carrying the
        // environment-wide include and exclude patterns.
        List<ResourceManager.ResourcePathSpec> paths = new ArrayList<ResourceManager.ResourcePathSpec>();

        if (hasPrefixedConfigProperty("resource.paths"))
        {
            String[] resPaths = splitPath(getPrefixedConfigProperty("resource.paths"));
            for (String resPath : resPaths)
            {
                paths.add(getResourcePathSpec(resPath));
            }
        }

        return paths;
    }

    public List<ResourceManager.ResourcePathSpec> getResourcePathsFromModel()
    {
        // A missing or unloadable JSON file gives a null model and therefore an empty list.
        List<ResourceManager.ResourcePathSpec> paths = new ArrayList<ResourceManager.ResourcePathSpec>();

        // add each resource path specified in the json
        PageModel model = getPageModel();
        paths.addAll(getPathsFromModel(model));

        return paths;
    }

    public Map<String, Object> getExpandedRawJsonConfig()
    {
        // The merged JSON makes a round trip through a string so that property references can be
        // evaluated against config before it is parsed back into a map.
        String data = JsonUtil.toJson(getRawJsonConfig());
        data = getConfig().jsonEncodeStrings().evaluatePropertyReferences(data);
        
        Map<String, Object> modelData = JsonUtil.fromJson(data, Map.class);
        return modelData;
    }
    
    
    public Map<String, String> getResourceOutputPaths()
    {
        return getResourceOutputPaths(true);
    }   
    
    public Map<String, String> getResourceOutputPaths(boolean includeBase)
    {
        // Maps each resource output key to its path, joined to the output base when includeBase is
        // true. For example, base build/prod and {path:"resources"} give path ->
        // build/prod/resources. With no output base the map is empty, even when includeBase is
        // false.
        Map<String, String> outputs = new LinkedHashMap<String, String>();
        Map<String, Object> config = getResourceOutputs();
        
        if (config != null)
        {
            String base = getOutputBase();
            if (base != null)
            {
                for (String key: config.keySet())
                {
                    // Every value must be a string; any other type throws ClassCastException.
                    String subPath = (String)config.get(key);

                    if (includeBase && base != null)
                    {
                        subPath = PathUtil.join(base, subPath);
                    }

                    outputs.put(key, subPath);
                }  
            }
        }
        
        return outputs;
    }
    
    private Map<String, Object> getResourceOutputs()
    {
        // Prefers output.resources from the expanded JSON when it is an object. A string output or
        // a non-object resources value leaves this null and falls through to the config keys.
        Map<String, Object> modelData = getExpandedRawJsonConfig();
        Map<String, Object> resourceOutputs = null;
        
        if (modelData.containsKey("output"))
        {
            Object tmp = modelData.get("output");
            if(tmp instanceof Map)
            {        
                Map<String, Object> output = (Map<String, Object>)tmp;

                if (output.containsKey("resources"))
                {
                    tmp = output.get("resources");
                    if (tmp instanceof Map)
                    {
                        resourceOutputs = (Map<String, Object>)tmp;
                    }
                }                     
            }            
        }
        
        // Fallback to the config properties
        if (resourceOutputs == null)
        {
            String base = getOutputBase();
            // The .output.resources key is checked before .output.resources.path.
            String path = StringUtil.notNullOrEmpty(
                                        getPrefixedConfigProperty("output.resources"),
                                        getPrefixedConfigProperty("output.resources.path"));
            if (base!=null && path != null)
            {
                // Double-brace initialization creates an anonymous HashMap subclass holding the
                // single path entry.
                resourceOutputs = new HashMap<String, Object>(){{ put("path", path); }};
            }            
        }
        
        return resourceOutputs;
    }
    
    public String getOutputBase()
    {
        // Accepts output as a string, output.base as a string, or output.base.path. The config
        // keys <prefix>.output.base and .output.base.path are listed ahead of the JSON value.
        Map<String, Object> modelData = getExpandedRawJsonConfig();
        String outputBase = null;

        if (modelData.containsKey("output"))
        {
            Object tmp = modelData.get("output");
            if (tmp instanceof String)
            {
                outputBase = (String)tmp;
            }
            else if(tmp instanceof Map)
            {   
                Map<String, Object> output = (Map<String, Object>)tmp;

                if (output.containsKey("base"))
                {
                    tmp = output.get("base");
                    if (tmp instanceof String)
                    {
                        outputBase = (String)tmp;
                    }
                    else if (tmp instanceof Map)
                    {
                        Map<String, Object> base = (Map<String, Object>)tmp;
                        if (base.containsKey("path"))
                        {
                            // A non-string path throws ClassCastException here.
                            outputBase = (String)base.get("path");
                        }
                    }
                }                     
            }            
        }
        
        return StringUtil.notNullOrEmpty(
                                getPrefixedConfigProperty("output.base"),
                                getPrefixedConfigProperty("output.base.path"),
                                outputBase);
    }
    
    
    
    private List<ResourceManager.ResourcePathSpec> getPathsFromModel(PageModel model)
    {
        return getPathsFromModel(model, null);
    }
    
    
    private List<ResourceManager.ResourcePathSpec> getPathsFromModel(PageModel model, String prefix)
    {
        // Collects specs for model and, for apps and theme packages, recursively for each
        // requirement, using the requirement's name as the prefix.
        List<ResourceManager.ResourcePathSpec> specs = new ArrayList<ResourceManager.ResourcePathSpec>();
        // The outputs and base are computed once per call and shared by every non-Relative spec of
        // this model.
        Map<String, Object> resourceOutputs =  getResourceOutputs();
        String outputBase = getOutputBase();
        
        if (model != null)
        {
            if (isAppEnvironment() || isThemePackageEnvironment()) // tap into requirements
            {
                for (PageModel req : model.getRequirements())
                {
                    String pfx = req.getName();

                    // not using names for theme assets, or else we will not be able
                    // to find them at runtime without more complexity in the loaders
                    if(req.isTheme())
                    {
                        pfx = null;
                    }

                    // The recursion tests this environment's type again, not the requirement's, so
                    // for an app or theme package nested requirements are followed at every depth.
                    specs.addAll(getPathsFromModel(req, pfx));
                }
            }
            if (model.getResources().size() > 0)
            {
                for (ResourcesElement elem : model.getResources())
                {
                    // Disabled resource entries are skipped entirely.
                    if (!elem.isEnabled()) { continue; }
                    
                    CopyMode mode = elem.getMode();
                    ResourceManager.ResourcePathSpec spec;

                    _logger.debug("adding model resource spec for dir : {}", model.getJsonDirectory());
                    // In "Relative" mode, we force the model's json dir as input
                    // and use the resource's canonical path as the include relative to it
                    if (mode == CopyMode.Relative)
                    {
                        // Relative mode roots the spec at the model's JSON folder and adds the
                        // resource as an include relative to it.
                        spec = new ResourceManager.ResourcePathSpec(model.getJsonDirectory());

                        String path = elem.getCanonicalPath();
                        path = PathUtil.convertPathCharsToUnix(path);
                        _logger.trace("processing resource path : {}", path);
                        // For example, JSON dir /p/app and resource /p/app/resources give the
                        // include "resources". Doubled slashes are collapsed after the separators
                        // are converted.
                        String relPath = PathUtil.getRelativePath(model.getJsonDirectory(), path);
                        relPath = PathUtil.convertPathCharsToUnix(relPath).replace("//", "/");
                        _logger.trace("adding resource include path : {}", relPath);
                        spec.getIncludes().add(relPath);
                        // The model's ignore list becomes excludes only in Relative mode.
                        spec.getExcludes().addAll(model.getIgnore());
                    }
                    else
                    {
                        // Other modes use the resource path directly and carry the output name,
                        // outputs and base for copying.
                        spec = getResourcePathSpec(elem.getCanonicalPath());

                        spec.setOutputName(elem.getOutput());
                        spec.setOutputs(resourceOutputs);
                        spec.setOutputBase(outputBase);
                    }
                    
                    spec.setIsJsonResource(true);

                    // Set remaining properties
                    spec.setMode(elem.getMode());
                    // The prefix is null for the top model and for theme requirements; named
                    // requirements pass their name.
                    spec.setPrefix(prefix);
 
                    if (spec != null)
                    {
                        specs.add(spec);
                    }
                }              
            }
        }
                
        return specs;
    }
    
    protected ResourceManager.ResourcePathSpec getResourcePathSpec(String resPath)
    {
        // Starts from resPath and adds <prefix>.resource.includes and .resource.excludes, each
        // split on commas.
        ResourceManager.ResourcePathSpec spec = new ResourceManager.ResourcePathSpec(resPath);

        if (!StringUtil.isNullOrEmpty(getResourceIncludes()))
        {
            Collections.addAll(spec.getIncludes(), StringUtil.split(getResourceIncludes(), ","));
        }

        if (!StringUtil.isNullOrEmpty(getResourceExcludes()))
        {
            Collections.addAll(spec.getExcludes(), StringUtil.split(getResourceExcludes(), ","));
        }
        return spec;
    }

    public String getResourceIncludes()
    {
        if (hasPrefixedConfigProperty("resource.includes"))
        {
            return getPrefixedConfigProperty("resource.includes");
        }
        return null;
    }

    public String getResourceExcludes()
    {
        if (hasPrefixedConfigProperty("resource.excludes"))
        {
            return getPrefixedConfigProperty("resource.excludes");
        }
        return null;
    }

    

    public Version getLastCmdUpdateVersion()
    {
        String verStr = "0.0.0.0";
        if (hasPrefixedConfigProperty("cmd.version"))
        {
            verStr = getPrefixedConfigProperty("cmd.version");
        }
        return new Version(verStr);
    }

    public int verifyCmdVersionCompatibility()
    {
        // The base implementation reports 0 without checking anything.
        return 0;
    }

    public PageModel getPageModel()
    {
        // Loads only when <base>/<prefix>.json exists. The merged JSON has its resources and
        // extras normalized and property references expanded, then it is bound to PageModel and
        // initialized. Any exception is logged as a warning and yields null, so callers must
        // handle a null model.
        PageModel model = null;
        _logger.debug("loading page model for {}", getEnvironmentNameOrType());
        String jsonFileName = _configPrefix + ".json";
        File jsonFile = new File(getDirectory(), jsonFileName);
        try
        {
            if (jsonFile.exists())
            {
                Map<String, Object> data = getRawJsonConfig();
                PageModel.fixResources(data, "resources");
                PageModel.fixResources(data, "extras");
                // json-encode strings before expanding property references
                String jsonData = getConfig().jsonEncodeStrings().evaluatePropertyReferences(JsonUtil.toJson(data));
                model = JsonUtil.fromJson(jsonData, PageModel.class);
                model.setJsonPath(PathUtil.getCanonicalPath(jsonFile));
                model.initialize();
            }

        }
        catch (Exception ex)
        {
            _logger.warn("Failed loading file {} : {}", jsonFile, ex.getMessage());
        }

        return model;
    }

    // handles comma separated lists of paths
    protected final String[] splitPath(String pathStr)
    {
        // split paths by comma & ensure theres no null/empty entries
        String[] parts = StringUtil.split(pathStr, ",");
        // Returns absolute, normalized paths with empty entries dropped. For example, with dir
        // /p/app, "src,,/lib" becomes /p/app/src and /lib.
        List<String> list = CollectionUtil.wrap(parts)
                .notNullOrEmpty()
                .transform(new Func<String, String>()
                {
                    // translates any relative path into proper absolute one
                    @Override
                    public String map(String path)
                    {
                        if (PathUtil.isAbsolute(path))
                        {
                            return PathUtil.normalizePathCharacters(path);
                        }
                        return PathUtil.join(getDirectory(), path);
                    }

                });

        return list.toArray(new String[list.size()]);
    }

    protected Object filterJsonConfigProperties(Object data)
    {
        // Identity in the base; subclasses can reshape the parsed JSON before loadJsonConfig maps
        // it.
        return data;
    }

    protected static boolean hasFile(File directory, String fileName)
    {
        // Only existence is tested, so a directory with that name also counts.
        File file = new File(directory, fileName);

        return file.exists();
    }

    protected void guard(Zone zone, Runnable stuff)
    {
        // Runs stuff and records any exception as a Failure for zone instead of propagating it;
        // checkState later decides whether it matters.
        try
        {
            stuff.run();
        }
        catch (Exception e)
        {
            log(new Failure(zone, e));
        }
    }

    protected <T> Func0<T> guard(final Zone zone, final Func0<T> func, final T errorRet)
    {
        // Nothing runs until call(). A failure is recorded and errorRet is returned, so each call
        // that fails adds another Failure.
        return new Func0<T>()
        {
            @Override
            public T call()
            {
                try
                {
                    return func.call();
                }
                catch (Exception e)
                {
                    log(new Failure(zone, e));
                    return errorRet;
                }
            }

        };

    }

    protected <T> Func0<T> guard(final Zone zone, final Func0<T> func)
    {
        // On failure the wrapped function returns null.
        return guard(zone, func, null);
    }

    private void log(Failure failure)
    {
        _failures.add(failure);
    }

    public BuildEnvironment register(BuildEnvironment env)
    {
        // Keyed by the child's base dir string; registering the same dir again replaces the
        // earlier entry.
        String absPath = env.getBaseDir().toString();
        _childEnvironments.put(absPath, env);

        return env;
    }
    

    
    public Set<String> getIgnoreSet()
    {        
        // Reads ignore from the raw JSON, falling back to <prefix>.ignore. It accepts a
        // collection, a Gson JsonArray or a comma-separated string; any other type yields an empty
        // set.
        Set<String> ignoreSet = new HashSet<String>();
        Map<String, Object> json =  getRawJsonConfig();

        // check the json config first
        Object ignores = json.get("ignore");

        if (ignores == null)
        {
            // then the prefixed config property (i.e. app.ignore)
            ignores = getPrefixedConfigProperty("ignore");
        }
        
        if (ignores instanceof Collection)
        {
            for (Object o : (Collection<Object>)ignores) 
            {
                // Null collection elements are dropped; the others are stored by toString.
                if (o != null) { ignoreSet.add(o.toString()); }
            }
        }
        else if (ignores instanceof JsonArray)
        {
            for (JsonElement e: (JsonArray)ignores)
            {
                Object obj = e;
                if (obj != null) { ignoreSet.add(((JsonElement)obj).getAsString());}
            }
        }
        else if (ignores instanceof String)
        {
            Collections.addAll(ignoreSet, StringUtil.split((String)ignores, ","));
        }
        
        return ignoreSet;
    }
    
    
    public Filter<String> getFileFilter()
    {
        // Filter for classpath scanning. It rejects paths whose base-relative Unix form matches
        // the ignore set, and rejects existing files under a classpath entry unless they end in
        // .js or .view.json. For example, with classpath /p/app/app, /p/app/app/readme.md is
        // rejected while /p/app/app/Main.js passes.
        final String directory = getDirectory();
        return new Filter<String>() 
        {
            // The ignore set and the classpath list are captured once, when the filter is created.
            private Filter<String> _ignoreFilter = new RegexFilter(getIgnoreSet()).setInclusive(false);
            private List<String> _classPaths = CollectionUtil.wrap(splitPath(getClassPath()));

            @Override
            protected boolean test(String input) 
            {
                String canonicalPath = PathUtil.getCanonicalPath(input);
                String relPath = PathUtil.getRelativePath(directory, canonicalPath);
                relPath = PathUtil.convertPathCharsToUnix(relPath);
                if (!_ignoreFilter.isIncluded(relPath))
                {
                    return false;
                }
                
                File file = new File(input);
                if (file.exists() && file.isFile())
                {
                    for (String path: _classPaths)
                    {
                        // The prefix test uses the raw input, not the canonical path, so input
                        // must be in the same form that splitPath produced.
                        if (input.startsWith(path) && !input.endsWith(".js") && !input.endsWith(".view.json"))
                        {
                            return false;
                        }
                    }                    
                }
                
                return true;
            }
            
        }.setInclusive(true);
    }



    public UnicodeEscapes getUnicodeEscapes()
    {
        // Loaded once and cached: from the file named by cmd.unicode.escapes when it exists,
        // otherwise the shared default escapes.
        if (_unicodeEscapes == null)
        {
            String escFilePath = getConfigProperty("cmd.unicode.escapes");
            File escFile = new File(escFilePath);
            if (escFile.exists())
            {
                _unicodeEscapes = new UnicodeEscapes();
                _unicodeEscapes.load(escFile);
            }
            else
            {
                _unicodeEscapes = UnicodeEscapes.DefaultEscapes;
            }
        }
        return _unicodeEscapes;
    }

    public DependencySorter getDependencySorter()
    {
        // app/pkg/fw all use this logic only the classpath (and file tagging) differs
        return new SourceFileDependencySorter();
    }

    /*
     * Collects the directories listed in the given property, expanding wildcard
     * entries and resolving relative paths against this environment's directory.
     */
    private List<String> getDirsFromProp(String propName)
    {
        List<String> dirs = new ArrayList<String>();

        String prop = getConfigProperty(propName);
        String[] parts = StringUtil.split(prop, ",");
        for (String part : parts)
        {
            // Wildcard entries are expanded on disk as given, without being joined to the
            // environment directory.
            if (part.contains("*"))
            {
                dirs.addAll(getWildCharacterDirectories(part));
            }
            else
            {
                if (!PathUtil.isAbsolute(part))
                {
                    part = PathUtil.join(getDirectory(), part);
                }
                dirs.add(part);
            }
        }

        return dirs;
    }

    /*
     * Handle a wildcard in the last segment of the provided path,
     * e.g. '/ext/packages/*' & '/ext/packages/*ios*'
     */
    private List<String> getWildCharacterDirectories(String path)
    {
        List<String> directories = new ArrayList<String>();
        int lastIndex = path.lastIndexOf("/");
        if (lastIndex < 0)
        {
            return directories;
        }

        String currentPath = path.substring(0, lastIndex);
        String matcher = path.substring(lastIndex + 1);

        DirectoryScanner scanner = new DirectoryScanner();
        scanner.setIncludes(new String[]
                    {
                        matcher
        });
        scanner.setBasedir(currentPath);
        scanner.setCaseSensitive(false);
        scanner.scan();

        String[] dirs = scanner.getIncludedDirectories();
        for (String dir : dirs)
        {
            directories.add(currentPath + "/" + dir);
        }

        return directories;
    }

    public File resolvePackagePath(String path)
    {
        // Required lookups throw ExNotFound when the package is unknown.
        return resolvePackagePath(path, Tolerance.REQUIRED);
    }

    public File resolvePackagePath(String path, Tolerance tolerance)
    {
        // The first path segment names the package, and the rest is resolved inside its extract
        // dir. For example, core/src/x.js finds package core and returns <extract dir>/src/x.js.
        // With any tolerance other than REQUIRED, a miss returns null.
        int slash = path.indexOf('/');
        String packageName = slash < 0 ? path : path.substring(0, slash);
        WorkspaceRepository repository = getWorkspaceRepository();
        Model.Package pkg = repository.locatePackage(packageName);
        File dir = null;

        if (pkg != null)
        {
            dir = pkg.getExtractDir();

            // slash > 0 means a leading slash gives an empty package name, and the rest of the
            // path is not appended.
            if (dir != null && slash > 0)
            {
                dir = new File(dir, PathUtil.normalizePathCharacters(path.substring(slash + 1)));
            }
        }

        if (tolerance == Tolerance.REQUIRED && dir == null)
        {
            throw new ExNotFound("Package not found: \"{0}\"", packageName);
        }

        return dir;
    }

    private List<String> getPackageSearchDirProps()
    {
        List<String> paths = new ArrayList<String>();

        // If <prefix>.framework names a framework registered under workspace.frameworks, only its
        // path key is searched; otherwise the fixed ext and touch keys are tried. The
        // package-directory keys follow in both cases, and list order sets search priority.
        String fwKey = getPrefixedConfigProperty("framework");
        if (fwKey != null && getConfig().has("workspace.frameworks." + fwKey + ".path"))
        {
            Collections.addAll(paths, new String[]
                        {
                            "workspace.frameworks." + fwKey + ".path"
            });
        }
        else
        {
            Collections.addAll(paths, new String[]
                        {
                            "ext.dir",
                            "workspace.frameworks.ext.dir",
                            "touch.dir",
                            "workspace.frameworks.touch.dir",
            });
        }

        Collections.addAll(paths, new String[]
                    {
                        "framework.packages.dir",
                        "workspace.packages.dir",
                        "extra.packages.dir", 
                        "extract.packages.dir",
                        "workspace.packages.extract",
                        _configPrefix + ".repository.extract",
                        _configPrefix + ".packages.dir",
                        _configPrefix + ".repository.path"
        });

        return paths;
    }

    public List<String> getPackageSearchDirectories()
    {
        // Only keys that are set contribute. The LinkedHashSet keeps first-seen order and drops a
        // directory listed under several keys.
        Set<String> dirs = new LinkedHashSet<String>();

        for (String dirProp : getPackageSearchDirProps())
        {
            if (hasConfigProperty(dirProp))
            {
                dirs.addAll(getDirsFromProp(dirProp));
            }
        }
        return new ArrayList<String>(dirs);
    }
    
    public String getPackageExtractPath()
    {
        // The first key with a non-empty value wins, and only its first comma-separated entry is
        // returned, unresolved. For example, extract.packages.dir="a,b" gives "a". Null when none
        // of the keys is set.
        String[] propNames = new String[]{
            "extract.packages.dir",
            _configPrefix + ".repository.extract",
            "workspace.packages.extract",
            "workspace.packages.dir"
        };       
        
        for(String prop: propNames)
        {
            String path = getConfigProperty(prop);
            if (!StringUtil.isNullOrEmpty(path))
            {
                int commaIdx = path.indexOf(',');
                if (commaIdx > -1)
                {
                    path = path.substring(0, commaIdx);
                }
                
                return path;                
            }
        }
        return null;
    }

    protected void cloneSpecialNames()
    {
        // Copies <prefix>.toolkit, .theme and .locale to the global toolkit.name, theme.name and
        // locale.name. getRawJsonConfig reads toolkit.name, so the copy only affects JSON merging
        // done after this runs.
        String[] keys = new String[]
        {
            "toolkit", "theme", "locale"
        };
        for (String key : keys)
        {

            if (hasPrefixedConfigProperty(key))
            {
                getConfig().set(key + ".name", getPrefixedConfigProperty(key));
            }
        }
    }
    
    
    public String getOutputCharset()
    {
        // A top-level charset wins over output.js.charset. A non-string top-level charset throws
        // ClassCastException.
        final Map<String, Object> raw = getExpandedRawJsonConfig();
        
        if (raw.containsKey("charset"))
        {
            return (String)raw.get("charset");
        }
        if (raw.containsKey("output")) {
            Object out = raw.get("output");
            if (out instanceof Map)
            {
                Object js = ((Map)out).get("js");
                if (js instanceof Map)
                {
                    Object cs = ((Map)js).get("charset");
                    if (cs instanceof String)
                    {
                        return (String)cs;
                    }
                }
            }
        }
        return null;
    }

    public JsLanguageLevel getOutputLanguageLevel()
    {
        // Determine output language level with the following order of preference:
        //
        //  - output.js.version in the json config
        //  - [context].language.js.output
        //  - [context].language.js.output.version
        //  - workspace.language.js.output
        //  - workspace.language.js.output.version
        //
        // If not set, and the input language is not NEXT:
        //
        //  - ANY
        //
        // Otherwise ES5 is used. The result is reduced.
        //
        JsLanguageLevel level = null; 
        if (level == null)
        {
            final Map<String, Object> raw = getExpandedRawJsonConfig();
            
            if (raw.containsKey("output"))
            {
                Object tmp = raw.get("output");
                if (tmp instanceof Map)
                {
                    Map<String,Object> output = (Map<String, Object>) tmp;

                    if (output.containsKey("js"))
                    {
                        if (output.get("js") instanceof Map)
                        {
                            Map<String,Object> js = (Map<String, Object>) output.get("js");

                            String lang = (String)js.get("version");

                            if (!StringUtil.isNullOrEmpty(lang))
                            {
                                // Enum.valueOf needs the exact constant name and throws
                                // IllegalArgumentException for anything else, whereas the config
                                // strings below go through Converter.
                                level = Enum.valueOf(JsLanguageLevel.class, lang);
                            }                        
                        }
                    }  
                }
            }
        }
        if (level == null)
        {
            String ver = StringUtil.defaultString
                (
                    getPrefixedConfigProperty("language.js.output"),
                    getPrefixedConfigProperty("language.js.output.version"),
                    getConfigProperty("workspace.language.js.output",String.class),
                    getConfigProperty("workspace.language.js.output.version",String.class)
                );

            if (!StringUtil.isNullOrEmpty(ver))
            {
                // The four keys are offered to StringUtil.defaultString in the order listed in the
                // comment above.
                level = Converter.convert(ver, JsLanguageLevel.class);
            }
            
        }
        
        if (level == null)
        {
            JsLanguageLevel inlevel = getInputLanguageLevel();
            if (inlevel != JsLanguageLevel.NEXT)
            {
                // If it's not NEXT we retain the "ANY" output default.
                return JsLanguageLevel.ANY;
            }
            
        }
        
        if (level == null)
        {
            level = JsLanguageLevel.ES5;
        }
        // reduce is applied only to a configured level or the ES5 fallback; the ANY early return
        // skips it.
        return level.reduce();
    }
    
    public JsLanguageLevel getInputLanguageLevel()
    {
        // Determine input language level with the following order of preference:
        //
        //  - [context].language.js
        //  - [context].language.js.input
        //  - [context].language.js.input.version
        //  - workspace.language.js
        //  - workspace.language.js.input
        //  - workspace.language.js.input.version
        //  - AstUtil.InputLevel
        //
        // ANY is rejected; otherwise the level is reduced.
        //
        JsLanguageLevel level = null;
        String ver = StringUtil.defaultString
            (
                getPrefixedConfigProperty("language.js"),
                getPrefixedConfigProperty("language.js.input"),
                getPrefixedConfigProperty("language.js.input.version"),
                getConfigProperty("workspace.language.js", String.class),
                getConfigProperty("workspace.language.js.input", String.class),
                getConfigProperty("workspace.language.js.input.version", String.class)
            );
        
        if (!StringUtil.isNullOrEmpty(ver))
        {
            // A non-empty value that Converter cannot map falls through to AstUtil.InputLevel
            // below.
            level = Converter.convert(ver, JsLanguageLevel.class);
        }
        if (level == null)
        {
            level = AstUtil.InputLevel;
        }
        
        
        if (level == JsLanguageLevel.ANY)
        {
            // Throws rather than returning, so a configured or global input level of ANY stops the
            // caller.
            throw new ExState("'ANY' is not a valid input language level.");
        }
        return level.reduce();
    }
    

    public boolean isMinimalMode()
    {
        return _minimalMode;
    }
    public void setMinimalMode(boolean minimalMode)
    {
        // Keeps the field and the minimal.mode config key in step; the constructor calls this for
        // script-based builds that use the shared config dir.
        _minimalMode = minimalMode;
        _config.set("minimal.mode", minimalMode);
    }

    public boolean minimalModeSupported()
    {
        // True only when a framework environment exists and its version is 6.5 or later.
        FrameworkEnvironment fe = getFrameworkEnvironment();
        if (fe != null)
        {
            if (fe.getVersion().isGreaterThanOrEqualTo("6.5"))
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Written only through setMinimalMode, which also mirrors the value into config.
     */
    private boolean _minimalMode = false;
    
    public String getDependenciesSetting()
    {
        // Reads output.js.dependencies from the expanded JSON, defaulting to auto when it is
        // absent or empty. A non-string value throws ClassCastException at the cast.
        String mode = "auto";
        Map<String, Object> raw = getExpandedRawJsonConfig();
        if (raw.containsKey("output"))
        {
            Object tmp = raw.get("output");
            if (tmp instanceof Map)
            {
                Map<String,Object> output = (Map<String, Object>) tmp;

                if (output.containsKey("js"))
                {
                    if (output.get("js") instanceof Map)
                    {
                        Map<String,Object> js = (Map<String, Object>) output.get("js");

                        String depMode = (String)js.get("dependencies");

                        if (!StringUtil.isNullOrEmpty(depMode))
                        {
                            mode = depMode;
                        }                        
                    }
                }  
            }            
        }
        return mode;
    }

    public boolean isUsed()
    {
        // Base answers: not used, but required and directly required.
        return false;
    }
    public boolean isRequired()
    {
        return true;
    }
    public boolean isDirectlyRequired()
    {
        return true;
    }
    
    public Collection<String> getExcludedClasses()
    {
        // config properties take precedence over the json config
        String excludes = StringUtil.defaultString(
                getPrefixedConfigProperty("excludes"),
                getPrefixedConfigProperty("output.js.excludes"));

        if (!StringUtil.isNullOrEmpty(excludes))
        {
            // Config excludes are split on commas and returned as they are.
            return CollectionUtil.wrap(StringUtil.split(excludes,","));
        }
        
        Map<String, Object> jsonConfig = getRawJsonConfig();  
        // A top-level excludes key takes over the JSON lookup: if it is not a list the result is
        // null, and output.js.excludes is only consulted when the key is absent.
        if(jsonConfig.containsKey("excludes"))
        {
            Object ex = jsonConfig.get("excludes");
            if (ex instanceof Collection)
            {
               return (Collection<String>)ex;
            }          
        }
        else 
        {
            Object o = jsonConfig.get("output");
            if (o instanceof Map)
            {
                Object j = ((Map)o).get("js");
                if(j instanceof Map)
                {
                    Object e = ((Map)j).get("excludes");
                    if (e instanceof Collection)
                    {
                        return (Collection<String>)e;
                    }
                }
            }
                        
        }
        // Null, not an empty collection, when no excludes are found.
        return null;        
    }
    
    
    public Collection<String> getAllExcludedClasses()
    {
        // The base adds nothing beyond getExcludedClasses.
        return getExcludedClasses();
    }
    
    public void loadCompilerMessageSettings()
    {
        // Each key in the JSON messages object is matched against every CompilerMessage by numeric
        // id or case-insensitive name. For example, {"12": false} disables the message whose id is
        // 12. The enum holds the state, so the setting is shared by everything that reads
        // CompilerMessage.
        Map<String, Object> jsonData = getRawJsonConfig();
        Object o = jsonData.get("messages");
        if (o instanceof Map)
        {
            Map<String,Object> settings = (Map<String,Object>)o;
            for (String key : settings.keySet())
            {
                // Each value is converted once per key and applied to every message that matches.
                boolean value = Converter.convert(settings.get(key),Boolean.class);
                for (CompilerMessage msg : CompilerMessage.values())
                {                
                    if ( Integer.toString(msg.getId()).equals(key))
                    {
                        msg.setEnabled(value);
                    }
                    else if (msg.name().toLowerCase().equals(key.toLowerCase()))
                    {
                        msg.setEnabled(value);
                    }
                }
            }
        }        
    }
    

    /**
     * Deferred error that pairs the zone where a guarded step failed with the wrapped exception.
     */
    private static class Failure
    {

        private final BasicException _error;
        private final Zone _zone;

        Failure(Zone zone, Exception ex)
        {
            _zone = zone;
            // Wrapping happens when the failure is recorded, so check can rethrow a BasicException
            // whatever the original type was.
            _error = BasicException.wrap(ex);
        }

        void check(Zone zone)
        {
            // When zone treats the failure's zone as important, a new BasicException wrapping the
            // stored one is thrown; otherwise only a warning with the zone description is logged.
            if (zone.important(_zone))
            {
                throw new BasicException(_error, _error.getMessage());
            }

            // otherwise only warn
            _logger.warn("Potential {} issue: {}", _zone.getDescription(), _error.getMessage());
        }

    }

    /**
     * Shared by all instances and by the static Failure class.
     */
    private static final Logger _logger = SenchaLogManager.getLogger();

    /**
     * Canonical at construction, which makes it the key register uses.
     */
    private final File _baseDir;
    private final CmdEnvironment _cmdEnv;
    private final Configuration _config;
    /**
     * The source config chosen by the constructor; _config is a separate object seeded from it.
     */
    private final Configuration _initialConfig;
    /**
     * Prepended with a dot to the keys read by the prefixed getters, e.g. <prefix>.dir and
     * <prefix>.config.dir.
     */
    private final String _configPrefix;
    /**
     * Maps a canonical base dir string to its environment. register fills it, and load checks it
     * before building a new environment.
     */
    protected final Map<String, BuildEnvironment> _childEnvironments = new HashMap<String, BuildEnvironment>();

    /**
     * Set lazily by getUnicodeEscapes and then reused.
     */
    private UnicodeEscapes _unicodeEscapes;
    /**
     * The first plugin.xml found by loadPlugins. It is never reset, so it persists across execute
     * calls.
     */
    private File _pluginFile;

    /**
     * Appended to by guard and read by checkState; entries are never removed.
     */
    private List<Failure> _failures = new ArrayList<Failure>();
    /**
     * Built lazily by getWorkspaceRepository unless set explicitly.
     */
    private WorkspaceRepository _repo;
}
