/*
 * Builds the command-line commands that generate Sencha workspaces, applications, controllers,
 * views, models, forms, profiles and themes. Each command is an inner class bound to one
 * GeneratorCommands instance, so all of them share its configuration, build environment, framework
 * specifier and legacy template path, and the create* factories hand them out. Most commands
 * override getParameters to turn their settings into "args.*" and "framework.*" entries and then
 * call doExecute with a named target. AppCommand has the longest flow: it resolves a framework,
 * makes sure a workspace exists (creating one through WorkspaceCommand or a framework command),
 * produces files from minimal templates or the "generate-app" target, and finally registers the
 * app.
 */
package com.sencha.command.generator;

import com.sencha.cli.Arguments;
import com.sencha.cli.annotations.Configures;
import com.sencha.cli.annotations.Doc;
import com.sencha.cli.annotations.Private;
import com.sencha.cli.annotations.Required;
import com.sencha.command.BasePluginCommands;
import com.sencha.command.SenchaConfigManager;
import com.sencha.command.environment.BuildEnvironment;
import com.sencha.command.environment.FrameworkEnvironment;
import com.sencha.command.environment.WorkspaceEnvironment;
import com.sencha.command.framework.FrameworkCommands;
import com.sencha.command.framework.Model;
import com.sencha.exceptions.ExState;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.generator.Descriptor;
import com.sencha.tools.generator.Generator;
import com.sencha.util.Configuration;
import com.sencha.util.FileUtil;
import com.sencha.util.Locator;
import com.sencha.util.NameUtil;
import com.sencha.util.ObjectUtil;
import com.sencha.util.PathUtil;
import com.sencha.util.RegexUtil;
import com.sencha.util.StringUtil;
import com.sencha.util.Version;
import com.sencha.util.VersionedName;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;

@Doc("Generates models, controllers, etc. or an entire application")
public class GeneratorCommands extends BasePluginCommands {

    /**
     * Theme package that generated themes extend when no extend value is given and the framework
     * version is above 6.0.0. DEFAULT_THEME_BASE_LEGACY covers lower versions. These defaults are
     * static, so every command instance reads the same values.
     */
    public static String DEFAULT_THEME_BASE = "theme-neptune";

    public static String DEFAULT_THEME_BASE_LEGACY = "ext-theme-neptune";

    /**
     * Toolkit given to a theme only when neither a toolkit specifier nor setToolkit supplied one.
     */
    public static String DEFAULT_THEME_TOOLKIT = "classic";

    /**
     * Version range used when an "ext" framework package must be fetched and no version was
     * requested.
     */
    public static String DEFAULT_SPECIFIER_VERSION = "5+";

    /**
     * Selects which parts a workspace run sets up. WorkspaceCommand reads the two predicates below
     * to decide whether the framework upgrade runs and which skip flags it passes. FULL answers
     * true to both, FRAMEWORK only to includeFramework, and METADATA only to includeMetaData.
     */
    public enum WorkspaceMode {
        @Doc("Fully initialize the workspace (including framework and metadata)") FULL,
        @Doc("Only initialize the framework in the workspace (skip the metadata)") FRAMEWORK,
        @Doc("Only initialize the metadata for the workspace (skip the framework)") METADATA;

        public boolean includeFramework() {
            return (this == FULL || this == FRAMEWORK);
        }

        public boolean includeMetaData() {
            return (this == FULL || this == METADATA);
        }

    }

    /**
     * Creates or completes a workspace at _path. Because _minimal starts true, the workspace comes
     * from the built-in minimal template unless full mode is requested, in which case the
     * "generate-workspace" target builds it. AppCommand.generateWorkspace uses this class both to
     * create a workspace for a new app and, in FRAMEWORK mode, to add only a framework.
     */
    @Doc("Initializes a multi-app workspace")
    public class WorkspaceCommand extends BasePluginCommand {
        public String getPath() {
            return _path;
        }

        @Private
        public void setAppToUpgrade(String appPath) {
            _appToUpgrade = appPath;
        }

        @Private public void setPreventRecursion(boolean prevent) {
            _preventRecursion = prevent;
        }

        @Doc("Sets the target path for the workspace")
        public void setPath(String path) {
            _path = path;
        }

        public void setMode(WorkspaceMode mode) {
            _mode = mode;
        }

        public void setFrameworkName(String name) { _frameworkName = name; }

        /**
         * Resolves the name lazily and caches it in _frameworkName. A specifier's name wins, then
         * the outer command's required framework name. Once set, later calls return the cached
         * value even if the specifier changes afterwards.
         */
        public String getFrameworkName() {
            if (StringUtil.isNullOrEmpty(_frameworkName)) {
                VersionedName spec = frameworkSpecifier();
                if (spec != null) {
                    _frameworkName = spec.getName();
                } else {
                    // TODO need to handle multiple frameworks somehow
                    _frameworkName = GeneratorCommands.this.mustGetFrameworkName();
                }
            }
            return _frameworkName;
        }

        @Doc("Forces re-extraction of framework into workspace.")
        public void setForce(boolean enable) {
            _force = enable;
        }

        public boolean getForce() { return _force; }

        public boolean getMinimal() { return _minimal; }

        @Doc("Enables minimal mode (no .sencha folder).")
        public void setMinimal(boolean minimal) {
            _minimal = minimal;
        }

        /**
         * Full is the inverse of minimal, and both setters write the single _minimal flag, so the
         * last one called decides.
         */
        public boolean getFull() { return !_minimal; }

        @Doc("Enables full mode, which includes the .sencha folder.")
        public void setFull(boolean enable) {
            setMinimal(!enable);
        }

        /**
         * A non-empty path argument replaces the one set by setPath, while null or empty keeps it.
         * The workspace files are produced first, then the mode is settled, and only then is the
         * framework installed by an upgrade command.
         */
        public void execute(@Configures("path") String path) {
            if (!StringUtil.isNullOrEmpty(path)) {
                setPath(path);
            }

            // Minimal mode passes the whole current configuration map to the template generator as
            // its context and writes into the workspace path. This route does not go through
            // getParameters.
            if (_minimal) {
                // Generate the workspace from the current configuration data
                final File templateDir = new File(Locator.getBaseDir(), "templates/minimal/core/workspace");
                Map<String, Object> context = getConfiguration().getData();
                Generator g = new Generator(templateDir, context);
                g.setTarget(new File(getPath()));
                g.generate();

            } else {
                doExecute("generate-workspace");
            }

            // Only an unset mode is inferred: an existing framework or a framework specifier means
            // FULL, otherwise METADATA. getParameters holds the same rule, so whichever runs first
            // fixes _mode and the other finds it non-null.
            if (_mode == null) {
                // empty workspace really needs a framework unless launched from extracted framework in which case default to MD
                if (GeneratorCommands.this.hasFramework()) {
                    _mode = WorkspaceMode.FULL;
                } else if (frameworkSpecifier() != null) {
                    // need to check for framework/version in cloud
                    _mode = WorkspaceMode.FULL;
                } else {
                    _mode = WorkspaceMode.METADATA;
                }
            }

            // The upgrade command is attached to the outer command under "upgrade" and given a
            // build environment loaded from the workspace's absolute path, so it acts on the new
            // workspace rather than the current directory. Its second argument is the configured
            // framework.dir, or the framework name when that property is absent.
            if (_mode.includeFramework()) {
                String fw = getFrameworkName();
                FrameworkCommands.UpgradeCommand upgradeFwCmd = new FrameworkCommands().createUpgrade();
                upgradeFwCmd.attach(GeneratorCommands.this, "upgrade");
                BuildEnvironment be = BuildEnvironment.load(null, PathUtil.getAbsolutePath(_path));
                upgradeFwCmd.overrideBuildEnvironment(be);
                upgradeFwCmd.setMaybeAddAsNew(true);
                upgradeFwCmd.setAppPath(_appToUpgrade);
                upgradeFwCmd.setPreventRecursion(_preventRecursion);
                upgradeFwCmd.setSilent(true);
                upgradeFwCmd.execute(fw, StringUtil.defaultString(getConfiguration().get("framework.dir", String.class),fw), fw);
            }
        }

        /**
         * Adds workspace entries to the base parameters: args.path as an absolute path, the
         * framework name and paths when the framework is included, and the skip flags read by the
         * workspace target. METADATA mode gets args.skipCopy, and FRAMEWORK mode gets
         * args.skipCreate, plus skipCopy when a framework of the same version is already there.
         * FULL gets neither flag.
         */
        @Override
        protected Map<String, Object> getParameters() {
            Map<String, Object> params = super.getParameters();
            final String absPath = PathUtil.getAbsolutePath(_path);
            params.put("args.path", absPath);

            if (_mode == null) {
                // empty workspace really needs a framework unless launched from extracted framework in which case default to MD
                if (GeneratorCommands.this.hasFramework()) {
                    _mode = WorkspaceMode.FULL;
                } else if (frameworkSpecifier() != null) {
                    // need to check for framework/version in cloud
                    _mode = WorkspaceMode.FULL;
                } else {
                    _mode = WorkspaceMode.METADATA;
                }
            }

            _logger.debug("workspace command mode is {}", _mode);

            // Copy the desired framework
            if (_mode.includeFramework()) {
                final String frameworkName = getFrameworkName();
                params.put("framework.name", frameworkName);

                // If there is no framework dir in the workspace then check to see if one has been specified
                if (!GeneratorCommands.this.hasFramework() && !StringUtil.isNullOrEmpty(frameworkName)) {
                    // When no framework is present, the specifier is used, or "ext" at
                    // DEFAULT_SPECIFIER_VERSION. The extracted package path becomes the SDK path,
                    // and both the outer command and this command adopt the reloaded environment's
                    // config, so later steps and nested runs see the extracted framework.
                    _logger.debug("attempting to locate {} framework package", frameworkName); // NOTE: len is gt 0
                    VersionedName spec = frameworkSpecifier();
                    if (spec == null) {
                        spec = VersionedName.parse("ext",null,DEFAULT_SPECIFIER_VERSION);
                    }
                    // TODO the state of the environment is going to be messed up here
                    BuildEnvironment be = getBuildEnvironment();
                    String extractPath = FrameworkEnvironment.loadFrameworkPackage(be,spec);
                    // now must set the run time command environment !!!
                    extractPath = PathUtil.normalizePathCharacters(extractPath);
                    getSenchaCommand().setSdkPath(extractPath);
                    _logger.debug("configured environment {} => {}", getBuildEnvironment().getClass().getSimpleName(), getBuildEnvironment().getDirectory());

                    // reconfigure this class (needed for next level runs)
                    GeneratorCommands.this.setConfiguration(getBuildEnvironment().getConfig());
                    // reconfigure the build environment object (needed to report results)
                    setConfiguration(getBuildEnvironment().getConfig());
                }
                // By default the framework folder is named after the framework and sits directly
                // under the workspace; for example, path "ws" with name "ext" gives the absolute
                // path of "ws/ext". The relative form loses any trailing separator and uses
                // forward slashes.
                _frameworkPath = PathUtil.getAbsolutePath(new File(_path,frameworkName));
                params.put("framework.path", _frameworkPath);

                String relPath = PathUtil.getRelativePath(absPath, _frameworkPath);
                relPath = PathUtil.removeTrailingSeparator(relPath);
                relPath = PathUtil.convertPathCharsToUnix(relPath);
                params.put("framework.relative.path", relPath);

                // See if workspace already has the requested framework
                BuildEnvironment env = BuildEnvironment.load(null, absPath);
                // When the workspace already knows this framework, the existing directory replaces
                // the default path, and the relative path is measured from the workspace
                // directory.
                WorkspaceEnvironment we = env.getWorkspaceEnvironment();
                if (we != null) {
                    FrameworkEnvironment fe = we.loadFrameworkEnvironment(frameworkName);
                    if (fe != null) {
                        Configuration current = getConfiguration();
                        File existing = fe.getBaseDir();
                        relPath = PathUtil.getRelativePath(we.getDirectory(), PathUtil.getCanonicalPath(existing));
                        relPath = PathUtil.removeTrailingSeparator(relPath);
                        relPath = PathUtil.convertPathCharsToUnix(relPath);
                        params.put("framework.path", existing);
                        params.put("framework.relative.path", relPath);

                        // Versions are compared after cleaning. A mismatch, or force, deletes the
                        // existing framework so the copy reinstalls it. Equal versions in
                        // FRAMEWORK mode without force set args.skipCopy, because nothing needs
                        // copying. For example, 6.2.1 against an existing 6.2.1 keeps the folder,
                        // while 6.2.0 against 6.2.1 removes it.
                        String fwverstr = current.get("framework.version", String.class);
                        String exverstr = fe.getConfig().get("framework.version", String.class);
                        Version fwver = new Version(Version.cleanVersionString(fwverstr));
                        Version exver = new Version(Version.cleanVersionString(exverstr));
                        if ((fwver.compareTo(exver) != 0) || _force) {
                            _logger.info("Removing existing framework at {}", existing);
                            FileUtil.delete(existing);
                        } else {
                            if (!_mode.includeMetaData() && !_force) {
                                params.put("args.skipCopy", true);
                            }
                        }
                    }
                }
            } else {
                params.put("args.skipCopy", true);
            }

            // Whenever metadata is excluded, as in FRAMEWORK mode, the workspace target is told to
            // skip creating it.
            if (!_mode.includeMetaData()) {
                params.put("args.skipCreate", true);
            }

            return params;
        }

        private final Logger _logger = SenchaLogManager.getLogger();
        private String _frameworkName;
        private String _path;
        /**
         * Absolute path of the framework folder, filled in by getParameters only when the
         * framework is included.
         */
        private String _frameworkPath;
        private String _appToUpgrade;
        /**
         * Null until setMode is called or execute or getParameters infers a value on first use.
         */
        private WorkspaceMode _mode = null;
        private boolean _force = false;
        private boolean _preventRecursion;
        /**
         * Starts true, so workspaces are minimal unless setFull(true) or setMinimal(false) is
         * called.
         */
        private boolean _minimal = true;
    }

    /**
     * Generates an application at a required name and path. It normalizes the name, resolves a
     * framework environment (possibly downloading one) and ensures a workspace through
     * generateWorkspace. It then produces files either through the minimal template chain or
     * through the "generate-app" target with an optional application template, and ends with
     * "register-app".
     */
    @Doc("Generates a starter application")
    public class AppCommand extends BaseNamePathCommand {

        /**
         * These two flags choose how generateWorkspace adds a missing framework to an existing
         * workspace. The upgrade command takes precedence over the add command, and when both are
         * false a FRAMEWORK-mode WorkspaceCommand is used. Each setter form returns the value it
         * was given.
         */
        private boolean _useFrameworkUpgradeCommand = false;
        private boolean _useFrameworkAddCommand = false;
        /**
         * Boxed so that "not chosen" can be told apart. When it is null, execute derives the value
         * from the .sencha config during an upgrade, or from the framework's support for minimal
         * mode.
         */
        private Boolean _minimal;

        public boolean useFrameworkUpgradeCommand(boolean use) { _useFrameworkUpgradeCommand = use; return use; }

        public boolean useFrameworkUpgradeCommand() { return _useFrameworkUpgradeCommand; }

        public boolean useFrameworkAddCommand(boolean use) { _useFrameworkAddCommand = use; return use; }

        public boolean useFrameworkAddCommand() { return _useFrameworkAddCommand; }

        @Doc("the pre-built library to use (core or all). Default: core")
        public void setLibrary(String lib) {
            _library = lib;
        }

        public String getLibrary() {
            return _library;
        }
        
        /**
         * The two readers treat an unset flag differently. isMinimal reads null as true and is
         * what execute and generateWorkspace use, while getMinimal reports null as false.
         */
        public boolean isMinimal() { return _minimal == null ? true : _minimal; }

        public boolean getMinimal() { return _minimal == null ? false : _minimal; }

        @Private
        @Doc("Selects the minimal app template for the new application.")
        public void setMinimal(boolean minimal) {
            _minimal = minimal;
        }

        public boolean getFull() { return !isMinimal(); }

        @Private
        @Doc("Selects the full app template which includes the .sencha folder.")
        public void setFull(boolean enable) {
            _minimal = !enable;
        }

        @Override
        @Required
        @Doc("The name of the application to generate")
        public void setName(String name) {
            super.setName(name);
        }

        @Override
        @Required
        @Doc("The path for the generated application")
        public void setPath(String path) {
            super.setPath(path);
        }

        @Doc("The name of the default Controller")
        public void setControllerName(String name) {
            _controllerName = name;
        }

        public boolean getRefresh() { return _refresh; }

        @Doc("Set to false to skip the \"app refresh\" of the generated app")
        public void setRefresh(boolean refresh) {
            _refresh = refresh;
        }

        /**
         * A false-like value is stored as given and later causes the starter app to be skipped.
         * Any other value forces full mode. "true" is kept literally, and anything else is treated
         * as a template directory, stored as its canonical path and later passed on as
         * templates.app.starter.dir.
         */
        @Doc("Overrides the default Starter App template directory")
        public void setStarter(String starterTplDir) {
            if (StringUtil.isFalse(starterTplDir)) {
                _starterTplDir = starterTplDir;
            } else {
                // anything else (true, directory)
                setMinimal(false);
                _starterTplDir = StringUtil.isTrue(starterTplDir) ? starterTplDir : PathUtil.getCanonicalPath(starterTplDir);
            }
        }

        @Doc("The name of the default Theme")
        public void setThemeName(String name) {
            _themeName = name;
        }

        @Doc("The name of the template to use")
        public void setTemplate(String template) {
            _templateName = template;
        }

        @Private
        @Doc("Enable upgrade-mode (basically just skips starter app template)")
        public void setUpgrade(boolean enable) {
            _upgrade = enable;
        }

        @Doc("The name of the default View")
        public void setViewName(String name) {
            _viewName = name;
        }

        public void useExistingWorkspace(boolean use) {
            _useExistingWorkspace = use;
        }

        /**
         * The name is normalized before the path is set. The framework environment must exist
         * before the minimal default is chosen. The workspace must exist before any template runs,
         * because the config is then pointed at workspace.json.path.
         */
        public void execute(@Configures("name") String name, @Configures("path") String path) {
            if (!StringUtil.isNullOrEmpty(name)) {
                setName(name);
            }
            validateAppName();
            if (!StringUtil.isNullOrEmpty(path)) {
                setPath(path);
            }

            final BuildEnvironment fwrk = getBuildEnvironment();

            // when upgrading, the local sencha.cfg will contain a framework.dir property that throws off the
            // minimal detection.
            if (_upgrade && (_minimal == null)) {
                // replace with .sencha check --> if exists, not minimal
                File cfgFile = new File(getPath(), ".sencha/app/sencha.cfg");
                // During an upgrade with no explicit choice, the app counts as minimal exactly
                // when it has no .sencha/app/sencha.cfg file.
                _minimal = !cfgFile.exists();
            }

            // Validate framework version compatibility
            fwrk.assertCompatibleCmdVersion();

            // See if there is an architect.json file
            fwrk.detectArchitect(new File(path));

            // With no framework environment yet, validateCurrentConfig resolves one from the app,
            // the workspace or a fetched package. The environment is read again afterwards because
            // that call may replace it.
            FrameworkEnvironment fe = getBuildEnvironment().getFrameworkEnvironment();
            if (fe == null) {
                validateCurrentConfig();
                fe = getBuildEnvironment().getFrameworkEnvironment();
            }

            // set default based on framework
            if (fe != null && (_minimal == null)) {
                // An explicit choice or the upgrade check above wins; otherwise the framework
                // decides. If no framework environment was found, _minimal stays null and
                // isMinimal later reads it as true.
                setMinimal(fe.minimalModeSupported());
            }

            // Ensure valid workspace environment
            WorkspaceEnvironment workspace = generateWorkspace();

            // the custom load will detect architect specifiers and workspace data and reload a new build environment
            // this instance variables need resetting after that.
            Configuration config = getBuildEnvironment().getConfig();
            // The workspace directory is recorded in the build environment's config, which then
            // becomes this command's configuration.
            config.set("workspace.json.path", workspace.getDirectory());
            setConfiguration(config);

            if (isMinimal()) {
                // On the minimal path, parameters from getParameters are laid over the
                // configuration data. When a reload is allowed, the reloaded environment's
                // parameters, config and framework environment replace the current ones before
                // anything is generated.
                Map<String, Object> parameters = getParameters();

                if (allowReload()) {
                    CustomEnvDescriptor env = reloadCustomBuildEnvironment();
                    parameters = env.getParameters();
                    config = env.getConfig();
                    fe = env.getBuildEnvironment().getFrameworkEnvironment();
                }

                Map<String, Object> params = config.getData();

                // Make sure the parameters are all set
                params.putAll(parameters);

                // Create the custom context for the generator
                Map<String,Object> context = new HashMap<String,Object>();
                // An empty toolkit marks a universal app, because getParameters turns "universal"
                // into an empty string.
                String toolkit = (String)params.get("args.toolkit");

                // These values will override whatever has already been set
                context.putAll(new HashMap<String,Object>(){{
                    put("name",params.get("args.name"));
                    put("appName",params.get("args.name"));
                    put("toolkit",toolkit);
                    put("universal",StringUtil.isNullOrEmpty((String)params.get("args.toolkit")));
                    put("themeName",params.get("args.themeName"));
                    put("controllerName",params.get("args.controllerName"));
                    put("controllerFileName",params.get("args.controllerName"));
                    put("viewName",params.get("args.viewName"));
                    put("viewFileName",params.get("args.viewName"));
                    put("frameworkName",params.get("framework.name"));
                    put("frameworkKey",params.get("framework.key"));
                    put("frameworkPath",params.get("framework.path"));
                    put("frameworkVer",params.get("framework.version"));
                    put("frameworkIsV62",params.get("framework.isV62"));
                    put("frameworkIsV65",params.get("framework.isV65"));
                    put("packagesRelPath",params.get("packages.extract.path"));
                    put("uniqueId",StringUtil.defaultString((String)params.get("app.id"),UUID.randomUUID().toString()));

                    // TODO: Handle controllers, views, etc.
                    put("appModels","");
                    put("appViews","");
                    put("appControllers","");
                    put("appStores","");

                    put("controllerNamespace",params.get("args.name") + ".controller");
                    put("modelNamespace",params.get("args.name") + ".model");
                    put("viewNamespace",params.get("args.name") + ".view");
                }});

                // Generate the app.json file from the appropriate template
                File appJsonTemplate = new File(fe.getConfigDirectory(),"templates/App/app.json.tpl.default");
                // Three generators write into the app path in this order: the framework's own
                // app.json template, the core app structure, then the starter app. When the
                // starter was set to exactly "false", the no-starter variant replaces the starter
                // app.
                Generator g = new Generator(appJsonTemplate, context);
                g.setTarget(new File(getPath()));
                g.generate();

                // Copy in the core app structure
                File coreTemplate = new File(Locator.getBaseDir(), "templates/minimal/core/app");
                g = new Generator(coreTemplate, context);
                g.setTarget(new File(getPath()));
                g.generate();

                // Pick the appropriate starter template (or skip it)
                File appTemplate = new File(Locator.getBaseDir(), "templates/minimal/starter/app");
                if ("false".equals(_starterTplDir)) {
                    appTemplate = new File(Locator.getBaseDir(), "templates/minimal/no-starter/app");
                }
                g = new Generator(appTemplate, context);
                g.setTarget(new File(getPath()));
                g.generate();

                // Clean up and merge the toolkit-specific source files
                if (!StringUtil.isNullOrEmpty(toolkit)) {
                    // For a single-toolkit app, the other toolkit's folder is removed, the chosen
                    // toolkit's src and sass folders are merged into app and sass, and the
                    // toolkit's own folder is deleted. For example, "modern" deletes "classic",
                    // copies "modern/src" into "app" and "modern/sass" into "sass", then deletes
                    // "modern". Any toolkit other than "classic" treats "classic" as the other
                    // one.
                    String other = "classic".equals(toolkit) ? "modern" : "classic";
                    FileUtil.delete(new File(getPath(), other));
                    File src = new File(getPath(), toolkit+"/src");
                    File target = new File(getPath(),"app");
                    mergeDirectories(src, target);
                    src = new File(getPath(), toolkit+"/sass");
                    target = new File(getPath(),"sass");
                    mergeDirectories(src, target);
                    FileUtil.delete(new File(getPath(), toolkit));
                }

                // Run a refresh on the generated app only if the build is  not an "app init" run
                if (_refresh && !"init".equals(getCommandName(false)) && !_upgrade) {
                    // The refresh receives the merged params and a config pointed at the new app
                    // path through app.dir, args.dir and args.path.
                    FrameworkEnvironment f = getBuildEnvironment().getFrameworkEnvironment();
                    config.set("app.dir",getPath());
                    config.set("args.dir",getPath());
                    config.set("args.path",getPath());
                    f.execute("refresh-generated-app", params, config);
                }

            } else {
                // refreshWas keeps the user's refresh choice, because an application template
                // turns refresh off while "generate-app" runs.
                boolean refreshWas = _refresh;
                // A named template is resolved through the workspace and must be an APP template;
                // otherwise an ExState is thrown before anything is generated. Setting the starter
                // to "false" makes getParameters emit skip.starter.app, so the template alone
                // supplies the app content.
                if (_templateName != null) {
                    _generator = new Generator(workspace.resolvePackagePath(_templateName), getContext());
                    final Descriptor descriptor = _generator.getDescriptor();
                    if (!Descriptor.TemplateType.APP.equals(descriptor.getType())) {
                        _logger.error("Template "+_templateName+" is not an application template");
                        throw new ExState("Incompatible template type: " + descriptor.getType());
                    }
                    // currently you cannot pass in starter template AND app template - so flipping to a false-like value
                    _starterTplDir = "false";
                    _refresh = false;
                }

                doExecute("generate-app");

                // getParameters gives the template generator its target from args.path and copies
                // the args into its context, so the generator runs only after "generate-app". A
                // refresh the user wanted is then run on the combined result.
                if (_templateName != null) {
                    _generator.generate();
                    // check to see if we need :
                    if (refreshWas) {
                        _refresh = true;
                        doExecute("refresh-generated-app");
                    }
                }

            }

            // Registration runs after both minimal and full generation.
            doExecute("register-app");
        }

        /**
         * A missing source folder is skipped, so toolkit folders absent from a template cause no
         * error.
         */
        private void mergeDirectories(File src, File target) {
            if (src.exists()) {
                FileUtil.copyTree(src, target);
            }
        }

        /**
         * Works out the app's paths relative to its own folder. The framework folder comes from
         * workspace.frameworks.<name>.path, else from <name>.dir in the app's sencha config.
         * Packages come from framework.packages.dir, else from "<framework>/packages". For
         * example, app /ws/MyApp with framework /ws/ext gives framework.path "../ext" and
         * packages.extract.path "../ext/packages", with trailing separators removed and forward
         * slashes.
         */
        @Override
        protected Map<String, Object> getParameters() {
            final String wsPkgProp = "framework.packages.dir";
            Map<String, Object> params = super.getParameters();
            final String absPath = new File(getPath()).getAbsolutePath();
            final SenchaConfigManager mgr = new SenchaConfigManager(absPath);
            final Configuration appConfig = mgr.getConfig();
            final BuildEnvironment appEnv = BuildEnvironment.load(getSenchaCommand().getCustomConfiguration(), absPath);
            final String framework = getFrameworkName();
			String frameworkDir = StringUtil.defaultString(
                    ObjectUtil.toString(appConfig.get("workspace.frameworks."+framework+".path")),
                    ObjectUtil.toString(appConfig.get(framework+".dir"))
            );
            String relPath = PathUtil.getRelativePath(absPath, frameworkDir);
            String pkgPath = appEnv.hasConfigProperty(wsPkgProp)
                    ? appEnv.getConfigProperty(wsPkgProp)
                    : new File(absPath, relPath + "/packages").getAbsolutePath();
            String pkgRelPath = PathUtil.getRelativePath(absPath, pkgPath);
            if (relPath.endsWith(File.separator)) {
                relPath = relPath.substring(0, relPath.length() - File.separator.length());
            }
            if (pkgRelPath.endsWith(File.separator)) {
                pkgRelPath = pkgRelPath.substring(0, pkgRelPath.length() - File.separator.length());
            }
            relPath = PathUtil.convertPathCharsToUnix(PathUtil.normalizePathCharacters(relPath));
            pkgRelPath = PathUtil.convertPathCharsToUnix(PathUtil.normalizePathCharacters(pkgRelPath));
            params.put("framework.path", relPath);
            params.put("packages.extract.path", pkgRelPath);
            params.put("args.controllerName", _controllerName);
            // args.refresh is "1" only when refresh is on and this is not an upgrade. A false-like
            // starter below forces it back to "0", since there is no starter app to refresh.
            params.put("args.refresh", _refresh && !_upgrade ? "1" : "0");
            params.put("args.viewName", _viewName);
            params.put("args.themeName", _themeName);
            params.put("args.library", _library);

            // A null or "true" starter sends nothing, a false-like one skips the starter, and a
            // directory overrides the starter template location.
            if (_starterTplDir != null) {
                if (StringUtil.isFalse(_starterTplDir)) {
                    params.put("skip.starter.app", "1");
                    // don't need to refresh if no starter app
                    params.put("args.refresh", "0");
                }
                else if (!StringUtil.isTrue(_starterTplDir)) {
                    params.put("templates.app.starter.dir", _starterTplDir);
                }
            }

            if (_upgrade) {
                params.put("args.upgrade", _upgrade);
            }
            if (!StringUtil.isNullOrEmpty(_legacyTemplatePath)) {
                params.put("legacy.template.path", _legacyTemplatePath);
            }

            // This is a little hacky, but for templates we can send the args along
            if (_generator != null) {
                // _generator is set only when execute picked an application template. Every
                // "args.*" key is copied into the template context without its prefix, so
                // args.name becomes name, alongside any -D values already placed there by
                // processConfigParam.
                _generator.setTarget(new File((String)params.get("args.path")));

                // This approach is a little wordy, but it safely removes the 'args.' prefix
                Map<String,Object> ctx = getContext();
                for (Map.Entry<String,Object> entry : params.entrySet()) {
                    String key = entry.getKey();
                    if (key.startsWith("args.")) {
                        ctx.put(key.replace("args.",""),entry.getValue());
                    }
                }
            }

            // The "universal" toolkit is passed on as an empty toolkit value
            String toolkitSpecifier = toolkitSpecifier();
            // A "universal" specifier and a missing specifier both end up as an empty args.toolkit
            // value.
            if ("universal".equals(toolkitSpecifier)) {
                toolkitSpecifier = ""; // signal universal
            }
            params.put("args.toolkit", StringUtil.defaultString(toolkitSpecifier));

            // Transfer the framework version flags from the framework environment to the parameters
            BuildEnvironment be = getBuildEnvironment();
            // Each framework version flag is read from the framework config with false given as
            // the fallback, so templates receive a boolean for all three flags.
            if (be != null) {
                FrameworkEnvironment fe = be.getFrameworkEnvironment();
                if (fe != null) {
                    boolean is60 = (boolean)ObjectUtil.defaultObject(new Boolean[]{fe.getConfigProperty("framework.isV6", Boolean.class), false});
                    boolean is62 = (boolean)ObjectUtil.defaultObject(new Boolean[]{fe.getConfigProperty("framework.isV62", Boolean.class), false});
                    boolean is65 = (boolean)ObjectUtil.defaultObject(new Boolean[]{fe.getConfigProperty("framework.isV65", Boolean.class), false});
                    params.put("framework.isV6", is60);
                    params.put("framework.isV62", is62);
                    params.put("framework.isV65", is65);
                }
            }
            return params;
        }

        /**
         * A name that is not a valid identifier is replaced by NameUtil's namespace form and the
         * new name is logged. Valid names are left as they are.
         */
        public void validateAppName() {
            String name = getName();
            if (!NameUtil.isAValidIdentifier(name)) {
                setName(NameUtil.stringToNamespace(name));
                _logger.info("Application namespace {}", getName());
            }
        }

        /**
         * The framework lookup runs only when the build config has no framework.dir, and then a
         * framework specifier is required or an ExState is thrown. The target environment is
         * loaded from the app path. The framework is taken, in order, from the target's
         * framework.dir, a workspace framework path property, or a freshly fetched "ext" package.
         */
        @Override
        public void validateCurrentConfig() {
            BuildEnvironment be = getBuildEnvironment();
            Configuration config = be.getConfig();
            if (!config.has("framework.dir")) {
                if (frameworkSpecifier() == null) {
                    _logger.error("Unable to locate 'framework.dir' property from sencha.cfg and no framework directory specified");
                    _logger.error("Please ensure this command was executed from a valid framework directory");
                    throw new ExState("No Framework specified");
                }
                BuildEnvironment current = getBuildEnvironment();
                BuildEnvironment target = BuildEnvironment.load(current.getInitialConfig(), getPath());
                String path = target.getConfigProperty("framework.dir");
                String fwProp = null;
                String framework = target.getConfigProperty("app.framework");
                Version version = null;
                // The specifier's name and version are used only when the app config names no
                // framework. With app.framework set, version stays null and the path-property
                // route below is taken.
                if (framework == null) {
                    framework = frameworkSpecifier().getName();
                    if(frameworkSpecifier().getSpecifiedVersion() != null){
                        version = frameworkSpecifier().getSpecifiedVersion();
                    }
                }
                //if no version is specified use the framework's path property, otherwise look for a matching framework in the workspace
                if(version == null){
                    // Without a version, the framework's path property is
                    // workspace.frameworks.<name>.path, or ext.dir when the name is empty, and
                    // framework.key is set to match.
                    if (!StringUtil.isNullOrEmpty(framework)) {
                        fwProp = "workspace.frameworks." + framework + ".path";
                        config.set("framework.key",framework);
                    } else {
                        fwProp = "ext.dir";
                        config.set("framework.key","ext");
                    }
                } else if(target.getWorkspaceEnvironment() != null) {
                    Model.Workspace workspace = Model.Workspace.load(target.getWorkspaceEnvironment().getFile("workspace.json"));
                    for (Map.Entry<String, Model.LocalFrameworkDescriptor> wsFw : workspace.getFrameworks().entrySet()) {
                        Model.LocalFrameworkDescriptor cursor = wsFw.getValue();
                        if (cursor.getVersion().hasSamePartialVersion(version, 3)) {
                            //match found
                            fwProp = "workspace.frameworks." + wsFw.getKey() + ".path";
                            config.set("framework.key",wsFw.getKey());
                        }
                    }
                }
                // The target's own framework.dir wins over the workspace property, which wins over
                // fetching a package. Each route overrides this command's build environment with
                // one loaded from the framework path.
                if (target.hasConfigProperty("framework.dir")) {
                    _logger.info("Loading framework from {}", path);
                        BuildEnvironment fw = BuildEnvironment.load(current.getInitialConfig(), path);
                        overrideBuildEnvironment(fw);
                }
                else if (fwProp != null && target.hasConfigProperty(fwProp)) {
                    path = target.getConfigProperty(fwProp);
                    _logger.info("Loading framework from {}", path);
                    BuildEnvironment fw = BuildEnvironment.load(current.getInitialConfig(), path);
                    overrideBuildEnvironment(fw);
                }
                else {
                    // Fetch the framework package
                    path = FrameworkEnvironment.loadFrameworkPackage(current, VersionedName.parse("ext",null,version==null?DEFAULT_SPECIFIER_VERSION:version.toString()));

                    // The fetched package uses the requested version or DEFAULT_SPECIFIER_VERSION,
                    // and its environment name becomes framework.name and framework.key.
                    _logger.info("Loading framework from {}", path);
                    BuildEnvironment fw = BuildEnvironment.load(current.getInitialConfig(), path);
                    overrideBuildEnvironment(fw);
                    config.setNewProperty("framework.name",fw.getEnvironmentName());
                    config.setNewProperty("framework.key",fw.getEnvironmentName());
                }
            }
            // config was read before any override, so framework.key and workspace.json.path are
            // copied onto the build environment that is current now, which may be the framework
            // environment loaded above.
            config.setNewProperty("framework.key", config.get("framework.name"));
            getBuildEnvironment().getConfig().set("workspace.json.path", config.get("workspace.json.path"));
            getBuildEnvironment().getConfig().setNewProperty("framework.key", config.get("framework.key"));

            super.validateCurrentConfig();
        }

        /**
         * Makes sure the app lands in a usable workspace and returns that workspace's environment.
         * An existing app at the path is refused unless upgrading. Without workspace.dir, a
         * workspace matching the app's minimal setting is created at the app path itself and
         * rescanned; otherwise the existing workspace's framework is located and added if missing.
         */
        private WorkspaceEnvironment generateWorkspace() {
            final String appName = GeneratorCommands.this.getApplicationName();
            final String absPath = new File(getPath()).getAbsolutePath();
            if (!StringUtil.isNullOrEmpty(appName) && !_upgrade) {
                _logger.error("Path {} is already a configured application named : {}", absPath, appName);
                throw new ExState("Path {0} is already configured for application {1}",absPath,appName).raise();
            }

            WorkspaceEnvironment we = WorkspaceEnvironment.scan(getBuildEnvironment().getCmdEnvironment(), new File(absPath));
            Configuration config = (we == null) ? new Configuration() : we.getConfig();

            // First look for a workspace config value.  If it doesn't exist run a "workspace create" on our project directory
            String workspacePath = ObjectUtil.toStringNotEmpty(config.get("workspace.dir"));
            // In this branch we may still be null from the first scan; the rescan after the
            // workspace command replaces it.
            if (workspacePath == null) {
                _logger.debug("Creating workspace at: {}", absPath);
                WorkspaceCommand wscmd = createWorkspace();
                wscmd.attach(GeneratorCommands.this, "workspace");
                wscmd.setMinimal(isMinimal());
                wscmd.frameworkSpecifier(frameworkSpecifier());
                wscmd.execute(absPath);
                _logger.debug("App workspace created at: {}", absPath);
                workspacePath = absPath;
                we = WorkspaceEnvironment.scan(getBuildEnvironment().getCmdEnvironment(), new File(absPath));
            } else {
                _logger.debug("Checking {} and {}", workspacePath, absPath);
                // Generating straight into an existing workspace root fails only when
                // useExistingWorkspace was set to false and this is not an upgrade, since the flag
                // starts true.
                if (workspacePath.equals(absPath) && !_upgrade && !_useExistingWorkspace) {
                    _logger.error("The target folder is already configured as a workspace: {}", absPath);
                    throw new ExState("Cannot generate app to existing workspace root.").raise();
                } else {
                    // If a framework dir exists, update the framework.path property
                    String framework = getFrameworkName();
                    Configuration wsConfig = null;
                    if (config.has("workspace.config.dir")) {
                        String cfgFile = config.get("workspace.config.dir",String.class)+File.separator+"sencha.cfg";
                        File wsConfigFile = PathUtil.getCanonicalFile(cfgFile);
                        if (wsConfigFile.exists()) {
                            wsConfig = Configuration.read(wsConfigFile);
                        }
                    }

                    // Possibility of framework in an arbitrary location and mapped in workspace.json
                    String frameworkDir = we.determineFrameworkDir(framework);
                    // When workspace.json maps the framework, its location relative to the app,
                    // for example "../ext", is stored as framework.path.
                    if (frameworkDir != null) {
                        String fwRelPath = PathUtil.getRelativePath(absPath, frameworkDir);
                        fwRelPath = StringUtils.removeEnd(fwRelPath, File.separator);
                        fwRelPath = PathUtil.convertPathCharsToUnix(PathUtil.normalizePathCharacters(fwRelPath));
                        getConfiguration().setNewProperty("framework.path", fwRelPath);
                    }
                    // A mapped folder that exists on disk needs no action. Otherwise the framework
                    // is brought in by the command chosen through the useFramework flags.
                    if (frameworkDir != null && new File(frameworkDir).exists()) {
                        // Workspace is valid to generate an application
                        _logger.debug("Workspace is suitable for App at: {}", workspacePath);
                    } else {
                        // alternate framework location
                        _logger.info("Workspace does not have framework {} at {} ... copying", framework, workspacePath);

                        if (_useFrameworkUpgradeCommand) {
                            FrameworkCommands.UpgradeCommand addFwCmd = getSenchaCommand().createFramework().createUpgrade();
                            addFwCmd.attach(GeneratorCommands.this, "workspace");
                            addFwCmd.overrideBuildEnvironment(we);
                            addFwCmd.setSilent(true);
                            // TODO deal with framework name here !!!
                            final String fwSpec = ObjectUtil.defaultObject(new Comparable[]{frameworkSpecifier(),framework}).toString();
                            addFwCmd.execute(fwSpec, framework, framework);

                        } else if (_useFrameworkAddCommand) {
                            FrameworkCommands.AddCommand addFwCmd = getSenchaCommand().createFramework().createAdd();
                            addFwCmd.attach(GeneratorCommands.this, "workspace");
                            addFwCmd.overrideBuildEnvironment(we);
                            addFwCmd.setSilent(true);
                            // TODO deal with framework name here !!!
                            final String fwSpec = ObjectUtil.defaultObject(new Comparable[]{frameworkSpecifier(),framework}).toString();
                            addFwCmd.execute(fwSpec, framework, framework);

                        } else {
                            // The default route is a FRAMEWORK-mode WorkspaceCommand at the
                            // workspace root, which copies only the framework and skips metadata
                            // creation.
                            WorkspaceCommand wscmd = createWorkspace();
                            wscmd.attach(GeneratorCommands.this, "workspace");
                            wscmd.setMode(WorkspaceMode.FRAMEWORK);
                            wscmd.setMinimal(isMinimal());
                            wscmd.frameworkSpecifier(frameworkSpecifier());
                            wscmd.execute(workspacePath);
                        }

                        _logger.debug("App framework added to workspace at: {}", workspacePath);
                        //TODO update workspace.json
                    }
                }
            }
            return we;
        }

        /**
         * Prefers the outer command's framework name and falls back to the specifier's name. It
         * can return null or empty when neither is set.
         */
        private String getFrameworkName() {
            String name = GeneratorCommands.this.getFrameworkName();
            if (StringUtil.isNullOrEmpty(name) && frameworkSpecifier() != null) {
                name = frameworkSpecifier().getName();
            }
            return name;
        }

        /**
         * Arguments of the form -Dkey=value go into the template context instead of the normal
         * config handling. The key stops at the first '=', so "-Dtitle=a=b" stores title as "a=b".
         * "-D=x" does not match and is passed on to the base handling.
         */
        @Override
        protected boolean processConfigParam(Arguments arguments, String arg) {
            Matcher match = _setPropRegex.matcher(arg);
            if (match.matches()) {
                Map<String,Object> context = getContext();
                context.put(match.group(1),match.group(2));
                return true;
            }
            return super.processConfigParam(arguments, arg);
        }

        private Map<String,Object> getContext() {
            return _context;
        }

        /**
         * Sorted map filled by -D arguments and by getParameters. It reaches a Generator only when
         * an application template is used.
         */
        private TreeMap<String,Object> _context = new TreeMap<String,Object>();
        private final Pattern _setPropRegex = Pattern.compile("^\\-D([^=]+)\\=(.*)$");
        private String _library = "core";
        private String _controllerName = "Main";
        private boolean _refresh = true;
        /**
         * Starts true, which lets an app be generated at an existing workspace root.
         */
        private boolean _useExistingWorkspace = true;
        private String _starterTplDir;
        private String _templateName;
        private Generator _generator;
        private String _themeName = "default";
        private boolean _upgrade = false;
        private String _viewName = "Main";

    }

    /**
     * Base for commands that add one element to an existing app. The constructor takes the path
     * from app.dir in the build config, or "." when that is absent, and validation refuses to run
     * without app.dir.
     */
    public class AppElementGenerator extends BaseNamePathCommand {

        protected AppElementGenerator() {
            Configuration config = getWrapperBuildEnvironment().getConfig();
            String path = ObjectUtil.toString(config.get("app.dir"), ".");
            setPath(path);
        }

        @Override
        public void validateCurrentConfig() {
            Configuration config = getConfiguration();
            if (!config.has("app.dir")) {
                _logger.error("Please ensure this command was executed from a valid application directory");
                throw new ExState("Unable to locate 'app.dir' config property from sencha.cfg");
            }
            super.validateCurrentConfig();
        }

    }

    /**
     * Runs "generate-controller" with the base name and path parameters. setTemplate only logs a
     * warning, so templates are ignored.
     */
    @Doc("Generates a Controller for the current application")
    public class ControllerCommand extends AppElementGenerator {

        public ControllerCommand() {
            super();
        }

        @Override
        @Required
        @Doc("The name of the Controller to generate")
        public void setName(String name) {
            super.setName(name);
        }

        @Private
        @Doc("The name of the template to use")
        public void setTemplate(String template) {
            _logger.warn("Templates are not yet supported on controller generation.");
        }

        public void execute(@Configures("name") String name) {
            doExecute("generate-controller");
        }

    }

    @Doc("Generates a View for the current application (Ext JS Specific)")
    public class ViewCommand extends AppElementGenerator {

        private String _baseClass = "Ext.panel.Panel";
        private boolean _createJsonView = false;

        public ViewCommand() {
            super();
        }

        @Doc("Specifies the base class for the view (default: 'Ext.panel.Panel')")
        public void setBaseClass(String cls) { _baseClass = cls; }

        public String getBaseClass() { return _baseClass; }

        @Private
        @Doc("Toggles creation of a json file of the view contents (default: true)")
        public void setJsonView(boolean enable) { _createJsonView = enable; }

        public boolean getJsonView() { return _createJsonView; }

        @Override
        @Required
        @Doc("The name of the View to generate")
        public void setName(String name) {
            super.setName(name);
        }

        @Private
        @Doc("The name of the template to use")
        public void setTemplate(String template) {
            _logger.warn("Templates are not yet supported on view generation.");
        }

        public void execute(@Configures("name") String name) {
            doExecute("generate-view");
        }

        /**
         * args.mvcName is the name lowercased with dots turned into dashes; for example,
         * "Main.UserList" gives "main-userlist". args.view.json is 1 or 0. The toolkit is sent
         * only for a specific toolkit, never for "universal" or none.
         */
        @Override
        public Map<String, Object> getParameters() {
            Map<String, Object> params = super.getParameters();
            params.put("args.viewBaseClass", _baseClass);
            params.put("args.view.json", _createJsonView ? 1 : 0);
            params.put("args.mvcName", getName().replace(".","-").toLowerCase());
            String toolkit = toolkitSpecifier();
            if (!StringUtil.isNullOrEmpty(toolkit) && !"universal".equals(toolkit)) {
                params.put("args.toolkit",toolkit);
            }
            return params;
        }
    }

    /**
     * Parses one "name:type:label" field spec. A missing type takes the given default, and a
     * missing label stays null. Name and type must consist only of word characters, otherwise an
     * ExState is raised, so "first-name" or an empty entry fails.
     */
    public static class FieldDef {
        public String name;
        public String label;
        public String type;

        public FieldDef(String packed, String defaultType) {
            // String.split drops trailing empty parts, so "age::" yields just "age" and takes the
            // default type. "age::Age" keeps an empty type, which is rejected.
            String[] splits = packed.split(":");
            name = splits[0];
            type = (splits.length>1) ? splits[1] : defaultType;
            label = (splits.length>2) ? splits[2] : null;
            if (!_validIdentifier.matcher(name).matches()) {
                _logger.error("Invalid Field name: {}",name);
                throw new ExState("Invalid Field name: {0}",name).raise();
            }
            if (!_validIdentifier.matcher(type).matches()) {
                _logger.error("Invalid Field type: {}",type);
                throw new ExState("Invalid Field type: {0}",type).raise();
            }
        }

        public String getName() {
            return name;
        }

        public String getLabel() { return label; }

        public String getType() { return type; }

        /**
         * The result always has three parts, so a null label prints as "null", as in
         * "age:auto:null".
         */
        @Override
        public String toString() {
            return name+":"+type+":"+label;
        }
    }

    /**
     * Turns the fields into args.fields and the base class into args.base, which falls back to
     * Ext.data.Model, then runs "generate-model".
     */
    @Doc("Generates a Model for the current application")
    public class ModelCommand extends AppElementGenerator {

        private String _base;
        private String _fields;

        public ModelCommand() {
            super();
        }

        @Doc("The base class of the Model (default: Ext.data.Model)")
        public void setBase(String base) { _base = base; }

        @Override
        @Required
        @Doc("The name of the Model")
        public void setName(String name) {
            super.setName(name);
        }

        public String getFields() { return _fields; }

        @Required
        @Doc("Comma separated list of \"name:type\" field pairs")
        public void setFields(String fields) {
            _fields = fields;
        }

        @Private
        @Doc("The name of the template to use")
        public void setTemplate(String template) {
            _logger.warn("Templates are not yet supported on model generation.");
        }

        public void execute(@Configures("name") String name, @Configures("fields") String fields) {
            if (!StringUtil.isNullOrEmpty(name)) {
                setName(name);
            }
            if (!StringUtil.isNullOrEmpty(fields)) {
                setFields(fields);
            }
            doExecute("generate-model");
        }

        @Override
        protected Map<String, Object> getParameters() {
            Map<String,Object> params = super.getParameters();
            List<String> fields = new ArrayList<String>();
            // Fields must already be set. Each comma-separated part becomes a FieldDef with
            // default type "auto", so "id:int,title" gives "id:int:null,title:auto:null". An empty
            // part, as in "a,,b", fails name validation.
            for (String f : _fields.split(",")) {
                FieldDef def = new FieldDef(f,"auto");
                def.label = null; // Clear this one to ensure it is ignored in the Model
                fields.add(def.toString());
            }
            _logger.debug("Adding fields : {}",StringUtil.join(fields,","));
            params.put("args.fields",StringUtil.join(fields,","));
            params.put("args.base",StringUtil.defaultString(_base,"Ext.data.Model"));
            return params;
        }

    }

    /**
     * Builds a form from comma-separated field specs and an xtype, then runs "generate-form".
     */
    @Doc("Generates a Form for the current application (Sencha Touch Specific)")
    public class FormCommand extends AppElementGenerator {

        private String _fields;
        private String _xtype;

        public FormCommand() {
            super();
        }

        @Override
        @Required
        @Doc("The name of the Form to generate")
        public void setName(String name) {
            super.setName(name);
        }

        public String getFields() {
            return _fields;
        }

        @Required
        @Doc("Comma separated list of \"name:type\" field pairs")
        public void setFields(String fields) {
            _fields = fields;
        }

        public String getXtype() {
            return _xtype;
        }

        @Doc("The xtype for the form. Defaults to the lowercase form of the name.")
        public void setXtype(String xtype) {
            _xtype = xtype;
        }

        public void execute(@Configures("name") String name, @Configures("fields") String fields, @Configures("xtype") String xtype) {
            if (!StringUtil.isNullOrEmpty(name)) {
                setName(name);
            }
            if (!StringUtil.isNullOrEmpty(fields)) {
                setFields(fields);
            }
            if (!StringUtil.isNullOrEmpty(xtype)) {
                setXtype(xtype);
            }
            doExecute("generate-form");
        }

        @Override
        protected Map<String, Object> getParameters() {
            Map<String,Object> params = super.getParameters();
            // The xtype defaults to the lowercased name; for example, "UserForm" gives "userform".
            // Fields default to type "text", and a field without a label takes its capitalized
            // name, so "email" becomes "email:text:Email".
            String xtype = StringUtil.defaultString(_xtype, getName().toLowerCase());
            List<String> fields = new ArrayList<String>();
            for (String f : _fields.split(",")) {
                FieldDef def = new FieldDef(f,"text");
                if (def.label == null) {
                    def.label = StringUtil.capitalize(def.name);
                }
                fields.add(def.toString());
            }
            params.put("args.fields",StringUtil.join(fields,","));
            params.put("args.xtype",xtype);
            return params;
        }

    }

    /**
     * Runs "generate-profile" using only the base name and path parameters.
     */
    @Doc("Generates a Profile for the current application (Sencha Touch Specific)")
    public class ProfileCommand extends AppElementGenerator {

        public ProfileCommand() {
            super();
        }

        @Override
        @Required
        @Doc("The name of the Profile to generate")
        public void setName(String name) {
            super.setName(name);
        }

        public void execute(@Configures("name") String name) {
            doExecute("generate-profile");
        }

    }

    /**
     * Generates a theme in the current directory by default. The framework path it passes is
     * relative to the theme path.
     */
    @Doc("Generates a theme page for slice operations (Ext JS Specific)")
    public final class ThemeCommand extends BaseNamePathCommand {

        private String _extend;
        private String _toolkit;

        public ThemeCommand() {
            setPath(".");
        }

        /**
         * Empty values are ignored, so the defaults chosen in getParameters still apply.
         */
        @Doc("The name of the theme package to extend (Ext JS 4.2+ only)")
        public void setExtend(String extend) {
            if (!StringUtil.isNullOrEmpty(extend)) {
                _extend = extend;
            }
        }

        @Doc("The name of the toolkit this theme applies to (Ext JS 6.x+ only)")
        public void setToolkit(String toolkit) {
            if (!StringUtil.isNullOrEmpty(toolkit)) {
                _toolkit = toolkit;
            }
        }

        @Override
        @Required
        @Doc("The name of the Theme to generate")
        public void setName(String name) {
            super.setName(name);
        }

        public void execute(@Configures("name") String name) {
            if (!StringUtil.isNullOrEmpty(name)) {
                setName(name);
            }
            doExecute("generate-theme");
        }

        /**
         * The toolkit precedence is the specifier, then setToolkit, then "classic". Without an
         * extend value, versions greater than 6.0.0, such as 6.2.0, get theme-neptune, while 6.0.0
         * itself or 5.1 get ext-theme-neptune. Both choices are written back into the fields, so a
         * second call reuses them.
         */
        @Override
        protected Map<String, Object> getParameters() {
            Map<String, Object> params = super.getParameters();

            // TODO this framework.path, npm.path stuff should get cleaned up/merged

            String fwpath = GeneratorCommands.this.mustGetFrameworkPath();
            String relPath = PathUtil.getRelativePath(getPath(), fwpath);
            if (relPath.endsWith(File.separator)) {
                relPath = relPath.substring(0, relPath.length() - File.separator.length());
            }
            relPath = PathUtil.convertPathCharsToUnix(PathUtil.normalizePathCharacters(relPath));
            params.put("framework.path", relPath);
            _toolkit = StringUtil.defaultString(toolkitSpecifier(),_toolkit,DEFAULT_THEME_TOOLKIT);
            if (StringUtil.isNullOrEmpty(_extend)) {
                if (getBuildEnvironment().getFrameworkEnvironment().getVersion().isGreaterThan(new Version("6.0.0"))) {
                    _extend = DEFAULT_THEME_BASE;
                } else {
                    _extend = DEFAULT_THEME_BASE_LEGACY;
                }
            }
            params.put("args.extend", _extend);
            params.put("args.toolkit", _toolkit);
            return params;
        }

    }

    /**
     * Gives AppElementGenerator's constructor the outer command's build environment.
     */
    private BuildEnvironment getWrapperBuildEnvironment() {
        return getBuildEnvironment();
    }

    /**
     * Each factory call returns a fresh inner command tied to this outer instance and its shared
     * state.
     */
    public WorkspaceCommand createWorkspace() {
        return new WorkspaceCommand();
    }

    public AppCommand createApp() {
        return new AppCommand();
    }

    public ControllerCommand createController() {
        return new ControllerCommand();
    }

    public ViewCommand createView() {
        return new ViewCommand();
    }

    public ModelCommand createModel() {
        return new ModelCommand();
    }

    public GeneratePackageCommand createPackage() {
        return new GeneratePackageCommand();
    }

    public ProfileCommand createProfile() {
        return new ProfileCommand();
    }

    public ThemeCommand createTheme() {
        return new ThemeCommand();
    }

    public FormCommand createForm() {
        return new FormCommand();
    }

    /**
     * The path is stored both in the outer configuration and in the field. AppCommand forwards a
     * non-empty value as legacy.template.path.
     */
    public void setLegacyTemplatePath(String path) {
        getConfiguration().set("legacy.template.path",path);
        _legacyTemplatePath = path;
    }

    public String getLegacyTemplatePath() { return _legacyTemplatePath; }

    private String _legacyTemplatePath;
    private static final Logger _logger = SenchaLogManager.getLogger();
    /**
     * Used by FieldDef for field names and types: one or more word characters and nothing else.
     */
    private static final Pattern _validIdentifier = RegexUtil.getInstance().get("^[\\w]+$");

}
