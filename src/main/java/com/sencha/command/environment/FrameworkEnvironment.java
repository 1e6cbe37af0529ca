/*
 * Models a framework directory, recognized by its cmd/sencha.cfg. The constructor finds or
 * receives a workspace and registers with it, and builds a nested PackageEnvironment when a
 * package.json loads. It then layers its own config, inherited Cmd config, any plugin override and
 * workspace config, and sets framework version flags. The class also tags its class-path scope and
 * picks a dependency sorter. It lazily loads implicit class dependencies and offers a static
 * lookup of framework packages in the repositories.
 */
package com.sencha.command.environment;

import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.sources.ClassPathScope;
import com.sencha.tools.compiler.sources.DependencySorter;
import com.sencha.tools.compiler.sources.Ext500DependencySorter;
import com.sencha.tools.compiler.sources.types.AutoDependency;
import com.sencha.tools.page.PageModel;
import com.sencha.tools.pkg.Model;
import com.sencha.util.Configuration;
import com.sencha.util.JsonUtil;
import com.sencha.util.StringUtil;
import com.sencha.util.Version;
import com.sencha.util.VersionedName;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;

public final class FrameworkEnvironment extends BuildEnvironment
{
    public static boolean recognize(File directory)
    {
        return BuildEnvironment.hasFile(directory, FRAMEWORK_CONFIG);
    }
    
    public FrameworkEnvironment(CmdEnvironment cmdEnv, WorkspaceEnvironment workspace, 
            File baseDir, Configuration baseConfig)
    {
        super("framework", cmdEnv, baseDir, FRAMEWORK_CONFIG_DIR, baseConfig);
        
        // Without a given workspace, the scan starts at workspace.dir from the Cmd config when
        // set, or else at the framework's own directory. The scan may find none, which leaves this
        // framework unregistered.
        if (workspace == null)
        {
            File dir = baseDir;
            if (cmdEnv.hasConfigProperty("workspace.dir"))
            {
                dir = new File(cmdEnv.getConfigProperty("workspace.dir"));
            }
            
            _workspace = WorkspaceEnvironment.scan(cmdEnv, dir);
        }
        else
        {
            _workspace = workspace;
        }
        
        if (_workspace != null)
        {
            _workspace.register(this);
        }
        
        Configuration config = getConfig();
        // config.skipInherit is read before package.json and the config file load, so only values
        // already present at this point count. The result is passed to the package's
        // inheritConfig.
        boolean skipAnt = false;
        if (config.has("config.skipInherit"))
        {
            skipAnt = config.get("config.skipInherit", Boolean.class);
        }
        
        // When package.json loads, the framework also acts as a package, and passes itself as the
        // package's framework.
        if (loadJsonConfig("package.json") == true)
        {
            _packageEnv = new PackageEnvironment(cmdEnv, _workspace, this, baseDir, baseConfig);
        }
        else
        {
            _packageEnv = null;
        }
        
        // Own config comes first, then Cmd config, then plugin override detection on the merged
        // result, then workspace config. References are resolved before the package inherits, so
        // the package sees the final values.
        loadConfigFile();
        
        inheritConfig(getCmdEnvironment());
        detectPluginOverrides();
        inheritConfig(_workspace);
        
        config.evaluatePropertyReferences();
        
        if (_packageEnv != null)
        {
            _packageEnv.inheritConfig(this, skipAnt);
        }
        
        // The flags are cumulative: 6.5.1 sets isV65, isV62 and isV6, while 6.2.0 sets only isV62
        // and isV6.
        Version ver = getVersion();
        if (ver.isGreaterThanOrEqualTo("6.5.0")) {
            getConfig().setNewProperty("framework.isV65", true);
        }
        
        if (ver.isGreaterThanOrEqualTo("6.2.0")) {
            getConfig().setNewProperty("framework.isV62", true);
        }
        
        if (ver.isGreaterThanOrEqualTo("6.0")) {
            getConfig().setNewProperty("framework.isV6", true);
        }
    }
    
    /**
     * When the loader reports an override, framework.config.dir is pointed at the override path
     * and that directory's sencha.cfg is loaded.
     */
    private void detectPluginOverrides()
    {
        _logger.debug("Detecting framework plugin");
        
        Configuration config = getConfig();
        FrameworkPluginLoader loader = new FrameworkPluginLoader();
        FrameworkPluginLoader.Override override = loader.getOverride(config);
        if (override != null)
        {
            String newConfigPath = override.path;
            _logger.debug("using framework plugin located at '{}'", newConfigPath);
            config.set("framework.config.dir", newConfigPath);
            config.loadNewProperties(new File(newConfigPath, "sencha.cfg"));
        }
    }

    /**
     * Builds the class path scope of this framework, tagging its files as
     * framework files.
     */
    @Override
    public ClassPathScope getClassPathScope()
    {
        ClassPathScope scope = super.getClassPathScope();
        
        String name = getEnvironmentName();
        
        // Every file loaded into the scope gets the tag "framework" and a name-specific tag, such
        // as "framework-ext" for a framework named ext.
        scope.addTagDuringLoad("framework", "framework-" + name);
        scope.setName("framework");
        
        // without a package and without core tags, tag core files and class
        // definitions as "core"
        
        if ((getPackageEnvironment() == null) && StringUtil.isNullOrEmpty(scope.getTagsForCoreFiles()))
        {
            scope.setTagsForCoreFiles("core");
            scope.setTagsForClassDefs("core");
        }
        
        // Links the scope back to this environment.
        scope.setBuildEnvironment(this);
        
        return scope;
    }
    
    @Override
    public AppOrPackageEnvironment getAppOrPackageEnvironment()
    {
        return _packageEnv;
    }
    
    /**
     * Each call runs assertCompatibleCmdVersion before returning this environment.
     */
    @Override
    public FrameworkEnvironment getFrameworkEnvironment()
    {
        assertCompatibleCmdVersion();
        return this;
    }
    
    @Override
    public PackageEnvironment getPackageEnvironment()
    {
        return _packageEnv;
    }
    
    @Override
    public WorkspaceEnvironment getWorkspaceEnvironment()
    {
        return _workspace;
    }
    
    @Override
    public PageModel getPageModel()
    {
        // Without a package.json there is no page model, and the result is null.
        if (getPackageEnvironment() != null)
        {
            return getPackageEnvironment().getPageModel();
        }
        else
        {
            return null;
        }
    }
    
    /**
     * Frameworks may not provide jsonFile, pretend they have one
     */
    @Override
    public Map<String, Object> getRawJsonConfig(File jsonFile)
    {
        // Any file whose name ends in framework.json yields a fresh empty map without touching
        // disk; other files go to the superclass.
        if (jsonFile.getName().endsWith("framework.json"))
        {
            return new LinkedHashMap();
        }
        else
        {
            return super.getRawJsonConfig(jsonFile);
        }
    }
    
    @Override
    public boolean isFrameworkEnvironment()
    {
        return true;
    }
    
    /**
     * True only when package.json loaded, which is why EnvironmentType checks framework before
     * package.
     */
    @Override
    public boolean isPackageEnvironment()
    {
        return _packageEnv != null;
    }
    
    @Override
    public DependencySorter getDependencySorter()
    {
        if ("ext".equals(getEnvironmentName()) && (new Version("5.0.0.970").equals(getVersion())))
        {
            return new Ext500DependencySorter();
        }
        return super.getDependencySorter();
    }
    
    @Override
    protected Object filterJsonConfigProperties(Object data)
    {
        // Non-map data is returned unchanged; a map is modified in place.
        if (data instanceof Map)
        {
            Map<String, Object> props = (Map) data;

            // the requires entries of a framework's config are ignored
            props.remove("requires");
        }

        return data;
    }

    /**
     * Loads on the first call only. An empty map is stored first, so when neither file exists the
     * search is not repeated and every lookup returns null.
     */
    public Map<String, AutoDependency> loadAutoDepedencies(String className)
    {
        if (_defaultAutoDependencies == null)
        {
            _defaultAutoDependencies = new DependencyMap();

            File file = new File(getConfigDirectory(), "implicitClassDependencies.json");
            if (file.exists())
            {
                loadAutoDependencies(file);
            }
            else
            {
                // fall back to the file for the framework's three-part version
                Version ver = getVersion();
                String version = ver.getPartialVersionStr(3);
                file = new File(getConfigDirectory(), "implicitClassDependencies-" + version + ".json");
                if (file.exists())
                {
                    loadAutoDependencies(file);
                }
            }
        }

        return _defaultAutoDependencies.get(className);
    }

    /**
     * Replaces the map with the file's contents, then fills each dependency with its outer key as
     * class name and inner key as property name, because the JSON values do not carry their own
     * keys. Null entries are skipped.
     */
    private void loadAutoDependencies(File file)
    {
        _logger.debug("Loading dependencies file {}", file.getAbsolutePath());
        _defaultAutoDependencies = JsonUtil.loadJson(file, DependencyMap.class);

        for (Map.Entry<String, Map<String, AutoDependency>> outer : _defaultAutoDependencies.entrySet())
        {
            String clsName = outer.getKey();

            for (Map.Entry<String, AutoDependency> inner : outer.getValue().entrySet())
            {
                AutoDependency dep = inner.getValue();
                if (dep != null)
                {
                    dep.setClassName(clsName);
                    dep.setPropertyName(inner.getKey());
                }
            }
        }
    }

    /**
     * Utility needed by other Env classes to resolve name/version to package.
     * 
     * @return the extract path of the framework package, or null if it cannot be located
     */
    public static String loadFrameworkPackage(BuildEnvironment env, String frameworkName, String version)
    {
        return loadFrameworkPackage(env, VersionedName.parse(frameworkName, null, version));
    }
    
    /**
     * Tries the workspace repository first and then its local repository. The workspace repository
     * is cleared only on success; on failure the method logs an error and returns null, leaving
     * the repository in place.
     */
    public static String loadFrameworkPackage(BuildEnvironment env, VersionedName versionedName)
    {
        WorkspaceRepository repo = env.getWorkspaceRepository();
        
        _logger.debug("Loading framework package for \"{}\"", versionedName.toString());
        Model.Package frameworkPkg = repo.locatePackage(versionedName);
        
        if (frameworkPkg == null)
        {
            // fall back to the local repository
            
            frameworkPkg = repo.getLocalRepository().locatePackage(versionedName);
            if (frameworkPkg == null)
            {
                // Indicate failure, but leave the command to report useful detail

                _logger.error("Cannot locate framework \"{}\"", versionedName.toString());
                return null;
            }
        }

        // clear the workspace repository once the package is located
        env.setWorkspaceRepository(null);
        return frameworkPkg.getExtractPath();
    }
    
    /**
     * A named subclass keeps its generic key and value types in its declared superclass, so it can
     * be passed as a plain Class token to JsonUtil.loadJson.
     */
    public static class DependencyMap extends HashMap<String, Map<String, AutoDependency>>
    {
    }
    
    private static final Logger _logger = SenchaLogManager.getLogger();
    public static final String FRAMEWORK_CONFIG_DIR = "cmd";
    /**
     * Resolves to "cmd/sencha.cfg", the file whose presence makes recognize return true.
     */
    public static final String FRAMEWORK_CONFIG = FRAMEWORK_CONFIG_DIR + "/sencha.cfg";
    
    private final WorkspaceEnvironment _workspace;
    private final PackageEnvironment _packageEnv;
    /**
     * Null until the first call to loadAutoDepedencies.
     */
    private DependencyMap _defaultAutoDependencies;
}
