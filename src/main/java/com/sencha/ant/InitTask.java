/*
 * Prepares the Sencha Cmd environment inside an Ant build. Every current Ant property is copied
 * into a configuration, from which a build environment is loaded for a directory. The resulting
 * configuration is published back as Ant properties, with an optional name prefix. Finally, each
 * extension's command providers get their antlib resources defined as tasks.
 */
package com.sencha.ant;

import com.sencha.cli.CommandProvider;
import com.sencha.command.Sencha;
import com.sencha.command.environment.BuildEnvironment;
import com.sencha.command.environment.FrameworkEnvironment;
import com.sencha.command.extensions.Extension;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.Configuration;
import com.sencha.util.ObjectUtil;
import com.sencha.util.StringUtil;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.apache.tools.ant.AntClassLoader;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.PropertyHelper;
import org.apache.tools.ant.taskdefs.Taskdef;
import org.apache.tools.ant.types.Path;
import org.apache.tools.ant.types.Reference;
import org.slf4j.Logger;

public class InitTask extends BaseAntTask {
        private static final Logger _logger = SenchaLogManager.getLogger();

        public static final String SENCHA_INIT_PROP = "__x-sencha-initialized__";

        private String _dir;
        private String _prefix;

        public void setDir(String dir) {
                _dir = dir;
        }

        public void setPrefix(String prefix) {
                _prefix = prefix;
        }

        @Override
        public void doExecute() {
                Project proj = getProject();
                _logger.info("Initializing Sencha Cmd ant environment");

                // Defaults to the project's basedir when no dir attribute is given.
                String dir = _dir == null ? (getProject().getProperty("basedir")) : _dir;

                _logger.debug("Initialize Sencha Cmd{} in dir = {}", _prefix == null ? "" : (" with prefix = '" + _prefix + "'"), dir);

                Configuration initConfig = new Configuration();
                // Seeds the configuration with all Ant properties so the environment loader sees
                // the build's current settings.
                for (Object propName: proj.getProperties().keySet()) {
                        String pname = propName.toString();
                        String pval = proj.getProperty(pname);
                        initConfig.set(pname, pval, true);
                }

                if (_logger.isDebugEnabled()) {
                        initConfig.each(new Configuration.Each() {
                                public boolean each(String key, Object value) {
                                        _logger.debug("Initial Ant Value => {} : {}", key, value);
                                        return true;
                                }
                        });
                }

                // Require a framework environment
                initConfig.set("cmd.requireFramework", true);

                // Build the environment from the existing ant properties
                BuildEnvironment be = BuildEnvironment.load(initConfig, dir);

                // Prefer the package environment held by a framework environment
                if (be instanceof FrameworkEnvironment) {
                        // The switch happens only for a framework environment that actually holds
                        // a package environment; otherwise the loaded environment is used as is.
                        if (be.getPackageEnvironment() != null) {
                                be = be.getPackageEnvironment();
                        }
                }

                Configuration config = be.getConfig();
                // For application environments, skip.slice is set to 1 when the raw config has no
                // "slicer" key or its value is null. A non-null slicer value leaves skip.slice as
                // the config had it.
                if (be.isAppEnvironment()) {
                        Map<String, Object> json = be.getExpandedRawJsonConfig();
                        if (json.containsKey("slicer")) {
                                Object slicer = json.get("slicer");
                                if (slicer == null) {
                                        config.set("skip.slice", 1);
                                }
                        } else {
                                config.set("skip.slice", 1);
                        }
                }

                // Set ant properties from newly created config
                final String prefix = StringUtil.defaultString(_prefix);
                // setNewProperty never overrides existing properties, so values copied in from Ant
                // keep their original values. For example, with prefix "x." the key "app.name"
                // becomes "x.app.name", and with no prefix the keys are used as they are.
                final PropertyHelper propHelp = getPropertyHelper();
                if (_logger.isDebugEnabled()) {
                        // DEBUG
                        config.each(new Configuration.Each() {
                                public boolean each(String key, Object value) {
                                _logger.debug("New Config Value  => {} : {}", key, value);
                                return true;
                                }
                        });
                }

                config.each(new Configuration.Each() {
                        public boolean each(String key, Object value) {
                                propHelp.setNewProperty(prefix + key, ObjectUtil.toString(value));
                                return true;
                        }
                });

                // Every command provider of every extension is asked for an antlib resource, and
                // only a non-empty one leads to a taskdef.
                List<Extension> extensions = Sencha.getExtensionLoader().getExtensions();
                for (Extension ext : extensions) {
                        ServiceLoader<CommandProvider> sl = ServiceLoader.load(CommandProvider.class, ext.getExtensionClassLoader());
                        for (CommandProvider cp : sl) {
                                String extAntlib = cp.getAntlibResource();
                                if (!StringUtil.isNullOrEmpty(extAntlib)) {
                                        _logger.info("Adding antlib taskdef for {}", extAntlib);

                                        // One loader id per extension, so providers of the same
                                        // extension share a single class loader.
                                        String refId = "senchaloader-" + ext.getName();
                                        // The reference is created by id before the loader may
                                        // exist; it is resolved by name when the taskdef executes,
                                        // after addReference below.
                                        Reference loaderRef = new Reference(proj, refId);
                                        Taskdef def = (Taskdef) proj.createTask("taskdef");

                                        // Create the extension's class loader only once
                                        if (!proj.hasReference(refId)) {
                                                // The classpath holds all of the extension's jars,
                                                // and the new loader uses the extension's own class
                                                // loader as parent.
                                                List<String> paths = ext.getAllJarPaths();
                                                Path classPath = def.createClasspath();
                                                for (String path : paths) {
                                                        Path.PathElement el = classPath.createPathElement();
                                                        el.setLocation(new File(path));
                                                }

                                                AntClassLoader newLoader = new AntClassLoader(ext.getExtensionClassLoader(), proj, classPath);
                                                proj.addReference(refId, newLoader);
                                        }

                                        def.setLoaderRef(loaderRef);
                                        def.setResource(extAntlib);
                                        // Executing the taskdef loads the antlib resource through
                                        // the shared loader, defining its tasks in this project.
                                        def.execute();
                                }
                        }
                }
        }
}
