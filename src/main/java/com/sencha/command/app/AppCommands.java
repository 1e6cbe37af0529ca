/*
 * Defines the application commands of the command line as inner command classes, and factory
 * methods that create them. Most build-style commands extend BaseMultiBuildCommmand. It turns
 * positional arguments into build, build id, theme, locale and environment selectors and filters
 * the app's build descriptors with them. For each chosen descriptor it overlays those values on a
 * copy of the initial configuration before doExecute runs a named target. BuildCommand can also
 * build the packages listed under the app's "uses" and then rename their output files; its
 * subclasses change only the target name or add parameters. The upgrade, init and install commands
 * work by creating other command objects (workspace, framework, generate), attaching each to a
 * parent and then executing it.
 */
package com.sencha.command.app;

import com.sencha.cli.annotations.ConfigKey;
import com.sencha.cli.annotations.Configures;
import com.sencha.cli.annotations.Doc;
import com.sencha.cli.annotations.InheritDocs;
import com.sencha.cli.annotations.Private;
import com.sencha.cli.annotations.Required;
import com.sencha.cli.annotations.Syntax;
import com.sencha.command.BasePluginCommands;
import com.sencha.command.BaseSenchaCommand;
import com.sencha.command.Sencha;
import com.sencha.command.environment.AppEnvironment;
import com.sencha.command.environment.AppOrPackageEnvironment;
import com.sencha.command.environment.BuildDescriptor;
import com.sencha.command.environment.BuildDescriptorSet;
import com.sencha.command.environment.BuildEnvironment;
import com.sencha.command.environment.FrameworkEnvironment;
import com.sencha.command.environment.PackageEnvironment;
import com.sencha.command.environment.WorkspaceEnvironment;
import com.sencha.command.environment.WorkspaceRepository;
import com.sencha.command.framework.FrameworkCommands;
import com.sencha.command.framework.Model;
import com.sencha.command.generator.GeneratorCommands;
import com.sencha.command.workspace.WorkspaceCommands;
import com.sencha.exceptions.ExArg;
import com.sencha.exceptions.ExBuild;
import com.sencha.exceptions.ExState;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.ast.AstUtil;
import com.sencha.tools.compiler.resolver.DynamicDependency;
import com.sencha.tools.compiler.resolver.DynamicDependencyFormatter;
import com.sencha.tools.compiler.resolver.DynamicDependencyResolver;
import com.sencha.tools.compiler.resolver.ExternalReferenceFormatter;
import com.sencha.tools.compiler.resolver.FileNameFormatter;
import com.sencha.tools.compiler.resolver.JsonFormatter;
import com.sencha.tools.compiler.resolver.XTemplateFormatter;
import com.sencha.tools.inspector.InspectorConnector;
import com.sencha.tools.upgrade.BuildXmlUpdate;
import com.sencha.tools.upgrade.SenchaFolderRemover;
import com.sencha.util.CollectionUtil;
import com.sencha.util.Configuration;
import com.sencha.util.FileUtil;
import com.sencha.util.LicenseUtil;
import com.sencha.util.ObjectUtil;
import com.sencha.util.PathUtil;
import com.sencha.util.PlatformUtil;
import com.sencha.util.StringUtil;
import com.sencha.util.Version;
import com.sencha.util.VersionedName;
import com.sencha.util.fs.FsMonitor;
import com.sencha.util.functional.Filter;
import com.sencha.util.functional.Func;

import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;

/**
 * Defines CLI commands that apply to applications.
 */
@Doc("Perform various application build processes")
public class AppCommands extends BasePluginCommands {

    /**
     * One logger shared by every inner command class, since they are all non-static members of
     * this outer class.
     */
    private static final Logger _logger = SenchaLogManager.getLogger();

    /**
     * Base for commands that must run from inside an application directory; the path defaults to
     * the current directory.
     */
    protected class BaseLocalCommand extends BaseNamePathCommand {
        protected BaseLocalCommand() {
            this.setPath(".");
        }

        @Override
        public void validateCurrentConfig() {
            Configuration config = getConfiguration();
            // Validation fails here, before the parent's own checks run, because a configuration
            // without "app.dir" means the working directory is not an application.
            if (!config.has("app.dir")) {
                _logger.error("Please ensure this command was executed from a valid application directory");
                throw new ExState("Unable to locate 'app.dir' config property from sencha.cfg");
            }
            super.validateCurrentConfig();
        }
    }

    /**
     * Holds the selectors that decide which build descriptors run. The environment starts as
     * "production", and the build set is loaded lazily and then cached. The build environment must
     * therefore be settled before the first call to getBuildSet, which processArgs triggers
     * through processPositionalArg.
     */
    public class BaseMultiBuildCommmand extends BaseLocalCommand {
        protected String _environment = "production";
        protected String _theme;
        protected String _locale;
        protected String _build;
        protected String _buildId;
        private BuildDescriptorSet _buildSet;
        /**
         * Becomes true once a positional argument matches an environment name. From then on, build
         * ids, build names, themes and locales are no longer matched, so only more environment
         * names are accepted.
         */
        private boolean _positionalMode = false;

        public BaseMultiBuildCommmand() {
            // Passes false to detectToolkitArgument, so these commands take their toolkit from the
            // app rather than from a toolkit switch on the command line.
            this.detectToolkitArgument(false);
        }

        public String getEnvironment() {
            return _environment;
        }

        @Doc("The build environment, either 'development', 'testing' or 'production'")
        public void setEnvironment(String env) {
            _environment = env;
        }

        /**
         * A false flag leaves the environment as it was, so when several of these switches are
         * given, the last true one applied wins.
         */
        @Doc("Sets the build environment to: development")
        public void setDevelopment(boolean development) {
            if (development) {
                this.setEnvironment("development");
            }
        }

        @Doc("Sets the build environment to: testing")
        public void setTesting(boolean testing) {
            if (testing) {
                this.setEnvironment("testing");
            }
        }

        @Doc("Sets the build environment to: production")
        public void setProduction(boolean production) {
            if (production) {
                this.setEnvironment("production");
            }
        }

        public String getTheme() {
            return _theme;
        }

        @Doc("Selects the app.theme setting to use for the build")
        public void setTheme(String theme) {
            _theme = theme;
        }

        public String getLocale() {
            return _locale;
        }

        @Doc("Selects the app.locale setting to use for the build")
        public void setLocale(String locale) {
            _locale = locale;
        }

        public String getBuild() {
            return _build;
        }

        @Doc("Selects the name of the build specified in the 'builds' app.json set to use for the build")
        public void setBuild(String build) {
            _build = build;
        }

        public String getBuildId() {
            return _buildId;
        }

        /**
         * Unlike the build name, the build id identifies one exact build, name and theme and
         * locale combination, so it usually selects at most one descriptor.
         */
        @Private
        @Doc("Selects the build id (build name, theme, locale combination) setting to use for the build")
        public void setBuildId(String buildId) {
            _buildId = buildId;
        }

        /**
         * The environment names are computed on every call, but they are used only on the first
         * load. On that load, every build name from app.json is checked against the theme names,
         * the locale names and the three environment names. A clash throws ExState because
         * processPositionalArg could not tell such an argument apart; for example, a build named
         * "testing" is rejected. Later calls return the cached set without checking again.
         */
        public BuildDescriptorSet getBuildSet() {
            Set<String> environments = getValidEnvironments();
            if (_buildSet == null) {
                _buildSet = BuildDescriptorSet.getBuildSet(this.getBuildEnvironment());
                for (String name : _buildSet.getBuildNames()) {
                    if (_buildSet.getThemeNames().contains(name)) {
                        String message = StringUtil.formatTemplate("Build name {0} in app.json is ambiguous, conflicts with theme name", name);
                        throw new ExState(message);
                    }
                    if (_buildSet.getLocaleNames().contains(name)) {
                        String message = StringUtil.formatTemplate("Build name {0} in app.json is ambiguous, conflicts with locale name", name);
                        throw new ExState(message);
                    }
                    if (environments.contains(name)) {
                        String message = StringUtil.formatTemplate("Build name {0} in app.json is ambiguous, conflicts with environment name", name);
                        throw new ExState(message);
                    }
                }
            }
            return _buildSet;
        }

        /**
         * With a descriptor, the configuration is rebuilt from a copy of the initial config with
         * build.environment, build.id, build.name, app.theme and app.locale overlaid. Empty values
         * leave the app's own setting in place. With a null descriptor the current configuration is
         * returned unchanged.
         */
        protected Configuration loadConfigProps(BuildDescriptor desc) {
            if (desc != null) {
                // A fresh Configuration is seeded from the initial config, so each descriptor's
                // overlay starts from the same base and does not touch the configuration the
                // command already holds.
                Configuration config = new Configuration().setNewProperties(this.getBuildEnvironment().getInitialConfig());
                // The environment comes from the command, not from the descriptor, so every
                // selected descriptor is built for the same environment.
                if (!StringUtil.isNullOrEmpty(_environment)) {
                    config.set("build.environment", _environment);
                }
                if (!StringUtil.isNullOrEmpty(desc.getBuildId())) {
                    config.set("build.id", desc.getBuildId());
                }
                if (!StringUtil.isNullOrEmpty(desc.getBuildName()))     {
                    config.set("build.name", desc.getBuildName());
                }
                if (!StringUtil.isNullOrEmpty(desc.getTheme())) {
                    config.set("app.theme", desc.getTheme());
                }
                if (!StringUtil.isNullOrEmpty(desc.getLocale())) {
                    config.set("app.locale", desc.getLocale());
                }
                // The build environment is reloaded in the same directory with the overlaid
                // values, so properties derived from theme, locale or build name are worked out
                // again. The result is the loaded environment's config, not the one assembled
                // above.
                BuildEnvironment be = BuildEnvironment.load(config, this.getBuildEnvironment().getDirectory());
                return be.getConfig();
            }
            return this.getConfiguration();
        }

        public Set<String> getValidEnvironments() {
            // A new set is built on each call through an anonymous HashSet subclass, so a caller
            // that changes the returned set does not affect other callers.
            return new HashSet<String>() { {
                    add("testing");
                    add("production");
                    add("development");
                }};
        }

        /**
         * Selection happens in two stages. With neither a build name nor a build id, the builds
         * flagged as default are used, or every build if none is flagged. With either one, only
         * builds matching every value given are kept. Theme and locale then filter that result.
         * Example: build A is the default with theme x, and build B has theme y. No arguments
         * gives [A]. Passing theme y alone also yields [A] after stage one, and the theme filter
         * then empties it, so execute throws "No build descriptors selected".
         */
        public List<BuildDescriptor> getSelectedBuilds() {
            BuildDescriptorSet buildSet = this.getBuildSet();
            List<BuildDescriptor> allBuilds = buildSet.getBuilds();
            List<BuildDescriptor> defaultBuilds = CollectionUtil.wrap(allBuilds).filter(new Filter<BuildDescriptor>() {
                @Override
                public boolean test(BuildDescriptor input) {
                    return input.getDefault();
                }
            });
            if (StringUtil.isNullOrEmpty(_buildId) && StringUtil.isNullOrEmpty(_build)) {
                allBuilds = defaultBuilds.size() > 0 ? defaultBuilds : allBuilds;
            } else {
                allBuilds = CollectionUtil.wrap(allBuilds).filter(new Filter<BuildDescriptor>() {
                    @Override
                    public boolean test(BuildDescriptor build) {
                        // A selector that is null or empty matches everything, so each check only
                        // rejects a descriptor when its selector is set and differs.
                        if (!StringUtil.isNullOrEmpty(_build) && !_build.equals(build.getBuildName())) {
                            return false;
                        }
                        if (!StringUtil.isNullOrEmpty(_buildId) && !_buildId.equals(build.getBuildId())) {
                            return false;
                        }
                        return true;
                    }
                });
            }
            return CollectionUtil.wrap(allBuilds).filter(new Filter<BuildDescriptor>() {
                @Override
                public boolean test(BuildDescriptor build) {
                    if (!StringUtil.isNullOrEmpty(_theme) && !_theme.equals(build.getTheme())) {
                        return false;
                    }
                    if (!StringUtil.isNullOrEmpty(_locale) && !_locale.equals(build.getLocale())) {
                        return false;
                    }
                    return true;
                }
            });
        }

        /**
         * Matches in a fixed order: build ids, then build names, then themes, then locales, then
         * environments, and the first match wins. It returns true when the argument is used. The
         * ambiguity checks in getBuildSet make sure a build name cannot also be read as a theme, a
         * locale or an environment.
         */
        protected boolean processPositionalArg(String arg, int position) {
            BuildDescriptorSet builds = this.getBuildSet();
            if (!_positionalMode && builds.getBuildIds().contains(arg)) {
                this.setBuildId(arg);
                return true;
            }
            if (!_positionalMode && builds.getBuildNames().contains(arg)) {
                this.setBuild(arg);
                return true;
            }
            if (!_positionalMode && builds.getThemeNames().contains(arg)) {
                this.setTheme(arg);
                return true;
            }
            if (!_positionalMode && builds.getLocaleNames().contains(arg)) {
                this.setLocale(arg);
                return true;
            }
            // Environment names are checked even in positional mode, so a repeated environment
            // argument is accepted and the last one wins.
            if (this.getValidEnvironments().contains(arg)) {
                _positionalMode = true;
                this.setEnvironment(arg);
                return true;
            }
            return false;
        }

        /**
         * The boolean result is ignored here; subclasses deal with unmatched arguments inside
         * their own processPositionalArg, by throwing or by keeping the value as a target name or
         * a metadata file.
         */
        protected void processArgs(String...args) {
            for (int i = 0; i < args.length; i++) {
                String arg = args[i];
                this.processPositionalArg(arg, i);
            }
        }
    }

    /**
     * The application build command. Its Fashion switches are written straight into the build
     * environment's initial configuration, and loadConfigProps copies that configuration for each
     * descriptor, so the switches reach every descriptor built.
     */
    @Doc("Executes the build process for an application")
    public class AppBuildCommand extends BuildCommand {
        public AppBuildCommand() {
            super();
        }

        public boolean getFashionDebug() {
            // Reads the "sencha.fashion#debug" key as a Boolean; a missing key counts as false.
            Boolean res = this.getBuildEnvironment().getInitialConfig().get("sencha.fashion#debug", Boolean.class);
            return res != null ? res : false;
        }

        @Doc("Enables / disables node dev tools when running fashion builds.")
        public void setFashionDebug(boolean debugFashion) {
            this.getBuildEnvironment().getInitialConfig().set("sencha.fashion#debug", debugFashion);
        }
        
        public boolean getFashionSymbols() {
            Boolean res = this.getBuildEnvironment().getInitialConfig().get("sencha.fashion#symbols", Boolean.class);
            return res != null ? res : false;
        }

        @Doc("Enables / disables stack traces in scss code.") 
        public void setFashionSymbols(boolean enableSymbols) {
            this.getBuildEnvironment().getInitialConfig().set("sencha.fashion#symbols", enableSymbols);
        }

        @Doc("The build environment for used packages, either 'development', 'testing' or 'production'")
        public void setPkgEnvironment(String env) {
            // Left null unless one of these setters runs; buildPackages then falls back to the
            // app's own environment for the package builds.
            _pkgEnvironment = env;
        }

        @Doc("Sets the build environment for used packages to: development")
        public void setPkgdevelopment(boolean development) {
            if (development) {
                this.setPkgEnvironment("development");
            }
        }

        @Doc("Sets the build environment for used packages to: testing")
        public void setPkgtesting(boolean testing) {
            if (testing) {
                this.setPkgEnvironment("testing");
            }
        }

        @Doc("Sets the build environment for used packages to: production")
        public void setPkgproduction(boolean production) {
            if (production) {
                this.setPkgEnvironment("production");
            }
        }
    }

    /**
     * Builds each selected descriptor in turn. For each one it either builds the used packages
     * (when requested) and then runs the app target, or it builds only the packages named with
     * setPackages. _current holds the descriptor being processed and is read by getParameters, and
     * the clean flag applies only to the first descriptor.
     */
    public class BuildCommand extends BaseMultiBuildCommmand {

        /**
         * Empty means the configured app.output.base is used; execute makes a non-empty value
         * absolute before any build runs.
         */
        private String _destination = "";
        private String _archive = "";
        /**
         * Once setPackages fills this list, execute switches to packages-only mode and no longer
         * runs the app target.
         */
        private List<String> _buildPackages = new LinkedList<String>();
        private BuildDescriptor _current;
        private boolean _run = false;
        private boolean _clean;
        /**
         * When true, the loop in execute stops after the first selected descriptor; the watch and
         * publish commands turn it on.
         */
        private boolean _firstBuildOnly = false;
        private boolean _buildUses = false;
        protected String _pkgEnvironment = null;

        public BuildCommand() {
            super();
        }

        public boolean getClean() {
            return _clean;
        }

        @Doc("Remove previous build output prior to executing build")
        public void setClean(boolean b) {
            _clean = b;
        }

        public String getDestination() {
            return _destination;
        }

        @Doc("The directory to which the build output is written")
        public void setDestination(String dest) {
            _destination = dest;
        }

        public String getArchive() {
            return _archive;
        }

        @Doc("The directory path where all previous builds were stored.")
        public void setArchive(String archive) {
            _archive = archive;
        }

        @Doc("Enables automatically running builds with the native packager")
        public void setRun(boolean enable) {
            _run = enable;
        }

        public boolean getRun() {
            return _run;
        }

        @Doc("Build the packages dynamically used by this application (see \"uses\" on app.json)")
        public void setUses(boolean uses) {
            _buildUses = uses;
        }

        public boolean getUses() {
            return _buildUses;
        }

        @Doc("Only build one or more of the packages specified in the \"uses\" property on app.json")
        public void setPackages(String packagesStr) {
            // The string is split on commas exactly as given, so spaces around names stay part of
            // the names. A null or empty string leaves the current list unchanged.
            if (!StringUtil.isNullOrEmpty(packagesStr)) {
                _buildPackages = Arrays.asList(packagesStr.split(","));
            }
        }
        
        public boolean firstBuildOnly() {
            return _firstBuildOnly;
        }
        
        public void firstBuildOnly(boolean firstBuildOnly) {
            _firstBuildOnly = firstBuildOnly;
        }

        @Override
        protected boolean processPositionalArg(String arg, int position) {
            // The base class matches selectors and environment names; anything it does not match
            // is rejected with ExArg, so the build command takes no other positional values.
            boolean handled = super.processPositionalArg(arg, position);
            if (!handled) {
                throw new ExArg("Found extra positional argument {0}", arg);
            }
            return false;
        }

        /**
         * Executes the app build command with an optional selection of
         * environment, theme and locale (arguments args)
         *
         * @positionalArgs [theme|locale|build]... [environment]
         */
        @Syntax("[theme|locale|build]... [environment]")
        public void execute(String... args) {
            // Arguments are processed first, which loads and checks the build set, before the
            // framework licence and the environment are looked at.
            this.processArgs(args);
            AppEnvironment appEnvironment = mustGetAppEnvironment();
            FrameworkEnvironment fwEnv = appEnvironment.getFrameworkEnvironment();
            Map<String, String> licenseInfo = LicenseUtil.getLicenseInfo(fwEnv.getBaseDir());
            // The licence notice is logged only when the licence info has a "license" entry that
            // names the GPL type; the framework name in the message comes from the "framework"
            // entry.
            if (licenseInfo.containsKey("license")
                    && LicenseUtil.LicenseType.GPL.equals(LicenseUtil.LicenseType.valueOf(licenseInfo.get("license")))) {
                _logger.info("Using GPL version of " + LicenseUtil.Framework.valueOf(licenseInfo.get("framework")).getName() + " version " + fwEnv.getVersion() + " from " + fwEnv.getBaseDir().getAbsolutePath() + ".");
                _logger.info(licenseInfo.get("message"));
            }
            Set<String> validEnvs = this.getValidEnvironments();
            // The environment is checked after positional arguments are applied, so a bad value
            // from either a switch or a positional argument stops the command before anything is
            // built.
            if (!validEnvs.contains(_environment)) {
                _logger.error("'{}' not in valid range: {}", _environment, validEnvs);
                throw new ExState("Illegal value : " + _environment).raise();
            }
            if (!StringUtil.isNullOrEmpty(_destination)) {
                // Made absolute once here, so loadConfigProps and buildPackages both get the same
                // absolute path.
                _destination = new File(_destination).getAbsolutePath();
            }
            List<BuildDescriptor> selected = this.getSelectedBuilds();
            if (selected.size() == 0) {
                throw new ExState("No build descriptors selected");
            }
            // Counts the descriptors processed only so that a separator line is printed before
            // every descriptor after the first.
            int cur = 0;
            for (BuildDescriptor build : selected) {
                _current = build;
                String buildId = StringUtil.defaultString(build.getBuildId(), "default");
                if (cur++ > 0) {
                    _logger.info("");
                    _logger.info("======================================================================");
                    _logger.info("");
                }
                _logger.info("Processing Build Descriptor : {} ({} environment)", buildId, _environment);
                // The configuration and the build environment are reset from the app on every
                // pass. The previous descriptor's getParameters replaced the configuration, and
                // without this reset its values would carry over into the next build.
                setConfiguration(appEnvironment.getConfig());
                this.overrideBuildEnvironment(appEnvironment);
                CustomEnvDescriptor env = this.getCustomEnvDescriptor();
                // The cast relies on the custom environment of an app build being an
                // AppEnvironment; the names come from the app's "uses" list.
                List<VersionedName> usedNames = ((AppEnvironment) env.getBuildEnvironment()).getUsedPackageNames();
                // An empty list means the normal path: optionally build every used package, then
                // run the app target.
                if (_buildPackages.size() == 0) {
                    if (_buildUses) {
                        this.buildPackages(env, usedNames);
                        _logger.info("");
                        _logger.info("======================================================================");
                        _logger.info("");
                    }
                    this.doExecute(getTargetName());
                } else {
                    // In packages-only mode each named package must appear in "uses". An empty
                    // "uses" list or an unknown name raises ExArg before anything is built.
                    if (usedNames == null || usedNames.size() == 0) {
                        new ExArg("App.json has no packages on the 'uses' property.").raise();
                    } else {
                        List<String> pkgs = CollectionUtil.wrap(usedNames).transform(new Func<VersionedName, String>() {
                            @Override
                            public String map(VersionedName versionedName) {
                                return versionedName.getName();
                            }
                        });
                        for (String pkgName : _buildPackages) {
                            if (!pkgs.contains(pkgName)) {
                                new ExArg("Package " + pkgName + " is not included in app.json's \"uses\" property.").raise();
                            }
                        }
                    }
                    // Only the named packages are built in this branch; the app target is skipped.
                    this.buildPackages(env);
                }
                if (firstBuildOnly()) {
                    break;
                }
                // Cleared after the first descriptor, so args.clean is passed only for the first
                // build of the run.
                _clean = false;
            }
        }

        /**
         * Fills _buildPackages with the used package names for one call of the main overload, then
         * clears the list. This keeps the next descriptor on the normal path instead of
         * packages-only mode. A null or empty list does nothing.
         */
        private void buildPackages(CustomEnvDescriptor env, List<VersionedName> packages) {
            if (packages != null && packages.size() != 0) {
                _buildPackages = CollectionUtil.wrap(packages).transform(new Func<VersionedName, String>() {
                    @Override
                    public String map(VersionedName versionedName) {
                        return versionedName.getName();
                    }
                });
                this.buildPackages(env);
                _buildPackages.clear();
            }
        }

        /**
         * Starts from the app's filtered configuration and copies selected app and package
         * properties into it, renaming app keys to package keys. For each package it then creates
         * a package build command, loads a PackageEnvironment from the package's extract
         * directory, points the output at <dest>/[buildId/]resources/<pkg>, runs the build and
         * tidies up the output files. An empty list returns at once.
         */
        private void buildPackages(CustomEnvDescriptor env) {
            if (_buildPackages.size() == 0) {
                return;
            }
            WorkspaceRepository repo = this.getBuildEnvironment().getWorkspaceRepository();
            Configuration initialConfig = ((AppOrPackageEnvironment) env.getBuildEnvironment()).getFilteredConfig(env.getConfig());
            initialConfig.set("config.skipInherit", false);

            // Package keys come first and app keys last in this array. Because every app key is
            // renamed to its package key, an app value overwrites a package value with the same
            // suffix; for example, app.theme "t1" replaces package.theme.
            String[] props = {"package.theme", "package.toolkit", "package.framework", "package.locale", "package.excludes",
                "package.output.js.excludes", "app.theme", "app.toolkit", "app.framework", "app.locale", "app.excludes", "app.output.js.excludes"};

            Configuration config = env.getConfig();
            for (String propName : props) {
                if (config.has(propName)) {
                    String newName = propName.replaceAll("^app\\.", "package.");
                    Object value = config.get(propName);
                    initialConfig.set(newName, value);
                }
            }
            if (env.getBuildEnvironment().isAppOrPackageEnvironment()) {
                AppOrPackageEnvironment aop = (AppOrPackageEnvironment) env.getBuildEnvironment();
                // Each of the sass etc and var values is a single path joined on its own, so the
                // package build reads the app's sass paths through these keys.
                initialConfig.set("extra.sass.etc", StringUtil.join(new String[]{ aop.getSassEtcPath() }, ","));
                initialConfig.set("extra.sass.var", StringUtil.join(new String[]{ aop.getSassVarPath() }, ","));
            }
            initialConfig.set("workspace.dir", config.get("workspace.dir"));
            initialConfig.set("package.output.framework.rtl", config.get("app.output.framework.rtl"));

            // Example: app.output.base "/out" with build id "phone" and package "p" gives the
            // output "/out/phone/resources/p", while buildDir stays "/out". With no build id, the
            // output is "/out/resources/p".
            String dest = StringUtil.defaultString(_destination, this.getConfiguration().get("app.output.base", String.class));
            String buildDir = dest;
            if (!StringUtil.isNullOrEmpty(_current.getBuildId())) {
                dest = dest + "/" + _current.getBuildId();
            }
            dest = dest + "/resources";

            for (String pkgName : _buildPackages) {
                com.sencha.command.pkg.BuildCommand pkgBuildCmd = getSenchaCommand().createPackage().createBuild();
                // In development the package metadata base is the app's source directory; in other
                // environments it is the build output root without the build id.
                if ("development".equals(_environment)) {
                    initialConfig.set("app.metadata.base.dir", env.getConfig().get("app.dir"));
                } else {
                    initialConfig.set("app.metadata.base.dir", buildDir);
                }
                // The PackageEnvironment is loaded from the shared initialConfig before this
                // package's destination keys are set below, so the loop order of these steps
                // matters when it is changed.
                pkgBuildCmd.overrideBuildEnvironment(PackageEnvironment.load(initialConfig, repo.getPackage(pkgName).getExtractDir()));

                String destination = dest + "/" + pkgName;
                initialConfig.set("build.out.resources.dir", destination);
                initialConfig.set("build.resources.dir", destination);
                initialConfig.set("package.output.css", ".");
                initialConfig.set("enable.deps.file", true);
                initialConfig.set("package.deps.base", env.getBuildEnvironment().getDirectory());

                // Joins the non-empty parts among build.environment, the environment name,
                // build.name and the package name with "/". Example: "production", an environment
                // name "e", no build name and package "p" give the temp dir
                // ${workspace.build.dir}/temp/production/e/p.
                String subDir = StringUtil.join(CollectionUtil.wrap(new String[] {
                    env.getConfig().get("build.environment", String.class),
                    env.getBuildEnvironment().getEnvironmentName(),
                    env.getConfig().get("build.name", String.class),
                    pkgName
                }).notNullOrEmpty(), "/");

                initialConfig.set("build.temp.dir", "${workspace.build.dir}/temp/" + subDir);
                initialConfig.set("compressor.polyfills", "none");
                pkgBuildCmd.setDestination(destination);
                // The package environment given with the pkg switches takes priority over the
                // app's environment.
                String envStr = StringUtil.defaultString(_pkgEnvironment, _environment);
                pkgBuildCmd.setEnvironment(envStr);
                pkgBuildCmd.attach(AppCommands.this, "build");
                // Stale JS and CSS outputs are deleted before the build, so the exists checks
                // afterwards only see files from this run.
                File jsFile = new File(destination, pkgName + "-debug.js");
                FileUtil.delete(jsFile);
                File cssDebugFile = new File(destination, pkgName + "-all-debug.css");
                File cssFile = new File(destination, pkgName + "-all.css");
                FileUtil.delete(cssDebugFile);
                FileUtil.delete(cssFile);
                _logger.info("");
                String title = "Building package: " + pkgName;
                _logger.info(title);
                // Prints an underline exactly as long as the title by turning a char array of that
                // length, filled with zero chars, into macron characters.
                _logger.info(new String(new char[ title.length() ]).replace("\0", "\u00af"));
                pkgBuildCmd.execute();
                // In production the debug JS is discarded. In other environments it replaces
                // <pkg>.js, and any older file there is deleted first.
                if (jsFile.exists()) {
                    if ("production".equals(this.getEnvironment())) {
                        FileUtil.delete(jsFile);
                    } else {
                        File target = new File(destination, pkgName + ".js");
                        FileUtil.delete(target);
                        jsFile.renameTo(target);
                    }
                }
                // <pkg>.css is rebuilt from the minified -all.css in production, and from
                // -all-debug.css otherwise; the variant not used is deleted.
                File targetCssFile = new File(destination, pkgName + ".css");
                FileUtil.delete(targetCssFile);
                if ("production".equals(this.getEnvironment())) {
                    FileUtil.delete(cssDebugFile);
                    if (cssFile.exists()) {
                        cssFile.renameTo(targetCssFile);
                    }
                } else {
                    FileUtil.delete(cssFile);
                    if (cssDebugFile.exists()) {
                        cssDebugFile.renameTo(targetCssFile);
                    }
                }
                // RTL, scss and config.rb leftovers are removed, and the package folder itself is
                // deleted when nothing is left in it.
                FileUtil.delete(new File(destination, pkgName + "-all-rtl.css"));
                FileUtil.delete(new File(destination, pkgName + "-all-rtl-debug.css"));
                FileUtil.delete(new File(destination, pkgName + "-all-debug.scss"));
                FileUtil.delete(new File(destination, pkgName + "-all-rtl-debug.scss"));
                FileUtil.delete(new File(destination, "config.rb"));
                File destDir = new File(destination);
                if (destDir.isDirectory() && destDir.list().length == 0) {
                    FileUtil.delete(new File(destination));
                }
            }
        }

        @Override
        protected Configuration loadConfigProps(BuildDescriptor desc) {
            // The destination overrides app.output.base, app.output and build.dir only when a
            // descriptor is given; with a null descriptor the configuration is returned unchanged.
            Configuration config = super.loadConfigProps(desc);
            if (desc != null) {
                if (!StringUtil.isNullOrEmpty(_destination)) {
                    config.set("app.output.base", _destination);
                    config.set("app.output", _destination);
                    config.set("build.dir", _destination);
                }
            }
            return config;
        }

        /**
         * Hook that subclasses override to run a different target with the same selection loop.
         */
        protected String getTargetName() {
            return "app-build";
        }

        /**
         * The parent's parameters are discarded, so only these args keys reach the target. The
         * method also replaces the command's configuration with the one derived for _current, so
         * it has to run after execute has set _current.
         */
        @Override
        protected Map<String, Object> getParameters() {
            Map<String, Object> params = super.getParameters();
            params.clear();
            if (!StringUtil.isNullOrEmpty(_archive)) {
                params.put("args.archive", _archive);
            }
            params.put("args.destination", _destination);
            params.put("args.environment", _environment);
            params.put("build.environment", _environment);
            setConfiguration(this.loadConfigProps(_current));
            if (_run) {
                params.put("args.autorun", _run);
            }
            if (_clean) {
                // The clean flag is passed as the string "1", while autorun is passed as a
                // Boolean.
                params.put("args.clean", "1");
            }
            return params;
        }
    }

    /**
     * Adds autorun as true after the base parameters, whatever setRun was given.
     */
    @Doc("Builds the application via a Packager then executes the on a device")
    public class RunCommand extends BuildCommand {
        public RunCommand() {
            super();
        }

        @Override
        protected Map<String, Object> getParameters() {
            Map<String, Object> params = super.getParameters();
            params.put("args.autorun", true);
            return params;
        }

    }

    @Doc("Builds the application via a Packager then executes in the simulator/emulator")
    public class EmulateCommand extends BuildCommand {
        public EmulateCommand() {
            super();
        }

        @Override
        protected Map<String, Object> getParameters() {
            // Run is turned off before the base builds its map, so args.autorun is never included
            // when emulating.
            this.setRun(false);
            Map<String, Object> params = super.getParameters();
            params.put("args.emulate", true);
            return params;
        }
    }

    @Doc("Builds the application then the Packager prepares the app for native build (cordova only)")
    public class PrepareCommand extends BuildCommand {
        public PrepareCommand() {
            super();
        }

        @Override
        protected Map<String, Object> getParameters() {
            // As with emulate, autorun is turned off so the prepare step does not also run the
            // app.
            this.setRun(false);
            Map<String, Object> params = super.getParameters();
            params.put("args.prepare", true);
            return params;
        }

    }

    /**
     * Uses the same selection loop and parameters as build but runs "app-clean". The override only
     * changes the documented syntax; environment names are still accepted as positional arguments.
     */
    @InheritDocs(false)
    @Doc("Cleans the application for a build")
    public class CleanCommand extends BuildCommand {
        public CleanCommand() {
            super();
        }

        @Override
        protected String getTargetName() {
            return "app-clean";
        }

        @Override
        @Syntax("[theme|locale|build]...")
        public void execute(String... args) {
            super.execute(args);
        }
    }

    /**
     * Reports, for each selected descriptor, how the app's entry file reaches a symbol, by running
     * the "app-explain" target.
     */
    @Doc("Resolves a reference path from the application's entry file to the specified symbol")
    public class ExplainCommand extends BaseMultiBuildCommmand {

        private String _targetName;
        private BuildDescriptor _current;

        public ExplainCommand() {
            super();
        }

        @Doc("The target symbol name to use when resolving the reference path")
        public void setTargetName(String name) {
            _targetName = name;
        }

        public String getTargetName() {
            return _targetName;
        }

        @Override
        protected boolean processPositionalArg(String arg, int position) {
            // The first argument that is not a selector becomes the target symbol; a second
            // unmatched argument throws ExArg.
            boolean handled = super.processPositionalArg(arg, position);
            if (!handled) {
                if (StringUtil.isNullOrEmpty(_targetName)) {
                    this.setTargetName(arg);
                    return true;
                }
                throw new ExArg("Found extra positional argument {0}", arg);
            }
            return false;
        }

        /**
         * Explains the reference path to the target symbol for each selected
         * build (theme, locale and build arguments select the builds)
         *
         * @positionalArgs [theme|locale|build]... [targetName]
         */
        @Syntax("[theme|locale|build]... [targetName]")
        public void execute(String... args) {
            this.processArgs(args);
            if (StringUtil.isNullOrEmpty(_targetName)) {
                throw new ExArg("targetName argument is required");
            }
            List<BuildDescriptor> selected = this.getSelectedBuilds();
            if (selected.size() == 0) {
                throw new ExState("No build descriptors selected");
            }
            for (BuildDescriptor desc : selected) {
                _current = desc;
                this.doExecute("app-explain");
            }
        }

        @Override
        public Map<String, Object> getParameters() {
            // Keeps the inherited parameters, adds the target name, and swaps in the configuration
            // for the descriptor being explained.
            Map<String, Object> params = super.getParameters();
            params.put("args.targetName", _targetName);
            this.setConfiguration(this.loadConfigProps(_current));
            return params;
        }
    }

    /**
     * getTargetName maps these values onto FsMonitor's notification sensitivities; any value other
     * than High or Medium maps to LOW.
     */
    @Doc("File system change sensitivity on Mac OSX")
    public static enum WatchSensitivity {

        @Doc("Changes are detected within 2 sec.")
        High,
        @Doc("Changes are detected within 10 sec.")
        Medium,
        @Doc("Changes are detected within 30 sec.")
        Low
    }

    /**
     * Watches the app and rebuilds it. It defaults to the development environment and to the first
     * selected descriptor only, and can also start an inspector connection, Fashion, a web server
     * on a chosen port and J2EE web.xml handling.
     */
    @InheritDocs(false)
    @Doc("Watches an application for file system changes and rebuilds.")
    public class WatchCommand extends BuildCommand {

        private boolean _fashion;
        private boolean _inspector;
        private boolean _j2ee;
        /**
         * -1 means no port was given; only values above -1 are passed as build.web.port.
         */
        private int _port = -1;
        private boolean _webServer = true;
        private WatchSensitivity _sensitivity;

        public WatchCommand() {
            super();
            this.setEnvironment("development");
            this.firstBuildOnly(true);
        }

        public boolean getDebugFashion() {
            // Reads the same "sencha.fashion#debug" key that the build command's fashion-debug
            // switch uses.
            Boolean res = this.getBuildEnvironment().getInitialConfig().get("sencha.fashion#debug", Boolean.class);
            return res != null ? res : false;
        }

        @Doc("Enables / disables node dev tools when running fashion builds.")
        public void setDebugFashion(boolean debugFashion) {
            this.getBuildEnvironment().getInitialConfig().set("sencha.fashion#debug", debugFashion);
        }

        @Doc("Enable Sencha Inspector during the watch session")
        public void setInspector(boolean enabled) {
            _inspector = enabled;
        }

        @Doc("Use a web.xml file in the server root as context of a J2EE app.")
        public void setJ2ee(boolean enabled) {
            _j2ee = enabled;
        }

        @Doc("Enable Fashion during the watch session")
        public void setFashion(boolean enabled) {
            _fashion = enabled;
        }

        @Doc("The port number to start the local server on")
        public void setPort(int port) {
            _port = port;
        }

        @Private
        @Doc("Sets the file system change sensitivity (mac only)")
        public void setSensitivity(WatchSensitivity sensitivity) {
            _sensitivity = sensitivity;
        }

        public WatchSensitivity getSensitivity() {
            return _sensitivity;
        }

        public boolean getWebServer() {
            return _webServer;
        }

        @Doc("Enables / Disables the app watch web server.  Defaults to 'true'.")
        public void setWebServer(boolean webServer) {
            _webServer = webServer;
        }
        
        /**
         * The package list is kept in the custom configuration under "dev.packages" instead of the
         * inherited list, so watch never enters packages-only mode.
         */
        public String getPackages() {
            return this.getSenchaCommand().getCustomConfiguration().get("dev.packages", String.class);
        }
        
        @Override
        @Doc("Selects packages from the used package list to include in the watch set.")
        public void setPackages(String packages) {
            this.getSenchaCommand().getCustomConfiguration().set("dev.packages", packages);
        }

        @Override
        @Syntax("[theme|locale|build]...")
        public void execute(String... args) {
            // Compiler defaults are set up before the inspector and the build start.
            AstUtil.setupDefaultEnviorns(true);
            if (_inspector) {
                // The inspector is initialised with the build environment before the build runs;
                // getParameters later checks isEnabled to decide whether to pass
                // cmd.inspector.enable.
                InspectorConnector.initialize(this.getBuildEnvironment());
                if (InspectorConnector.isEnabled()) {
                    _logger.info("Inspector located at : " + InspectorConnector.getInstance().getServerAddress());
                }
            }
            super.execute(args);
        }

        /**
         * Besides naming the target, this sets FsMonitor's process-wide sensitivity when one was
         * chosen, and checks that the Java version is at least 1.7. With a null sensitivity,
         * FsMonitor keeps its current setting.
         */
        @Override
        protected String getTargetName() {
            if (_sensitivity != null) {
                switch (_sensitivity) {
                    case High:
                        FsMonitor.setSensitvity(FsMonitor.NotificationSensitivity.HIGH);
                        break;
                    case Medium:
                        FsMonitor.setSensitvity(FsMonitor.NotificationSensitivity.MEDIUM);
                        break;
                    default:
                        FsMonitor.setSensitvity(FsMonitor.NotificationSensitivity.LOW);
                        break;
                }
            }
            Version ver = PlatformUtil.getJavaVersion();
            if (ver.isLessThan(new Version("1.7.0.0"))) {
                throw new ExState("App Watch requires a minimum of java version 1.7 (current is {0}).", ver.toString());
            }
            return "app-watch";
        }

        @Override
        protected Map<String, Object> getParameters() {
            Map<String, Object> params = super.getParameters();
            if (InspectorConnector.isEnabled()) {
                params.put("cmd.inspector.enable", true);
            }
            if (_fashion) {
                params.put("use.fashion", true);
            }
            // use.webxml is always passed, as false unless J2EE mode was turned on.
            params.put("use.webxml", _j2ee);
            if (_port > -1) {
                params.put("build.web.port", _port);
            }
            if (!_webServer) {
                params.put("skip.web.start", true);
            }
            return params;
        }
    }

    /**
     * Upgrades the app either to a framework given by path or framework specifier, or only its
     * scaffolding when neither is given. It settles the minimal and legacy modes and makes sure
     * workspace.json exists by running a workspace upgrade. It may then take a framework-only
     * shortcut, strip the legacy folder layout, or work out version properties and regenerate the
     * workspace from the new framework, before running the framework's "app-upgrade" target.
     */
    @Doc("Upgrade the current application to the specified SDK")
    public final class UpgradeCommand extends BaseLocalCommand {

        private boolean _backup;
        /**
         * Null means no decision has been made yet; getParameters passes args.noappjs only when
         * this has a value.
         */
        private Boolean _noAppJs;
        private boolean _noFramework;
        private boolean _fromTouch;
        private boolean _fromExt4;
        private boolean _preventRecursion;
        /**
         * Three states: null when neither the full nor the minimal switch was given. getLegacy
         * treats null as true and getFull treats it as false, and execute uses the null state to
         * insist on a choice.
         */
        private Boolean _legacy;

        protected UpgradeCommand() {
            super();
            // The path is cleared, so no framework path is assumed unless one is given.
            this.setPath("");
        }

        @Override
        @Doc("The path to the framework to which to upgrade")
        public void setPath(String path) {
            super.setPath(path);
        }

        @Doc("Upgrade only the Sencha Cmd scaffolding and not the SDK")
        public void setNoframework(boolean enable) {
            _noFramework = enable;
            // Turning this on sets the path to "." and turning it off clears it; this is why
            // execute calls it once it finds neither a path nor a specifier.
            setPath(enable ? "." : null);
        }

        @Doc("Make a backup of application before upgrade")
        public void setBackup(boolean b) {
            _backup = b;
        }

        @Doc("Disable upgrade of app.js")
        public void setNoappjs(boolean noappjs) {
            _noAppJs = noappjs;
        }

        public boolean getNoframework() {
            return _noFramework;
        }

        @Private
        public void setPreventRecursion(boolean prevent) {
            _preventRecursion = prevent;
        }

        public boolean getLegacy() {
            return _legacy == null ? true : _legacy;
        }

        @Doc("Enables preservation of the .sencha/app folder structure")
        public void setLegacy(boolean legacy) {
            _legacy = legacy;
        }

        @Doc("Sets whether the .sencha folder will be included in the generated app.")
        public void setFull(boolean enable) {
            setLegacy(enable);
        }

        public boolean getFull() {
            return _legacy == null ? false : _legacy;
        }

        @Doc("Sets whether the .sencha folder will be excluded in the generated app.")
        public void setMinimal(boolean enable) {
            // The minimal switch is stored as the inverse of legacy, so --minimal=false behaves
            // like --full.
            _legacy = !enable;
        }

        public boolean getMinimal() {
            return !this.getLegacy();
        }
        
        /**
         * Finds the target framework from the canonical path when one is set, otherwise from the
         * framework package the specifier names, and loads it with no extra configuration.
         */
        private FrameworkEnvironment getUpgradeFramework(BuildEnvironment targetEnv) {
            String fwPath;
            if (!StringUtil.isNullOrEmpty(this.getPath())) {
                fwPath = PathUtil.getCanonicalPath(this.getPath());
            } else {
                fwPath = FrameworkEnvironment.loadFrameworkPackage(targetEnv, frameworkSpecifier());
            }
            BuildEnvironment env = BuildEnvironment.load(null, fwPath);
            FrameworkEnvironment frameworkEnv = env.mustGetFrameworkEnvironment();
            return frameworkEnv;
        }

        public void execute(@Configures("path") String path) {
            if (!StringUtil.isNullOrEmpty(path)) {
                setPath(path);
            }
            // With neither a path nor a framework specifier, only the scaffolding is upgraded.
            if (StringUtil.isNullOrEmpty(this.getPath()) && frameworkSpecifier() == null) {
                setNoframework(true);
            }
            boolean minimal = this.getBuildEnvironment().isMinimalMode();
            // Without a new framework, legacy is forced when the app's environment cannot run in
            // minimal mode. With one, legacy is forced when the target framework cannot. When it
            // can, the app is not yet minimal and neither --minimal nor --full was given, the
            // upgrade stops.
            if (_noFramework) {
                //If there is no framework
                if (!this.getBuildEnvironment().minimalModeSupported()) {
                    minimal = false;
                    _legacy = true;
                }
            } else {
                FrameworkEnvironment ufe = getUpgradeFramework(this.getBuildEnvironment());
                boolean minimalSupported = ufe != null && ufe.minimalModeSupported();
                if (!minimalSupported) {
                    _legacy = true;
                    minimal = false;
                } else if (!minimal && _legacy == null) {
                    throw new ExState("When upgrading to Ext 6.5+, either --minimal or --full must be specified.");
                }
            }
            // upgradeFwOnly records whether workspace.json existed before the upgrade. When it did
            // not, a workspace upgrade runs first and the framework-only shortcuts below stay
            // disabled.
            File wsJsonFile = this.getBuildEnvironment().getWorkspaceEnvironment().getFile("workspace.json");
            boolean wsJsonExists = wsJsonFile.exists();
            boolean upgradeFwOnly = wsJsonExists;
            if (!wsJsonExists) {
                Sencha sencha = getSenchaCommand();
                WorkspaceCommands wsCmds = sencha.createWorkspace();
                wsCmds.attach(sencha, "workspace");
                WorkspaceCommands.UpgradeCommand upCmd = wsCmds.createUpgrade();
                upCmd.attach(wsCmds, "upgrade");
                upCmd.execute();
            }
            // A minimal app needs nothing more for a scaffolding-only upgrade, and inside an
            // existing workspace it only needs its framework replaced.
            if (minimal) {
                if (_noFramework) {
                    //Nothing to do.  Done.
                    return;
                } else if (upgradeFwOnly) {
                    //We just need to upgrade the framework.
                    upgradeFrameworkOnly();
                    return;
                }
            }
            // In full mode the legacy folder layout is removed, and from the workspace too when
            // the app sits in the workspace root. The framework-only shortcut is taken only when
            // both transforms report a change, a framework and an explicit path argument were
            // given and workspace.json already existed.
            if (!this.getLegacy() && !minimal) {
                BuildEnvironment be = this.getBuildEnvironment();
                SenchaFolderRemover rem = new SenchaFolderRemover();
                if (be.getWorkspaceEnvironment().getDirectory().equals(be.getDirectory())) {
                    rem.transform(be.getWorkspaceEnvironment());
                }
                if (rem.transform(be)) {
                    BuildXmlUpdate updater = new BuildXmlUpdate();
                    if (updater.transform(be) && !_noFramework && path != null && upgradeFwOnly) {
                        upgradeFrameworkOnly();
                        return;
                    }
                }
            }

            Configuration config = this.getConfiguration();
            String legacyFrameworkVer = "";
            String fromFrameworkVerStr = StringUtil.defaultString(config.get("app.framework.version", String.class), config.get("framework.version", String.class), "0.0.0.0");
            String currFrameworkVerStr = config.get("framework.version", String.class);
            String fromCmdVerStr = StringUtil.defaultString(config.get("app.cmd.version", String.class), "3.0.0.250");
            Version fromFrameworkVer = new Version(Version.cleanVersionString(fromFrameworkVerStr));
            Version touchLegacyVer = new Version("2.1");
            Version extLegacyVer = new Version("4.1");
            Version fromCmdVer = new Version(fromCmdVerStr);

            // Example: a from-version of 4.1.3 shares "4.1" with the legacy reference, so
            // legacy.framework.version becomes "4.1"; 5.1.0 matches neither reference and gives
            // "current".
            if (fromFrameworkVer.hasSamePartialVersion(extLegacyVer, 2) || fromFrameworkVer.hasSamePartialVersion(touchLegacyVer, 2)) {
                legacyFrameworkVer = fromFrameworkVer.getPartialVersionStr(2);
            } else {
                legacyFrameworkVer = "current";
            }

            if (new Version("3.1.1.275").compareTo(fromCmdVer) > 0) {
                config.setNewProperty("args.noappjs", _noAppJs = true);
            }

            config.set("legacy.framework.version", legacyFrameworkVer);
            config.set("base.framework.version", fromFrameworkVer);
            config.setNewProperty("app.framework.version", fromFrameworkVerStr);
            BuildEnvironment targetEnv = this.getBuildEnvironment();
            FrameworkEnvironment fwEnv;
            // Without a new framework, the app's own framework environment is reused; a differing
            // workspace framework version is only reported as a warning.
            if (_noFramework) {
                if (targetEnv.getFrameworkEnvironment() == null && !StringUtil.isNullOrEmpty(currFrameworkVerStr) && !fromFrameworkVerStr.equals(currFrameworkVerStr)) {
                    _logger.warn("Application uses framework {}@{} but found conflicting framework {}@{} in the workspace", config.get("app.framework"), fromFrameworkVerStr, config.get("app.framework"), currFrameworkVerStr);
                    _logger.warn("Please run 'sencha app upgrade -{}@{}'", config.get("app.framework"), currFrameworkVerStr);
                }
                targetEnv = this.mustGetAppEnvironment();
                fwEnv = targetEnv.getFrameworkEnvironment();
            } else {
                String fwPath;
                if (!StringUtil.isNullOrEmpty(this.getPath())) {
                    fwPath = PathUtil.getCanonicalPath(this.getPath());
                } else {
                    fwPath = FrameworkEnvironment.loadFrameworkPackage(targetEnv, frameworkSpecifier());
                }
                _logger.info("Loading configuration for framework directory: {}", fwPath);
                WorkspaceEnvironment workspaceEnv = this.mustGetWorkspaceEnvironment();
                Configuration customConfig = this.getCustomConfiguration();
                BuildEnvironment env = BuildEnvironment.load(customConfig, fwPath);
                FrameworkEnvironment frameworkEnv = env.mustGetFrameworkEnvironment();
                Configuration frameworkConfig = frameworkEnv.getConfig();
                // The app's current configuration is merged into the new framework's
                // configuration; the merge passes false as its second argument.
                frameworkConfig.setNewProperties(config, false);
                String newFrameworkVer = frameworkConfig.get("framework.version", String.class);
                Version toFrameworkVer = new Version(Version.cleanVersionString(newFrameworkVer));
                if (_logger.isDebugEnabled()) {
                    _logger.debug("to FW Version   {}", toFrameworkVer.toString());
                    _logger.debug("from FW Version {}", fromFrameworkVer.toString());
                }
                // Example: going from 5.1.0 to 6.2.0 turns app.js regeneration off, while going
                // from 6.0.1 to 6.0.2 leaves the setting as it was.
                if (!toFrameworkVer.hasSamePartialVersion(fromFrameworkVer, 2)) {
                    //If the major/minor framework version changes, disable applying new app.js files.
                    _noAppJs = true;
                }
                transformAppJson(config, fromFrameworkVer, toFrameworkVer);
                // An app whose framework is "touch", being moved onto an "ext" framework newer
                // than 6.0.0, is rewritten as "ext" 6.0.0. Its old version, set into the config
                // just above, is kept as app.touch.version.
                if ("touch".equals(config.get("app.framework")) && "ext".equals(env.getEnvironmentName()) && env.getVersion().isGreaterThan("6.0.0")) {
                    _fromTouch = true;
                    customConfig.set("app.framework", "ext");
                    customConfig.set("app.framework.version", "6.0.0");
                    customConfig.set("app.touch.version", config.get("app.framework.version"));
                }
                // A separate Sencha instance, with its working directory at the new framework,
                // runs "generate workspace" for the workspace directory. It passes the app
                // directory when the target is an app, and the prevent-recursion flag when it is
                // set.
                Sencha sencha = new Sencha(false);
                sencha.getCustomConfiguration().setNewProperties(customConfig);
                sencha.setCwd(fwPath);
                sencha.loadBuildEnvironment();
                List<String> args = new ArrayList<>();
                args.add("generate");
                args.add("workspace");
                if (targetEnv.isAppEnvironment()) {
                    args.add("-app-to-upgrade");
                    args.add(targetEnv.getDirectory());
                }
                if (_preventRecursion) {
                    args.add("-prevent-recursion");
                }
                args.add(workspaceEnv.getDirectory());
                sencha.dispatch(args.toArray(new String[ args.size() ]));
                fwEnv = frameworkEnv;
                // The target environment is loaded again after generation so it reflects the
                // regenerated workspace, and then the computed upgrade properties are added to it.
                targetEnv = BuildEnvironment.load(customConfig, targetEnv.getDirectory());
                targetEnv.getConfig().setNewProperties(config);
            }
            // The target configuration is merged into the framework's configuration before
            // "app-upgrade" runs with the parameters built below.
            fwEnv.getConfig().setNewProperties(targetEnv.getConfig(), false); 
            fwEnv.execute("app-upgrade", getParameters());
            if (_fromTouch) {
                System.out.println();
                System.out.println("The application has been upgraded from Sencha Touch to Ext JS.");
                System.out.println("The app.json file has been updated with new properties,");
                System.out.println("a \"full\" version of this file is available at app.new.json for your reference.");
            }
            if (_fromExt4) {
                _logger.warn("To complete the upgrade process for an Ext JS 4.x application,");
                _logger.warn("see : http://docs.vendor.example/cmd/guides/cmd_upgrade_five.html#cmd_upgrade_five_-_app_upgrade");
            }
        }

        @Override
        protected Map<String, Object> getParameters() {
            // The inherited parameters are cleared. A path of "." is replaced by the app directory
            // when the environment is an app, so the target gets a real directory.
            final Map<String, Object> params = super.getParameters();
            params.clear();
            String path = this.getPath();
            if (".".equals(path)) {
                BuildEnvironment be = this.getBuildEnvironment();
                if (be != null && be.isAppEnvironment()) {
                    path = be.getDirectory();
                }
            }
            params.put("args.path", path);
            if (_noAppJs != null) {
                params.put("args.noappjs", _noAppJs);
            }
            // Backups are skipped unless the backup switch was given, so args.nobackup is passed
            // by default.
            if (!_backup) {
                params.put("args.nobackup", "true");
            }
            if (_noFramework) {
                params.put("args.noframework", true);
            }
            if (_fromTouch) {
                params.put("args.fromTouch", _fromTouch);
            }
            return params;
        }

        /**
         * Does nothing when recursion is prevented, as install sets it. With a path, or with no
         * specifier, it runs the framework upgrade for the app's framework key and then adjusts
         * app.json from the old version to the one returned. With only a specifier, that framework
         * must already be listed in workspace.json, and the app's framework is replaced with that
         * entry.
         */
        private void upgradeFrameworkOnly() {
            if (!_preventRecursion) {
                FrameworkCommands.UpgradeCommand fwUpgradeCmd = getSenchaCommand().createFramework().createUpgrade();
                if (!StringUtil.isNullOrEmpty(this.getPath()) || frameworkSpecifier() == null) {
                    fwUpgradeCmd.attach(AppCommands.this, "upgrade");
                    fwUpgradeCmd.overrideBuildEnvironment(this.getBuildEnvironment().getWorkspaceEnvironment());
                    String fwKey = this.getBuildEnvironment().getPrefixedConfigProperty("framework");
                    fwUpgradeCmd.setAppPath(this.getBuildEnvironment().getDirectory());
                    fwUpgradeCmd.setMaybeAddAsNew(true);
                    Model.LocalFrameworkDescriptor updatedFramework = fwUpgradeCmd.execute(fwKey, this.getPath(), null);
                    Configuration config = this.getConfiguration();
                    Version fromFrameworkVer = new Version(Version.cleanVersionString(StringUtil.defaultString(config.get("app.framework.version", String.class), config.get("framework.version", String.class), "0.0.0.0")));
                    transformAppJson(config, fromFrameworkVer, updatedFramework.getVersion());
                } else {
                    File workspaceJson = this.getBuildEnvironment().getWorkspaceEnvironment().getFile("workspace.json");
                    Model.Workspace workspaceModel = Model.Workspace.load(workspaceJson);
                    String fwKey = frameworkSpecifier().getName();
                    if (!workspaceModel.getFrameworks().containsKey(fwKey)) {
                        throw new ExArg("Framework " + fwKey + " is not present in this workspace").raise();
                    }
                    fwUpgradeCmd.replaceFramework(this.getBuildEnvironment().getAppEnvironment(),
                            workspaceModel.getFrameworks().get(frameworkSpecifier().getName()));
                }
            }
        }

        /**
         * Makes two independent text edits to app.json for "ext" apps. Crossing 5.0.0 inserts a
         * "framework" entry after the first brace when it is missing and sets _fromExt4 either
         * way. Crossing 6.0.0 inserts "toolkit": "classic" in the same way. Example: 4.2 to 6.2
         * applies both, and because each insert goes right after the first brace, toolkit ends up
         * above framework. An upgrade that lands exactly on 5.0.0 changes nothing, because
         * isGreaterThan is strict.
         */
        private void transformAppJson(Configuration config, Version fromFrameworkVer, Version toFrameworkVer) {
            if ("ext".equals(config.get("app.framework")) && fromFrameworkVer.isLessThan("5.0.0") && toFrameworkVer.isGreaterThan("5.0.0")) {
                //if app.json doesn't have a framework and is ext 4 app, then write it in.
                try {
                    File appJson = new File(PathUtil.join((String) config.get("app.dir"), "app.json"));
                    String appJsonContents = FileUtils.readFileToString(appJson);
                    boolean writeUpdate = false;
                    if (!appJsonContents.contains("\"framework\":")) {
                        appJsonContents = appJsonContents.replaceFirst("\\{", "\\{\n" +
                                "    /**\n" +
                                "     * The Sencha Framework for this application: \"ext\" or \"touch\"." +
                                "     */\n" +
                                "    \"framework\": \"ext\",\n");
                        writeUpdate = true;
                    }
                    if (writeUpdate) {
                        FileWriter writer = new FileWriter(appJson);
                        writer.write(appJsonContents);
                        writer.close();
                    }
                    // Set even when app.json already named a framework, so the follow-up warning
                    // in execute still appears for any crossing from below 5.0.0.
                    _fromExt4 = true;
                } catch (IOException e) {
                    // A read or write failure only logs a warning; the upgrade carries on without
                    // the edit.
                    _logger.warn("Cannot update app.json to specify a framework, specify it manually and try again.");
                }
            }
            
            if ("ext".equals(config.get("app.framework")) && fromFrameworkVer.isLessThan("6.0.0") && toFrameworkVer.isGreaterThan("6.0.0")) {
                try {
                    File appJson = new File(PathUtil.join((String) config.get("app.dir"), "app.json"));
                    String appJsonContents = FileUtils.readFileToString(appJson);
                    boolean writeUpdate = false;
                    // The second step reads app.json again, so it sees the framework entry written
                    // by the first step when both crossings apply.
                    if (!appJsonContents.contains("\"toolkit\":")) {
                        appJsonContents = appJsonContents.replaceFirst("\\{", "\\{\n" +
                                "    /**\n" +
                                "     * The toolkit to use. Select either \"classic\" or \"modern\".\n" +
                                "     */\n" +
                                "    \"toolkit\": \"classic\",\n");
                        writeUpdate = true;
                    }
                    if (writeUpdate) {
                        FileWriter writer = new FileWriter(appJson);
                        writer.write(appJsonContents);
                        writer.close();
                    }
                } catch (IOException e) {
                    _logger.warn("Cannot update app.json to specify a toolkit or framework, specify it manually and try again.");
                }
            }
        }

        @Override
        public void validateCurrentConfig() {
            if (!new File(".senchasdk").exists()) {
                //Validation is skipped when a .senchasdk file is present
                super.validateCurrentConfig();
            }
        }
    }

    /**
     * Loads the application's page at a URI with DynamicDependencyResolver, formats the
     * dependencies it finds in the chosen mode, and writes the text to the output file.
     */
    @Private
    @Doc("Generate dependencies in the loading order for the given app.")
    public class ResolveCommand extends BaseSenchaCommand {

        private String _uri;
        private String _outputFile;

        @Doc("The file path to write the results to.")
        public void setOutputFile(String file) {
            _outputFile = file;
        }

        @Doc("The line template for generating filenames as text (e.g. <script src=\"{0}\"></script>)")
        public void setTpl(String tpl) {
            _tpl = tpl;
        }

        @Doc("The URI to the application\\'s HTML document")
        public void setUri(String uri) {
            _uri = uri;
        }

        @Doc("the page to load")
        public String getUri() {
            return _uri;
        }

        @Doc("the output file for the dynamic dependency info")
        public String getOutputFile() {
            return _outputFile;
        }

        @Required
        @Doc("The formatting mode for the output content")
        public void setMode(DependencyFormatMode mode) {
            _mode = mode;
        }

        @Doc("causes json output to be formatted human-readable (default is true)")
        public void setReadable(boolean enable) {
            _readable = enable;
        }

        public boolean getReadable() {
            return _readable;
        }

        public void execute(@Configures("uri") String uri,
                @Configures("output-file") String output) {
            // Fails unless the command runs inside an application, before any argument is applied.
            this.mustGetAppEnvironment();

            //Update the uri property if provided at runtime
            if (!StringUtil.isNullOrEmpty(uri)) {
                this.setUri(uri);
            }
            if (!StringUtil.isNullOrEmpty(output)) {
                this.setOutputFile(output);
            }

            //convert the uri string to a file uri if it is not already
            if (!StringUtil.isNullOrEmpty(uri) && !uri.startsWith("http:/") && !uri.startsWith("https:/")
                    && !uri.startsWith("file:/")) {
                _uri = String.format("file:///%s", PathUtil.getAbsolutePath(uri));
            }

            if (!StringUtil.isNullOrEmpty(_outputFile)) {
                PathUtil.getAbsolutePath(_outputFile);
            }

            DynamicDependencyResolver resolver = new DynamicDependencyResolver();
            resolver.setUri(_uri);

            List<DynamicDependency> deps = resolver.getDependencies();
            DynamicDependencyFormatter formatter = getFormatter();
            formatter.setReadable(this.getReadable());
            // The template, with "{0}" as its default, is handed to every formatter, along with
            // the readable flag that defaults to true.
            formatter.setTpl(_tpl);
            String formatted = formatter.formatDependencies(deps);
            String outFile = PathUtil.getCanonicalPath(_outputFile);

            if (_append) {
                _logger.info("Appending formatted dependency info to {}", outFile);
                FileUtil.appendFile(outFile, formatted);
            } else {
                _logger.info("Writing formatted dependency info to {}", outFile);
                FileUtil.writeFile(outFile, formatted);
            }
        }

        /**
         * Maps each format mode to a fresh formatter; the mode switch is required, and the default
         * branch throws ExBuild for any value not listed.
         */
        private DynamicDependencyFormatter getFormatter() {
            switch (_mode) {
                case Filenames:
                    return new FileNameFormatter();
                case Json:
                    return new JsonFormatter();
                case XTemplate:
                    return new XTemplateFormatter();
                case References:
                    return new ExternalReferenceFormatter();
                default:
                    throw new ExBuild("The 'mode' argument was either unspecified or unsupported.").raise();
            }
        }

        private String _tpl = "{0}";
        private DependencyFormatMode _mode;
        private boolean _append;
        private boolean _readable = true;
    }

    /**
     * Chooses the formatter that ResolveCommand uses for its output.
     */
    public static enum DependencyFormatMode {

        @Doc("Produces path information from detected dynamic dependencies")
        Filenames,
        @Doc("Produces a json encoded data structure from the detected dependencies")
        Json,
        @Doc("Applies an XTemplate string to each detected dependency, with {path} and {class} as available variables")
        XTemplate,
        @Doc("produces a json data structure compatible with the 'sencha compile load-refs' command")
        References;
    }

    /**
     * Runs "app-publish" with the build command's selection and parameters, but only for the first
     * selected descriptor.
     */
    @Doc("Publishes an application version to Sencha Web Application Manager.")
    public class PublishCommand extends BuildCommand {

        public PublishCommand() {
            super();
            this.firstBuildOnly(true);
        }

        @Override
        public String getTargetName() {
            return "app-publish";
        }
    }

    /**
     * Rewrites the app's bootstrap metadata for each selected descriptor. It defaults to the
     * development environment. The first unmatched positional argument becomes the metadata file,
     * and a second one throws ExArg. When requested, it first forces required packages to be
     * extracted again.
     */
    @Doc("Updates the application metadata (aka \"bootstrap\") file")
    public class RefreshCommand extends BaseMultiBuildCommmand {

        private String _metadataFile;
        private String _basePath;
        private String _appDir;
        private boolean _upgradePackages;
        private BuildDescriptor _current;

        public RefreshCommand() {
            super();
            this.setEnvironment("development");
        }

        public String getMetadataFile() {
            return _metadataFile;
        }

        @Doc("The output filename for the js file containing the manifest metadata")
        public void setMetadataFile(String filename) {
            _metadataFile = filename;
        }

        public String getBasePath() {
            return _basePath;
        }

        @Doc("The base path to use to calculate relative path information. Defaults to index.html directory")
        public void setBasePath(String basepath) {
            _basePath = basepath;
        }

        public String getAppDir() {
            return _appDir;
        }

        @ConfigKey("app.dir")
        public void setAppDir(String dir) {
            _appDir = dir;
        }

        /**
         * The base path becomes the page file's folder, or the path itself when it is a directory.
         * Example: "/a/index.html" gives "/a". Whichever of this or setBasePath runs last wins.
         */
        @ConfigKey("app.page.file")
        public void setAppPageFile(String dir) {
            File file = PathUtil.getCanonicalFile(dir);
            if (!file.isDirectory()) {
                file = file.getParentFile();
            }
            _basePath = file.toString();
        }
        
        @Doc("Update required packages from remote repositories")
        public void setPackages(boolean enable) {
            _upgradePackages = enable;
        }
        
        public boolean getPackages() {
            return _upgradePackages;
        }

        @Override
        protected boolean processPositionalArg(String arg, int position) {
            boolean handled = super.processPositionalArg(arg, position);
            if (!handled) {
                if (StringUtil.isNullOrEmpty(_metadataFile)) {
                    this.setMetadataFile(arg);
                    return true;
                }
                throw new ExArg("Found extra positional argument {0}", arg);
            }
            return false;
        }

        @Syntax("[theme|locale|build]... [metadata-file]")
        public void execute(String... args) {
            this.processArgs(args);
            List<BuildDescriptor> selected = this.getSelectedBuilds();
            if (selected.size() == 0) {
                throw new ExState("No build descriptors selected");
            }
            for (BuildDescriptor build : selected) {
                _current = build;
                String buildId = StringUtil.defaultString(build.getBuildId(), "default");
                _logger.info("Processing Build Descriptor : {}", buildId);
                // The custom build environment is reloaded for the descriptor, forced extraction
                // is turned on, and the required packages are requested before the refresh target
                // runs.
                if (_upgradePackages) {
                    _logger.info("Refreshing packages for build : {}", buildId);
                    CustomEnvDescriptor env = this.reloadCustomBuildEnvironment();
                    AppEnvironment appEnv = env.getBuildEnvironment().mustGetAppEnvironment();
                    WorkspaceRepository repo = appEnv.getWorkspaceRepository();
                    repo.setForcePackageExtract(_upgradePackages);
                    appEnv.getRequiredPackages();
                }
                this.doExecute(getTargetName());
            }
        }

        protected String getTargetName() {
            return "app-refresh";
        }

        @Override
        protected Map<String, Object> getParameters() {
            Map<String, Object> params = super.getParameters();
            // Defaults: the metadata file is bootstrap.js in the app directory, and the base path
            // is the app directory.
            String metadataFile = StringUtil.isNullOrEmpty(_metadataFile) ? PathUtil.join(_appDir, "bootstrap.js") : _metadataFile;
            String base = StringUtil.isNullOrEmpty(_basePath) ? _appDir : _basePath;
            params.clear();
            params.put("args.metadatafile", PathUtil.getAbsolutePath(metadataFile));
            params.put("args.basepath", PathUtil.getAbsolutePath(base));
            AppEnvironment app = mustGetAppEnvironment();
            // Bootstrap JS and CSS files are turned into paths relative to the base and joined
            // with commas. Example: base "/a" and "/a/lib/x.js" give "lib/x.js".
            Func<String, String> func = new Func<String, String>() {
                @Override
                public String map(String input) {
                    return PathUtil.getRelativePath(base, input);
                }
            };
            params.put("args.js.resources",
                    CollectionUtil.wrap(app.getBootstrapJsFiles()).transform(func)
                    .join(","));
            params.put("args.css.resources",
                    CollectionUtil.wrap(app.getBootstrapCssFiles()).transform(func)
                    .join(","));
            // Like the other commands, this swaps in the configuration for the descriptor being
            // refreshed while building the parameters.
            this.setConfiguration(this.loadConfigProps(_current));
            return params;
        }
    }

    public class ShowBuildsCommand extends BaseMultiBuildCommmand {

        public ShowBuildsCommand() {
            super();
        }

        public void execute() {
            // Lists every descriptor in the build set, whatever selectors were given; loading the
            // set still runs the ambiguity checks and can throw.
            BuildDescriptorSet builds = this.getBuildSet();
            for (BuildDescriptor build : builds.getBuilds()) {
                _logger.info("Build : id = {}, name = {}, theme = {}, locale = {}", build.getBuildId(), build.getBuildName(), build.getTheme(), build.getLocale());
            }
        }
    }

    /**
     * Turns the current directory into an application. It validates the options, initialises the
     * workspace, reloads the build environment and picks a framework specifier, either reusing a
     * matching workspace framework or adding the given one. It then generates the app into the
     * current directory.
     */
    @Doc("Initializes the current directory as a Sencha Cmd application.")
    public class InitCommand extends BasePluginCommands.BasePluginCommand {

        private String _fwsDir;
        private String _name;
        private String _pathToExt;
        /**
         * Any value other than "true", in any case, is passed on as the starter directory,
         * including this default of "false".
         */
        private String _starterDir = "false";
        private String _templateName;

        @ConfigKey("sencha.sdk.path")
        @Doc("Path to directory with multiple framework versions to restore (if present in workspace.json)")
        public void setFrameworks(String fwsDir) {
            _fwsDir = fwsDir;
        }

        public String getFrameworks() {
            return _fwsDir;
        }

        @Required
        @Doc("The app name")
        public void setName(String name) {
            _name = name;
        }

        public String getName() {
            return _name;
        }

        @Doc("The path to the Ext JS framework to use")
        public void setExt(String pathToExt) {
            _pathToExt = pathToExt;
        }

        public String getStarterDir() {
            return _starterDir;
        }

        @Doc("Specifies the directory to use as the starter app template")
        public void setStarterDir(String starterDir) {
            _starterDir = starterDir;
        }

        public String getTemplateName() {
            return _templateName;
        }

        @Doc("Specifies a package name to use as the app template")
        public void setTemplateName(String templateName) {
            _templateName = templateName;
        }

        public void execute(@Configures("name") String appName) {
            validateEnvironment();

            //setup workspace
            WorkspaceCommands.InitCommand workspaceInitCmd = getSenchaCommand().createWorkspace().createInit();
            workspaceInitCmd.attach(this.getParent(), "init");
            // When a workspace path is already known, the workspace init works on that workspace
            // environment instead of a new one.
            if (StringUtils.isNotEmpty(AppCommands.this.getWorkspacePath())) {
                workspaceInitCmd.overrideBuildEnvironment(this.getBuildEnvironment().getWorkspaceEnvironment());
            }
            workspaceInitCmd.execute();

            // Reloaded so the workspace.json written by the init is read below.
            getSenchaCommand().loadBuildEnvironment();
            WorkspaceEnvironment we = getSenchaCommand().getBuildEnvironment().getWorkspaceEnvironment();
            Model.Workspace workspace = Model.Workspace.load(we.getFile("workspace.json"));
            boolean useAddFw = true;
            
            
            // A framework path is matched to a workspace entry: the "ext" key when its version is
            // the same, otherwise any entry with that version. When neither matches, the framework
            // is added and workspace.json is read again to find the new key.
            if (StringUtils.isNotEmpty(_pathToExt)) {
                //Add framework
                FrameworkEnvironment fwEnv = BuildEnvironment.load(
                        getConfiguration(), _pathToExt).getFrameworkEnvironment();
                //use ext as fw specifier if the workspace's ext framework has the same version
                if (workspace.getFrameworks() != null && workspace.getFrameworks().containsKey("ext") 
                        && fwEnv.getVersion().equals(workspace.getFrameworks().get("ext").getVersion())) {
                    frameworkSpecifier("ext");
                } else {
                    Model.LocalFrameworkDescriptor fwEntry = workspace.findFrameworkByVersion((fwEnv.getVersion()));
                    if (fwEntry != null) {
                        frameworkSpecifier(fwEntry.getKey());
                    }
                }
                if (frameworkSpecifier() == null) {
                    //We need to add the framework to the workspace
                    FrameworkCommands.AddCommand fwAddCmd = getSenchaCommand().createFramework().createAdd();
                    fwAddCmd.attach(getParent(), "init");
                    fwAddCmd.overrideBuildEnvironment(we);
                    fwAddCmd.execute(_pathToExt, null, null);
                    workspace = Model.Workspace.load(we.getFile("workspace.json"));
                    Model.LocalFrameworkDescriptor fwEntry = workspace.findFrameworkByVersion((fwEnv.getVersion()));
                    frameworkSpecifier(fwEntry.getKey());
                    // The framework was just added here, so false is passed to
                    // useFrameworkAddCommand for the generate step.
                    useAddFw = false;
                }
            }

            //Generate the app from the starter
            GeneratorCommands.AppCommand generateAppCmd = getSenchaCommand().createGenerate().createApp();
            generateAppCmd.attach(getParent(), "init");
            generateAppCmd.frameworkSpecifier(frameworkSpecifier());
            generateAppCmd.toolkitSpecifier(toolkitSpecifier());
            generateAppCmd.useFrameworkAddCommand(useAddFw);
            generateAppCmd.useExistingWorkspace(true);
            if (!"true".equalsIgnoreCase(_starterDir)) {
                generateAppCmd.setStarter(_starterDir);
            }
            generateAppCmd.setTemplate(_templateName);
            _logger.debug("Invoking: sencha generate app -" + frameworkSpecifier() + " " + "-" + toolkitSpecifier() + " " + appName + " " + ".");
            // The app is generated into the current directory as the command resolves it, using
            // the name given.
            generateAppCmd.execute(appName, getSenchaCommand().resolveFile(".").getPath());
        }

        /**
         * A frameworks directory that is itself a framework is used as the framework path when
         * none was given. Running inside an existing application is refused. The other problems
         * are collected on a stack.
         */
        private void validateEnvironment() {
            if (StringUtils.isNotEmpty(_fwsDir) && StringUtils.isEmpty(_pathToExt)) {
                if (FrameworkEnvironment.recognize(new File(_fwsDir))) {
                    _pathToExt = _fwsDir;
                    _fwsDir = null;
                }
            }
            if (StringUtils.isNotEmpty(AppCommands.this.getApplicationPath())) {
                throw new ExState("Directory is already part of an application. Consider running 'sencha app install'");
            }
            Stack<String> errs = new Stack<String>();
            if (StringUtils.isEmpty(_pathToExt) && frameworkSpecifier() == null) {
                errs.push("You need to specify a framework (e.g. -ext=/path/to/ext). See 'sencha help app init' for help.");
            } else if (StringUtils.isNotEmpty(_pathToExt) && frameworkSpecifier() != null) {
                errs.push("Can't simultaneously specify a framework key and a path to ext.");
            }
            if (StringUtils.isNotEmpty(_fwsDir)) {
                if (!new File(_fwsDir).isDirectory()) {
                    errs.push("Directory " + _fwsDir + " does not exist.");
                }
            }
            if (_pathToExt != null) {
                if (!FrameworkEnvironment.recognize(new File(_pathToExt))) {
                    errs.push("Directory " + _pathToExt + " does not contain a valid framework.");
                } else {
                     FrameworkEnvironment fwEnv = BuildEnvironment.load(
                        getConfiguration(), _pathToExt).getFrameworkEnvironment();
                    if (fwEnv.getVersion().isGreaterThan("6") && toolkitSpecifier() == null) {
                        errs.push("You need to specify a toolkit --classic, --modern or --universal.");
                    }
                }
            }
            // Errors come off the stack last-in first-out. Every error but the last one popped is
            // logged, and that last one, the first pushed, is thrown. Example: errors A then B log
            // B and throw A.
            while (errs.size() > 0) {
                if (errs.size() <= 1) {
                    throw new ExState(errs.pop());
                } else {
                    _logger.error(errs.pop());
                }
            }

            // With both a specifier and a frameworks directory, the directory is used as the
            // framework path when it is itself a framework that meets the specified version, or
            // when no version was given. Otherwise its subdirectories are searched.
            if ((frameworkSpecifier() != null) && StringUtils.isNotEmpty(_fwsDir)) {
                if (FrameworkEnvironment.recognize(new File(_fwsDir))
                        && (frameworkSpecifier().getSpecifiedVersion() == null
                        || BuildEnvironment.load(getConfiguration(), _fwsDir).getVersion()
                        .isGreaterThanOrEqualTo(frameworkSpecifier().getSpecifiedVersion()))) {
                    frameworkSpecifier((VersionedName) null);
                    _pathToExt = _fwsDir;
                    _fwsDir = null;
                } else {
                    //determine the correct framework to use
                    Map<Version, FrameworkEnvironment> versions = new HashMap<Version, FrameworkEnvironment>();
                    File[] subDirs = new File(_fwsDir).listFiles((FileFilter) DirectoryFileFilter.INSTANCE);
                    FrameworkEnvironment fw = null;
                    if (subDirs != null) {
                        // The first subdirectory found with a version at or above the specified
                        // one wins and stops the search. Subdirectories that fail to load are
                        // skipped. Example: a specified 6.1 with 6.0.1 and 6.2.0 present picks
                        // 6.2.0.
                        for (File subDir : subDirs) {
                            if (FrameworkEnvironment.recognize(subDir)) {
                                try {
                                    BuildEnvironment be = FrameworkEnvironment.load(new Configuration(), subDir);
                                    if (be != null) {
                                        try {
                                            FrameworkEnvironment fe = be.getFrameworkEnvironment();
                                            if (fe.getVersion().isGreaterThanOrEqualTo(frameworkSpecifier().getSpecifiedVersion())) {
                                                fw = fe;
                                                versions = null;
                                                break;
                                            }
                                            versions.put(fe.getVersion(), fe);
                                        } catch (Exception ignore) {
                                        }
                                    }
                                } catch (Exception ignore) {
                                }
                            }
                        }
                    }
                    // With no specified version, the highest version collected is chosen.
                    if (frameworkSpecifier().getSpecifiedVersion() == null
                            && versions != null
                            && versions.size() > 0) {
                        List<Version> list = new ArrayList<Version>(versions.keySet());
                        Collections.sort(list);
                        Version ver = list.get(list.size() - 1);
                        fw = versions.get(ver);
                    }
                    // Once a framework folder is found, its path replaces the specifier and the
                    // frameworks directory is cleared.
                    if (fw != null) {
                        frameworkSpecifier((VersionedName) null);
                        _pathToExt = fw.getDirectory();
                        _fwsDir = null;
                    }
                }
            }
        }

    }

    /**
     * Restores an app's scaffolding. It requires app.json with a name and a framework, runs a
     * shallow workspace install unless this is itself shallow, and checks that the framework is in
     * the workspace. It then runs an app upgrade to that framework with recursion prevented and
     * the app's minimal mode kept.
     */
    @Doc("Repopulate the missing pieces of a Sencha Cmd app scaffold")
    public class InstallCommand extends BaseSenchaCommand {

        private String _fwsDir;

        @ConfigKey("sencha.sdk.path")
        @Doc("Path to directory with multiple framework versions to restore (if present in workspace.json)")
        public void setFrameworks(String fwsDir) {
            _fwsDir = fwsDir;
        }

        public String getFrameworks() {
            return _fwsDir;
        }

        private boolean _shallow;

        @Private
        public void setShallow(boolean shallow) {
            _shallow = shallow;
        }

        public void execute(@Configures("frameworks") String frameworks) {
            //Use the given frameworks directory, falling back to the configured one
            this.setFrameworks(StringUtil.defaultString(frameworks, _fwsDir));
            // The target directory is resolved through the command's own file resolution before
            // app.json is looked up.
            this.setTargetDirectory(getSenchaCommand().resolveFile(this.getTargetDirectory()).toString());
            
            File target = new File(this.getTargetDirectory(), "app.json");
            target = PathUtil.getCanonicalFile(target);
            if (!target.isFile()) {
                throw new ExState("No app.json file found at {0}. Run 'sencha app init' first.", target.toString());
            }
            

            //Get the app name, and framework
            AppEnvironment appEnv = AppEnvironment.load(getConfiguration(), this.getTargetDirectory()).getAppEnvironment();
            if (StringUtils.isEmpty(appEnv.getModel().getName())) {
                throw new ExArg("Application name is not present on app.json");
            }
            if (StringUtils.isEmpty(appEnv.getModel().getFramework())) {
                throw new ExArg("Framework config is not present on app.json");
            }
            appEnv.getModel().getName();
            String frameworkName = appEnv.getModel().getFramework();
            //Run the 'sencha workspace install' command if not in shallow mode.
            if (!_shallow) {
                WorkspaceCommands.InstallCommand wsInstallCmd = getSenchaCommand().createWorkspace().createInstall();
                wsInstallCmd.attach(this.getParent(), "install");
                wsInstallCmd.setFrameworks(_fwsDir);
                wsInstallCmd.setShallow(true);
                wsInstallCmd.execute(null);
            }


            //Verify the framework key is present
            WorkspaceEnvironment we = getWorkspace();
            if (we == null) {
                throw new ExState("This directory is not part of a workspace.");
            }
            Model.Workspace workspaceModel = Model.Workspace.load(we.getFile("workspace.json"));
            // The framework check is skipped when workspace.json lists no frameworks map at all.
            if (workspaceModel.getFrameworks() != null && !workspaceModel.getFrameworks().containsKey(frameworkName)) {
                _logger.warn("Workspace may not be initialized properly, consider including the --frameworks switch.");
                throw new ExState("Framework '" + frameworkName + "' is not present in the current workspace. ");
            }


            UpgradeCommand upgradeAppCommand = AppCommands.this.createUpgrade();
            upgradeAppCommand.attach(AppCommands.this, "upgrade");
            upgradeAppCommand.frameworkSpecifier(frameworkName);
            // Preventing recursion makes the upgrade's framework-only step do nothing, and it also
            // adds the prevent-recursion flag to the nested generate workspace call.
            upgradeAppCommand.setPreventRecursion(true);
            upgradeAppCommand.setMinimal(appEnv.isMinimalMode());
            upgradeAppCommand.execute(null);
        }

        /**
         * Scans for a workspace from the current directory and returns it only when its
         * configuration has a non-empty workspace.dir; otherwise it returns null.
         */
        public WorkspaceEnvironment getWorkspace() {
            WorkspaceEnvironment we = WorkspaceEnvironment.scan(this.getBuildEnvironment().getCmdEnvironment(), getSenchaCommand().resolveFile("."));
            Configuration config = we == null ? new Configuration() : we.getConfig();
            String workspacePath = ObjectUtil.toStringNotEmpty(config.get("workspace.dir"));
            if (!StringUtils.isEmpty(workspacePath)) {
                return we.getWorkspaceEnvironment();
            }
            return null;
        }
        private String _targetDirectory = ".";

        public String getTargetDirectory() {
            return _targetDirectory;
        }

        public void setTargetDirectory(String targetDirectory) {
            _targetDirectory = targetDirectory;
        }
    }

    /*##########################################################################
     * Command Factory Methods
     * #########################################################################*/
    public AppBuildCommand createBuild() {
        // Each factory returns a new, unattached command; callers such as install and init attach
        // it to a parent before executing it.
        return new AppBuildCommand();
    }

    public CleanCommand createClean() {
        return new CleanCommand();
    }

    public RunCommand createRun() {
        return new RunCommand();
    }

    public EmulateCommand createEmulate() {
        return new EmulateCommand();
    }

    public PrepareCommand createPrepare() {
        return new PrepareCommand();
    }

    public WatchCommand createWatch() {
        return new WatchCommand();
    }

    public UpgradeCommand createUpgrade() {
        return new UpgradeCommand();
    }

    public ResolveCommand createResolve() {
        return new ResolveCommand();
    }

    public RefreshCommand createRefresh() {
        return new RefreshCommand();
    }

    public AppEachCommands createEach() {
        return new AppEachCommands();
    }

    public ExplainCommand createExplain() {
        return new ExplainCommand();
    }

    public PublishCommand createPublish() {
        return new PublishCommand();
    }

    public ShowBuildsCommand createShowBuilds() {
        return new ShowBuildsCommand();
    }

    public InitCommand createInit() {
        return new InitCommand();
    }

    public InstallCommand createInstall() {
        return new InstallCommand();
    }
}
