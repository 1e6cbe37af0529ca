/*
 * Represents one extension directory: it builds a class loader over the jars in that directory and
 * every jar they name through manifest Class-Path entries, and it turns Ant script targets found
 * there into CLI commands. Jar discovery runs getJars, then the recursive getAllJarPaths, then
 * getAllUrls, and finally a URLClassLoader built over those URLs. The path list, URL list, default
 * loader and plugin manager are each built on first use and kept in fields, so later changes to
 * the directory are not picked up. The first extendCommands call scans the directory for plugins
 * using the configuration passed at that time.
 */
package com.sencha.command.extensions;

import com.sencha.ant.AntScript;
import com.sencha.cli.CommandFactory;
import com.sencha.cli.Commands;
import com.sencha.command.ant.AntCommandFactory;
import com.sencha.command.ant.AntCommandsFactory;
import com.sencha.command.plugin.PluginManager;
import com.sencha.exceptions.BasicException;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.CollectionUtil;
import com.sencha.util.Configuration;
import com.sencha.util.Locator;
import com.sencha.util.PathUtil;
import com.sencha.util.ReflectionUtil;
import com.sencha.util.StringUtil;
import com.sencha.util.functional.Action;
import com.sencha.util.functional.Filter;
import com.sencha.util.functional.Func;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.slf4j.Logger;

public class Extension {
    /**
     * The extension name is the last path element of the directory; the directory is not checked
     * for existence here.
     */
    public Extension(File directory) {
        _logger.debug("Loaded extension: {}", directory);
        _directory = directory;
        _name = _directory.getName();
    }

    public String getName() {
        return _name;
    }

    public File getAllVersionsDir() {
        return Locator.getAllVersionsDir("extensions", getName());
    }

    public File getDirectory() { return _directory; }

    public File getUserDir() {
        return Locator.getUserDir("extensions", getName());
    }

    public ClassLoader createExtensionClassLoader() {
        return createExtensionClassLoader(getClass().getClassLoader());
    }

    /**
     * Returns the raw Class-Path entries split on single spaces, still relative to the jar; for
     * example "Class-Path: lib/a.jar lib/b.jar" gives ["lib/a.jar", "lib/b.jar"]. A missing file,
     * a jar with no manifest or attribute, or any exception while reading all yield an empty list,
     * and errors are logged only at debug level.
     */
    public List<String> getJarsFromManifest(String jarFile) {
        List<String> jars = new ArrayList<String>();
        try {
            _logger.debug("loading manifest for jar {}", jarFile);
            if (!new File(jarFile).exists()) {
                _logger.debug("file did not exist");
                return jars;
            }
            JarFile jar = new JarFile(jarFile);
            try {
                Manifest mf = jar.getManifest();
                if (mf != null) {
                    Attributes attrs = mf.getMainAttributes();
                    String cp = attrs.getValue("Class-Path");
                    if (!StringUtil.isNullOrEmpty(cp)) {
                        _logger.debug("get value {} for manifest class path", cp);
                        Collections.addAll(jars, cp.split(" "));
                    }
                }
            }
            finally {
                // Closing in finally releases the jar handle even when reading the manifest
                // throws.
                jar.close();
            }
        }
        catch (Exception ex) {
            if (_logger.isDebugEnabled()) {
                _logger.debug("Error reading jar manifest (message : {})", ex.getMessage());
                _logger.debug(BasicException.stringify(ex));
            }
        }

        return jars;
    }

    public URL getJarUrlForFile(String file) {
        URL url = ReflectionUtil.getJarUrl(new File(file));
        _logger.debug("Add extension classpath entry '{}' : {}", getName(), url);
        return url;
    }

    /**
     * Only direct children whose names end in ".jar" (case-sensitive) are returned; subdirectories
     * are not searched.
     */
    public List<File> getJars() {
        _logger.debug("Scanning extensions directory {} for extensions", _directory.getAbsolutePath());
        return CollectionUtil.wrap(_directory.listFiles()).filter(new Filter<File>() {
            @Override
            public boolean test(File input) {
                if (input.getName().endsWith(".jar")) {
                    _logger.debug("Located {}", input.getAbsolutePath());
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Each manifest entry is joined to the canonical parent directory of the jar, so
     * /ext/foo/a.jar with entry "lib/b.jar" becomes /ext/foo/lib/b.jar.
     */
    public List<String> getManifestJars(String jarpath) {
        final File dir = PathUtil.getCanonicalFile(jarpath).getParentFile();
        return CollectionUtil.wrap(getJarsFromManifest(jarpath)).transform(new Func<String, String>() {
            @Override
            public String map(String i) {
                return PathUtil.join(dir.getAbsolutePath(), i);
            }
        });
    }

    /**
     * Depth-first expansion: the jar's own canonical path comes first, then each referenced jar
     * followed by its own references. A referenced jar that does not exist still gets its path
     * added, because only its manifest read is skipped. A jar reached through several manifests
     * appears once per reference.
     */
    private List<String> getAllJarPaths(final String jarpath) {
        final List<String> paths = new ArrayList<String>();
        paths.add(PathUtil.getCanonicalPath(jarpath));
        CollectionUtil.wrap(getManifestJars(jarpath)).apply(new Action<String>() {
            @Override
            public void process(String input) {
                paths.addAll(getAllJarPaths(input));
            }
        });
        return paths;
    }

    /**
     * Computed once over the top-level jars and cached, so jars added to the directory afterwards
     * are not included.
     */
    public List<String> getAllJarPaths() {
        if (_paths == null) {
            List<String> paths = new ArrayList<String>();
            for (File jar : getJars()) {
                paths.addAll(getAllJarPaths(PathUtil.getCanonicalPath(jar)));
            }
            _paths = paths;
        }
        return _paths;
    }

    /**
     * Each cached path is mapped through getJarUrlForFile, and the result is also cached, so both
     * lists stay fixed after the first call.
     */
    public List<URL> getAllUrls() {
        if (_urls == null) {
            List<URL> urls = new ArrayList<URL>();
            urls.addAll(CollectionUtil.wrap(getAllJarPaths()).transform(new Func<String, URL>() {
                @Override
                public URL map(String i) {
                    return getJarUrlForFile(i);
                }
            }));
            _urls = urls;
        }
        return _urls;
    }

    /**
     * Every call builds a new URLClassLoader over the same cached URL list, delegating to the
     * given parent.
     */
    public ClassLoader createExtensionClassLoader(ClassLoader parent) {
        List<URL> urls = getAllUrls();
        URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[urls.size()]), parent);
        return loader;
    }

    /**
     * Single shared loader for this extension, parented on the class loader that loaded this
     * class; ExtensionLoader uses it for service lookup.
     */
    public ClassLoader getExtensionClassLoader() {
        if (_extensionLoader == null) {
            _extensionLoader = createExtensionClassLoader();
        }
        return _extensionLoader;
    }

    /**
     * Path of the jar named after the directory, for example directory "foo" gives <canonical
     * dir>/foo.jar; whether it exists is not checked.
     */
    public String getJarPath() {
        return PathUtil.join(PathUtil.getCanonicalPath(_directory), _name + ".jar");
    }

    public void extendCommands(Commands commands) {
        extendCommands(commands, commands.getConfiguration());
    }

    /**
     * The plugin manager is created and scanned only on the first call, so the configuration
     * passed to later calls is ignored.
     */
    public void extendCommands(Commands commands, Configuration config) {
        if (_pluginManager == null) {
            _pluginManager = new PluginManager();
            _pluginManager.setConfiguration(config);
            _pluginManager.scan(_directory);
        }

        String baseName = commands.getCommandName(true);
        // Dots in the command name become dashes, so a base name "a.b" gives the prefix "a-b-",
        // and only targets starting with it are considered.
        String prefix = baseName.replaceAll("\\.", "-") + "-";
        for (AntScript script : _pluginManager.getPlugins()) {

            for (String targetName : script.getTargets()) {
                if (!targetName.startsWith(prefix)) {
                    continue;
                }

                String tail = targetName.substring(prefix.length());

                // if we have a dash then assume there is a sub command
                // e.g. compass-install
                int dash = tail.indexOf('-');
                // No further dash means a direct command, registered under the full target name.
                if (dash < 0) {
                    // command
                    commands.addCommands(new AntCommandFactory(script, targetName));
                    continue;
                }

                // This is a sub command so check if it already exists, otherwise
                // add the sub command.
                String name = tail.substring(0, dash);
                // Example: with prefix "a-b-", target "a-b-foo-bar" gives tail "foo-bar" and name
                // "foo". If no existing command matches "foo", a command group "a.b.foo" backed by
                // this script is added. Only the text before the first dash in the tail is used
                // here.
                boolean exists = false;
                for (CommandFactory commandFactory : commands.commands()) {
                    if (commandFactory.equalsName(name)) {
                        exists = true;
                        break;
                    }
                }

                if (!exists) {
                    // sub command not found

                    commands.addCommands(new AntCommandsFactory(script, baseName + "." + name));

                }
            }
        }
    }

    /* Static */
    final public static String JSON_FILENAME = "extension.json";
    /**
     * Shared logger for all extensions.
     */
    private final static Logger _logger = SenchaLogManager.getLogger();

    /**
     * Lazily built caches, null until first use; see getAllUrls, getAllJarPaths,
     * getExtensionClassLoader and extendCommands.
     */
    private List<URL> _urls;
    private List<String> _paths;
    private String _name;
    private File _directory;
    private ClassLoader _extensionLoader;
    private PluginManager _pluginManager;
}
