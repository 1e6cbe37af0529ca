/*
 * Models an application directory, recognized by app.json or .sencha/app/sencha.cfg. The
 * constructor layers the app's own config with the workspace, framework and cmd configuration,
 * then resolves property references. getClassPathScope chains the framework, required packages,
 * workspace and app scopes as parents. Preprocessor options, bootstrap files, resource paths and
 * page models are gathered from the required packages. When no framework was found,
 * mustGetAppEnvironment reloads with the framework required.
 */
package com.sencha.command.environment;

import com.sencha.exceptions.ExState;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.sources.ClassPathScope;
import com.sencha.tools.page.PageModel;
import com.sencha.tools.pkg.Model;
import com.sencha.util.CollectionUtil;
import com.sencha.util.Configuration;
import com.sencha.util.JsonUtil;
import com.sencha.util.PathUtil;
import com.sencha.util.StringUtil;
import com.sencha.util.functional.Filter;
import com.sencha.util.functional.Func;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;

public class AppEnvironment extends AppOrPackageEnvironment {
    
    /**
     * Returns true when either marker file exists under the directory.
     */
    public static boolean recognize (File directory) {
        return 
            hasFile(directory, APP_JSON) ||
            hasFile(directory, APP_CONFIG);
    }
    
    public static final String APP_JSON = "app.json"; 
    public static final String APP_CONFIG = ".sencha/app/sencha.cfg";
    
    public static final String ARCHITECT_MODE_PROPERTY
            = "cmd.architect.mode";
    /* ==================================================
     * Methods
     * ================================================ */
    
    /* Package Protected */
    AppEnvironment(
            CmdEnvironment cmdEnv,
            WorkspaceEnvironment workspace,
            File baseDir, 
            Configuration baseConfig          
    ) {
        super("app", cmdEnv, workspace, baseDir, null, baseConfig);
                
        // Config is assembled in this order: app JSON, the app config file, architect detection,
        // the workspace, the framework and finally cmd.
        loadJsonConfig();
        loadConfigFile();
        detectArchitect(baseDir);

        inheritConfig(getWorkspaceEnvironment());

        // The last argument is true only when the cmd environment lacks cmd.requireFramework.
        // mustGetAppEnvironment sets that property to force a reload that needs the framework.
        loadFrameworkConfig(
                false,
                !cmdEnv.hasConfigProperty(
                        "cmd.requireFramework"));

        inheritConfig(getCmdEnvironment());

        cloneSpecialNames();
        
        Configuration config = getConfig();

        // Enable fashion for V6 frameworks
        if (config.has("framework.isV6")) {
            config.setNewProperty("app.sass.fashion", true);
        }

        // Runs after every layer is merged, so references can point at values from any layer.
        config.evaluatePropertyReferences();

    }

    @Override
    public AppEnvironment getAppEnvironment() {
        return this;
    }

    
    /**
     * Only the exact string "true" counts. Any other value, or no value, gives false.
     */
    public boolean isArchitectMode () {
        return "true".equals(
                getConfigProperty(ARCHITECT_MODE_PROPERTY));
    }
    
    /**
     * Builds the parent chain. For example, with requires [A, B] and a framework package F that is
     * not required, the chain is app -> workspace -> B -> A -> F. When F is among the requires,
     * lastParent starts null and the first package has no parent.
     */
    @Override
    public ClassPathScope getClassPathScope() {
        final FrameworkEnvironment fe = getFrameworkEnvironment();
        WorkspaceEnvironment we = getWorkspaceEnvironment();
        Collection<PackageEnvironment> requires
                = getRequiredPackages();
        final PackageEnvironment fwPkg = fe.getPackageEnvironment();
        
        ClassPathScope app = super.getClassPathScope();
        ClassPathScope ws = we.getClassPathScope();

        final String[] appOverrideTags = {"appOverrides", "overrides"};
        final String[] appTags = {"app-" + getEnvironmentName(), "appSrc", "app"};
        ClassPathScope lastParent = null;

        
        if (fwPkg == null) {
            lastParent = fe.getClassPathScope();
        }
        else if(! requires.contains(fwPkg)) {
            lastParent = fwPkg.getClassPathScope();
        }
        
        for (PackageEnvironment p : requires) {
            ClassPathScope pkg = p.getPackageClassPathScope();
            pkg.setParentScope(lastParent);
            lastParent = pkg;
        }
      
        
        ws.setParentScope(lastParent);

        // Each comma- or path-separated overrides entry becomes a path entry tagged appOverrides
        // and overrides.
        final String overridesProp = getPrefixedConfigProperty("overrides");
        
        app.addTagDuringLoad(appTags);
        if (overridesProp != null) {
            app.addPathEntries(
                CollectionUtil
                    .wrap(splitPath(overridesProp))
                    .transform(new Func<String, ClassPathScope.PathEntrySpec>() {
                        @Override
                        public ClassPathScope.PathEntrySpec map(String path) {
                            ClassPathScope.PathEntrySpec spec = new ClassPathScope.PathEntrySpec();
                            spec.setPath(path);
                            Collections.addAll(spec.getTags(), appOverrideTags);
                            return spec;
                        }
            }), 0);
        }
        app.setParentScope(ws);
        app.setBuildEnvironment(this);
        
        return app;
    }
    
    
    /**
     * Collects the bootstrap JS files of each required package, in package order.
     */
    public List<String> getBootstrapJsFiles() {
        List<String> files = new ArrayList<String>();
        
        for (PackageEnvironment p : this.getRequiredPackages()) {
            files.addAll(p.getBootstrapJsFiles());
        }
        
        return files;
    }
    
    public List<String> getBootstrapCssFiles() {
        
       List<String> files = new ArrayList<String>();           
       for (PackageEnvironment p : this.getRequiredPackages()) {
            files.addAll(p.getBootstrapCssFiles());
       }
       return files;
    }

    /**
     * Loads the model on the first call and caches it. The cast relies on loadModel returning a
     * Model.Application.
     */
    public Model.Application getAppModel() {
        if (_appModel == null) {
            _appModel = (Model.Application) loadModel();
        }
                
        return _appModel;
    }
  
    @Override
    public Model.AppOrPackage loadModel() {
        Object data = getRawJsonConfig();
        return Model.Application.load(JsonUtil.toJson(data));
    }

    /**
     * Joins these sources with commas: framework options (only when the framework is not a
     * package), each required package's options, the workspace's, then the base class's. Null or
     * empty parts are dropped, so "a:1", null, "" and "b:2" give "a:1,b:2".
     */
    @Override
    public String getPreprocessorOptions() {
        
        Collection<PackageEnvironment> environments
          = getRequiredPackages();
        String opts = null;
        FrameworkEnvironment fe = getFrameworkEnvironment();
        if ( fe != null && fe.getPackageEnvironment() == null ) {
            opts = fe.getPreprocessorOptions();
        }
        
      
        return CollectionUtil
                .wrap(opts)
                .append(CollectionUtil
                        .transform(
                            CollectionUtil.toList(environments),
                            new Func<PackageEnvironment,String>() {
                                @Override
                                public String map(PackageEnvironment pkg) {
                                    return pkg.getPackagePreprocessorOptions();
                                }
                            })
                        )
                .append(getWorkspaceEnvironment().getPreprocessorOptions())
                .append(super.getPreprocessorOptions())
                .filter(new Filter <String> (){
                    @Override
                    public boolean test(String input) {
                        return !StringUtil.isNullOrEmpty(input);
                    }
                })
                .join(",");
        
    }

    @Override 
    public Model.Application getModel () {
        return getAppModel();
    }
    
    @Override
    public String getBasePackageName(){
        return getTheme();
    }
    
    /**
     * Adds <dir>/resources by default only when no resource.paths is configured, a theme is set
     * and that directory exists.
     */
    @Override
    public List<ResourceManager.ResourcePathSpec> getResourcePaths () {
        List<ResourceManager.ResourcePathSpec> resPaths = super.getResourcePaths();
        
        if (!hasPrefixedConfigProperty("resource.paths") && hasTheme()) {
            String defaultPath = PathUtil.join(getDirectory(), "resources");
            if ( (new File(defaultPath)).exists()) {
                resPaths.add(getResourcePathSpec(defaultPath));
            }
        }        
        
        return resPaths;
    }
    
    /**
     * Orders paths as: non-theme required packages, each with its package name set as prefix on
     * the returned specs, then base packages without a prefix, then the app's own paths.
     */
    @Override
    public List<ResourceManager.ResourcePathSpec> getAllResourcePaths () {
        List<ResourceManager.ResourcePathSpec> resPaths = new ArrayList<ResourceManager.ResourcePathSpec>();
        for (PackageEnvironment pkg: getRequiredPackagesNoThemes()) {
            String prefix = pkg.getEnvironmentName();
            List<ResourceManager.ResourcePathSpec> pkgResPaths = pkg.getResourcePaths();
            for(ResourceManager.ResourcePathSpec spec : pkgResPaths) {
                spec.setPrefix(prefix);
            }
            resPaths.addAll(pkgResPaths);
        }
        
        for (PackageEnvironment pkg: getBasePackages()) {
            resPaths.addAll(pkg.getResourcePaths());
        }
        resPaths.addAll(getResourcePaths());
        
        return resPaths;
    } 
    
    /**
     * Uses the page model without requirements attached.
     */
    @Override
    public String getPageModelPreprocessorOptions() {
        return getPageModelPreprocessorOptions(getPageModel(false));
    }


    
    @Override
    public PageModel getPageModel() {
        return this.getPageModel(true);
    }
    
    /**
     * With includeRequirements false, this is the app's own model. With true, the page models of
     * non-base required packages and then base packages are added, each flagged as theme or not.
     */
    public PageModel getPageModel(boolean includeRequirements) {
        PageModel model = super.getPageModel();
        if (model != null && includeRequirements) {
            Func<PackageEnvironment,PageModel> getter
                    = new Func<PackageEnvironment, PageModel>() {
                @Override
                public PageModel map(PackageEnvironment pkg) {
                    PageModel model = pkg.getPageModel(false);
                    model.setIsTheme(pkg.isThemePackage());
                    return model;
                }
            };
            model.addRequirements(CollectionUtil
                        .transform(getRequiredPackagesNoBases(), getter)
                        .append(CollectionUtil.transform(
                                getBasePackages(),
                                    getter)
                                )
                            );
        }
        return model;
    }
    
    
    @Override
    public boolean isAppEnvironment() {
        return true;
    }
    
    /**
     * When no framework is loaded, it copies the initial config, forces cmd.requireFramework and
     * reloads from the base directory. If the framework is still missing, it throws ExState naming
     * app.framework and app.framework.version; otherwise it defers to the reloaded environment.
     */
    @Override
    public AppEnvironment mustGetAppEnvironment() {
        if (getFrameworkEnvironment() == null) {
            Configuration cfg = new Configuration();
            cfg.setNewProperties(this.getInitialConfig());
            cfg.set("cmd.requireFramework", true);
            BuildEnvironment appEnv = BuildEnvironment.load(cfg, this.getBaseDir());
            if (appEnv.getFrameworkEnvironment() == null) {
                throw new ExState(
                        "Unable to load required framework: {0}@{1}",
                        appEnv.getConfigProperty("app.framework"),
                        appEnv.getConfigProperty("app.framework.version")
                );
            }
            return appEnv.mustGetAppEnvironment();
        }
        return super.mustGetAppEnvironment();
    }

    private Model.Application _appModel;

    private static final Logger _logger = SenchaLogManager.getLogger();

    
}
