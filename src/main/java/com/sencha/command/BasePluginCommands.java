/*
 * Provides command bases that run a named target on a BuildEnvironment with a map of parameters.
 * Before normal dispatch, BasePluginCommand scans the arguments for a framework specifier and a
 * toolkit specifier. It removes each matched argument so later parsing never sees it. doExecute
 * then builds a CustomEnvDescriptor, reloading the build environment unless reload is disabled,
 * and passes its parameters and configuration to BuildEnvironment.execute. Subclasses extend
 * getParameters by calling super and adding args.name, args.filename or args.path.
 */
package com.sencha.command;

import com.sencha.cli.Arguments;
import com.sencha.command.environment.BuildEnvironment;
import com.sencha.command.environment.WorkspaceEnvironment;
import com.sencha.command.generator.GeneratorCommands;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.Configuration;
import com.sencha.util.PathUtil;
import com.sencha.util.StringUtil;
import com.sencha.util.VersionedName;
import com.sencha.util.functional.Func2;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;

/**
 * ===INTERNAL===
 *
 */
public abstract class BasePluginCommands extends BaseConfigCommands {
    /**
     * Keeps the detected framework and toolkit specifiers. Both detections and environment reload
     * are switched on by default.
     */
    public static class BasePluginCommand extends BaseSenchaCommand {
        private final Logger _logger = SenchaLogManager.getLogger();
        private VersionedName _frameworkSpecifier = null;
        private boolean _detectFrameworkArgument = true;
        private String _toolkitSpecifier = null;
        private boolean _detectToolkitArgument = true;
        private boolean _allowReload = true;

        /**
         * Stores the flag and returns the new value, so allowReload(false) yields false.
         */
        public boolean allowReload(boolean enable) {
            return _allowReload = enable;
        }

        public boolean allowReload() {
            return _allowReload;
        }


        /**
         * Bundles the parameters, configuration and build environment that doExecute hands to
         * BuildEnvironment.execute; each part can be replaced through its setter.
         */
        public static class CustomEnvDescriptor {
            private BuildEnvironment buildEnvironment;
            private Configuration config;
            private Map<String, Object> parameters;

            public CustomEnvDescriptor(Map<String, Object> params, Configuration cfg, BuildEnvironment be) {
                setBuildEnvironment(be);
                setConfig(cfg);
                setParameters(params);
            }

            public BuildEnvironment getBuildEnvironment() {
                return buildEnvironment;
            }

            public void setBuildEnvironment(BuildEnvironment buildEnvironment) {
                this.buildEnvironment = buildEnvironment;
            }

            public Configuration getConfig() {
                return config;
            }

            public void setConfig(Configuration config) {
                this.config = config;
            }

            public Map<String, Object> getParameters() {
                return parameters;
            }

            public void setParameters(Map<String, Object> parameters) {
                this.parameters = parameters;
            }
        }


        /**
         * With reload allowed, the result comes only from reloadCustomBuildEnvironment. Otherwise
         * the current build environment and configuration are reused as they are, together with a
         * fresh getParameters map.
         */
        protected CustomEnvDescriptor getCustomEnvDescriptor() {
            BuildEnvironment be = getBuildEnvironment();
            Map<String, Object> parameters = getParameters();
            Configuration config = getConfiguration();

            if (allowReload()) {
                return reloadCustomBuildEnvironment();
            }
            return new CustomEnvDescriptor(parameters, config, be);
        }

        /**
         * Calls validateCurrentConfig first so a subclass override can reject the configuration
         * before anything loads. It then loads a new BuildEnvironment from the current
         * configuration at the old environment's directory. getBuildEnvironment must return
         * non-null here, because its directory is read.
         */
        protected CustomEnvDescriptor reloadCustomBuildEnvironment() {
            validateCurrentConfig();
            Map<String, Object> params = getParameters();
            Configuration cfg = getConfiguration();
            BuildEnvironment be = getBuildEnvironment();
            be = BuildEnvironment.load(cfg, be.getDirectory());
            return new CustomEnvDescriptor(params, cfg, be);
        }

        /**
         * The target name is passed unchanged to BuildEnvironment.execute. Debug logging records
         * the environment's class name and directory before the call.
         */
        protected void doExecute(String target) {
            CustomEnvDescriptor env = getCustomEnvDescriptor();
            Map<String, Object> parameters = env.getParameters();
            Configuration config = env.getConfig();
            BuildEnvironment be = env.getBuildEnvironment();
            if (_logger.isDebugEnabled()) {
                _logger.debug("invoking {} on {} => {}", new Object[]{target, be.getClass().getSimpleName(), be.getDirectory()});
            }
            be.execute(target, parameters, config);
        }

        /**
         * Returns a new empty mutable map on each call, so subclasses can call super and add
         * entries without sharing state between calls.
         */
        protected Map<String, Object> getParameters() {
            return new HashMap<String, Object>();
        }

        /**
         * Empty hook run before a reload; subclasses override it to check the configuration.
         */
        public void validateCurrentConfig() {
        }

        public boolean detectFrameworkArgument() {
            return _detectFrameworkArgument;
        }

        public void detectFrameworkArgument(boolean detect) {
            _detectFrameworkArgument = detect;
        }

        /**
         * Returns null when detection is off or nothing matches. It scans the remaining arguments
         * from the start and stops at the first "and" or "then", so it never reaches a chained
         * command. Workspace framework keys are tried first, then ext, then touch. The first
         * matching argument is removed from args.
         */
        public String detectFrameworkSpecifier(Arguments args) {
            if (!detectFrameworkArgument()) {
                return null;
            }
            String specifier = null;
            int len = args.getRemainingCount();
            int offset = 0;
            Func2<String, String, String> argChecker = new Func2<String, String, String>() {
                @Override
                public String map(String framework, String arg) {
                    // strip off any '-' characters to support args such as -ext@4.0, -modern@6.5.0
                    while (arg.startsWith("-")) {
                        arg = arg.substring(1);
                    }
                    _logger.debug("checking arg {} for framework match {}", arg, framework);
                    if (!StringUtil.isNullOrEmpty(arg) && ((arg.equals(framework)) || arg.startsWith(framework + "@"))) {
                        // Only the text between the first and second @ becomes the version:
                        // ext@6@x splits into [ext, 6, x] and yields ext@6.
                        String[] parts = arg.split("@");
                        String version = GeneratorCommands.DEFAULT_SPECIFIER_VERSION;

                        if (parts.length > 1) {
                            version = parts[1];
                        }
                        return framework + "@" + version;
                    }
                    return null;
                }
            };
            String next = args.peek(offset);
            BuildEnvironment be = getBuildEnvironment();
            // fwKeys stays null when there is no build or workspace environment, and workspace key
            // matching is then skipped.
            Set<String> fwKeys = null;
            if (be != null) {
                WorkspaceEnvironment we = be.getWorkspaceEnvironment();
                if (we != null) {
                    fwKeys = we.getFrameworkKeys();
                }
            }
            while (offset < len && !"and".equals(next) && !"then".equals(next)) {
                boolean found = false;
                if (fwKeys != null) {
                    for (String fwKey : fwKeys) {
                        if (argChecker.map(fwKey, next) != null) {
                            args.remove(offset);
                            found = true;
                            specifier = next;
                            // strip off any '-' characters to support args such as -ext, -touch, -modern, -classic, -universal
                            while (specifier.startsWith("-")) {
                                specifier = specifier.substring(1);
                            }
                            break;
                        }
                    }
                }
                if (found) {
                    break;
                }
                // Here the argChecker result is kept, so a bare ext or touch gets the default
                // version. On a miss the assignment sets specifier back to null.
                if ((specifier = argChecker.map("ext", next)) != null) {
                    args.remove(offset);
                    break;
                } else if ((specifier = argChecker.map("touch", next)) != null) {
                    args.remove(offset);
                    break;
                }
                // offset advances only past arguments that did not match. Every removal breaks the
                // loop, so the shifted list is never read again.
                ++offset;
                next = args.peek(offset);
            }
            return specifier;
        }


        public boolean detectToolkitArgument() {
            return _detectToolkitArgument;
        }

        public void detectToolkitArgument(boolean detect) {
            _detectToolkitArgument = detect;
        }

        /**
         * Uses the same scanning and stop words as framework detection. It matches only an exact
         * classic, modern or universal after dashes are stripped, tried in that order, and removes
         * the matched argument.
         */
        public String detectToolkitSpecifier(Arguments args) {
            if (!detectToolkitArgument()) {
                return null;
            }
            String specifier = null;
            int len = args.getRemainingCount();
            int offset = 0;
            Func2<String, String, String> argChecker = new Func2<String, String, String>() {
                @Override
                public String map(String toolkit, String arg) {
                    // strip off any '-' characters to support args such as  -modern, -classic, -universal
                    while (arg.startsWith("-")) {
                        arg = arg.substring(1);
                    }
                    _logger.debug("checking arg {} for toolkit match {}", arg, toolkit);
                    if (!StringUtil.isNullOrEmpty(arg) && arg.equals(toolkit)) {
                        return toolkit;
                    }
                    return null;
                }
            };
            String next = args.peek(offset);
            while (offset < len && !"and".equals(next) && !"then".equals(next)) {
                if ((specifier = argChecker.map("classic", next)) != null) {
                    args.remove(offset);
                    break;
                }
                else if ((specifier = argChecker.map("modern", next)) != null) {
                    args.remove(offset);
                    break;
                }
                else if ((specifier = argChecker.map("universal", next)) != null) {
                    args.remove(offset);
                    break;
                }
                ++offset;
                next = args.peek(offset);
            }
            // If no argument matched, falls back to the configuration. When
            // buildenvironment.load.dir differs from app.dir, the first path segment after app.dir
            // is taken if it is a toolkit name. Example: app.dir /p/app with load dir
            // /p/app/modern/src gives [modern, src], so the result is modern. The load dir must
            // lie under app.dir and be set whenever app.dir is, since it is dereferenced and cut
            // at app.dir's length plus one.
            if (specifier == null) {
                Configuration config = getConfiguration();
                if (config.has("app.dir") && !config.get("buildenvironment.load.dir").equals(config.get("app.dir"))) {
                    String[] subtree =
                            config.get("buildenvironment.load.dir").toString()
                                    .substring(config.get("app.dir").toString().length() + 1)
                                    .split(Pattern.quote(File.separator));
                    if (subtree.length > 0 && (subtree[0].equals("classic")
                            || subtree[0].equals("modern") || subtree[0].equals("universal"))) {
                        specifier = subtree[0];
                    }
                }
            }
            return specifier;
        }


        /**
         * Detects the framework before the toolkit, each removing its matched argument, so
         * super.dispatch parses only what remains. A detected framework string is parsed into a
         * VersionedName.
         */
        @Override
        public void dispatch(Arguments arguments) {
            String fwSpec = detectFrameworkSpecifier(arguments);
            if (fwSpec != null) {
                _logger.debug("Detected framework specifier {}", fwSpec);
                frameworkSpecifier(fwSpec);
            }

            String toolkitSpec = detectToolkitSpecifier(arguments);
            if (toolkitSpec != null) {
                _logger.debug("Detected toolkit specifier {}", toolkitSpec);
                _toolkitSpecifier = toolkitSpec;
            }

            super.dispatch(arguments);
        }

        public VersionedName frameworkSpecifier() {
            return _frameworkSpecifier;
        }

        /**
         * Parses the string form with VersionedName.parse; the overload below stores an already
         * parsed VersionedName as given.
         */
        public void frameworkSpecifier(String frameworkSpecifier) {
            _frameworkSpecifier = VersionedName.parse(frameworkSpecifier);
        }

        public void frameworkSpecifier(VersionedName frameworkSpecifier) {
            _frameworkSpecifier = frameworkSpecifier;
        }

        public String toolkitSpecifier() {
            return _toolkitSpecifier;
        }

        public void toolkitSpecifier(String toolkitSpecifier) {
            _toolkitSpecifier = toolkitSpecifier;
        }


    }

    /**
     * Adds args.name, taken from the set name or else getDefaultName, and args.filename, which is
     * that name turned into a path.
     */
    public static class BaseNameCommand extends BasePluginCommand {
        private String _name;

        public String getName() {
            return _name;
        }

        public void setName(String name) {
            _name = name;
        }

        @Override
        protected Map<String, Object> getParameters() {
            Map<String, Object> params = super.getParameters();
            // The base getDefaultName returns null, so a subclass that needs a name when none is
            // set must override it.
            String name = StringUtil.defaultString(_name, getDefaultName());
            params.put("args.name", name);
            // Dots become File.separator before conversion to Unix path characters, so
            // app.view.Main maps to app/view/Main.
            params.put("args.filename", PathUtil.convertPathCharsToUnix(name.replace(".", File.separator)));
            return params;
        }

        protected String getDefaultName() {
            return null;
        }
    }

    /**
     * Adds args.path on top of the name entries from BaseNameCommand.
     */
    public static class BaseNamePathCommand extends BaseNameCommand {
        private String _path;
        private static final Logger _logger = SenchaLogManager.getLogger();

        public String getPath() {
            return _path;
        }

        public void setPath(String path) {
            _path = path;
        }

        @Override
        protected Map<String, Object> getParameters() {
            Map<String, Object> params = super.getParameters();

            String path = StringUtil.defaultString(_path, getDefaultPath());

            // Only the literal "." is redirected: inside an app environment it becomes the app
            // directory. Any other path is used as given before it is made absolute.
            if (".".equals(path)) {
                BuildEnvironment be = getBuildEnvironment();
                if (be != null && be.isAppEnvironment()) {
                    path = be.getDirectory();
                }
            }

            path = PathUtil.getAbsolutePath(path);

            params.put("args.path", path);
            _logger.debug("BaseNamePathCommand => args.path : {}", path);
            return params;
        }

        protected String getDefaultPath() {
            return ".";
        }
    }

    /**
     * Handles args.path like BaseNamePathCommand but adds no name entries and does not redirect
     * ".", so "." goes straight to PathUtil.getAbsolutePath.
     */
    public static class BasePathCommand extends BasePluginCommand {
        private String _path;

        public String getPath() {
            return _path;
        }

        public void setPath(String path) {
            _path = path;
        }

        @Override
        protected Map<String, Object> getParameters() {
            Map<String, Object> params = super.getParameters();
            String path = StringUtil.defaultString(_path, getDefaultPath());
            path = PathUtil.getAbsolutePath(path);

            params.put("args.path", path);
            _logger.debug("BasePathCommand => args.path : {}", path);
            return params;
        }

        protected String getDefaultPath() {
            return ".";
        }

        private static final Logger _logger = SenchaLogManager.getLogger();
    }
}
