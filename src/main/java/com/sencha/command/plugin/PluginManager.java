/*
 * Manages Ant plugin scripts named *.plugin.xml and runs named targets across them. Each load or
 * scan submits a background task that snapshots the current configuration, parses the script and
 * runs its init-plugin target if it has one. The resulting futures are kept in run order.
 * getPlugins blocks on all of them and caches the resolved list until the next load. execute walks
 * that list forward or in reverse and either runs every plugin's supported targets or hands each
 * target only to the first plugin that supports it. apply and clear push property changes to every
 * resolved plugin.
 */
package com.sencha.command.plugin;

import com.sencha.ant.AntScript;
import com.sencha.exceptions.BasicException;
import com.sencha.exceptions.ExArg;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.CollectionUtil;
import com.sencha.util.Configurable;
import com.sencha.util.Configuration;
import com.sencha.util.StringUtil;
import com.sencha.util.ThreadUtil;
import com.sencha.util.functional.Func;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.regex.Pattern;

import org.slf4j.Logger;

public final class PluginManager implements Configurable {

    private static final Logger _logger = SenchaLogManager.getLogger();

    /**
     * Uses case-sensitive String.compareTo on bare names, so files within one scanned folder load
     * in a stable order.
     */
    private static final Comparator<File> _fileNameComparator = new Comparator<File>() {
        public int compare(File file1, File file2) {
            String name1 = file1.getName();
            String name2 = file2.getName();
            return name1.compareTo(name2);
        }
    };

    private static final FileFilter _pluginFileFilter = new FileFilter() {
        // At least one character must precede .plugin.xml, and case is ignored: Build.Plugin.XML
        // passes, while .plugin.xml alone fails.
        Pattern _pluginRe = Pattern.compile(".+\\.plugin\\.xml$", Pattern.CASE_INSENSITIVE);

        public boolean accept(File file) {
            if (file.isFile() && _pluginRe.matcher(file.getName()).matches()) {
                return true;
            }

            _logger.trace("Skipping file (not a plugin): {}", file);

            return false;
        }
    };

    /**
     * Pending loads in run order: load appends and loadFirst inserts at index 0.
     */
    private final List<Future<AntScript>> _plugins = new ArrayList<Future<AntScript>>();
    /**
     * Resolved cache of _plugins. Null means it must be rebuilt, so each change to _plugins resets
     * it.
     */
    private List<AntScript> _loadedPlugins = null;

    private Configuration _config;

    /**
     * Calling getPlugins here waits for every pending load to finish before any property is
     * applied.
     */
    public <T> PluginManager apply(Map<String, T> props) {
        for (AntScript plugin : getPlugins()) {
            plugin.apply(props);
        }

        return this;
    }

    /**
     * Only the map's keys are used.
     */
    public <T> PluginManager clear(Map<String, T> props) {
        return clear(props.keySet());
    }

    public PluginManager clear(Collection<String> props) {
        for (AntScript plugin : getPlugins()) {
            plugin.clear(props);
        }

        return this;
    }

    public PluginManager clear(String... props) {
        return clear(Arrays.asList(props));
    }

    @Override
    public Configuration getConfiguration() {
        return _config;
    }

    @Override
    public void setConfiguration(Configuration config) {
        _config = config;
    }

    public enum Direction {
        FORWARD,
        REVERSE
    }

    public enum Which {
        ALL,
        FIRST;

        public boolean isAll() {
            return this == ALL;
        }

        public boolean isFirst() {
            return this == FIRST;
        }
    }

    /**
     * With ALL, each plugin runs whatever subset of the full target list it supports. With FIRST,
     * targets already run are dropped before asking later plugins. For example, with targets a,b,
     * plugin 1 supports a and runs it, then plugin 2 is asked only about b, runs it, and the loop
     * stops. Any target left unhandled is logged and raised as an ExArg.
     */
    public PluginManager execute(Direction direction, Which which, String... targets) {
        boolean forwards = direction == Direction.FORWARD;

        String[] remainingTargets = targets;
        List<String> remainingList = new ArrayList<String>();
        // A null targets array leaves this list empty, so FIRST reports nothing missing.
        if (targets != null) {
            remainingList.addAll(Arrays.asList(targets));
        }

        if (which.isAll()) {
            _logger.debug("Invoking {} on all plugins...", StringUtil.join(targets, ","));
        }

        List<AntScript> plugins = getPlugins();
        int size = plugins.size();

        for (int index = 0; index < size; ++index) {
            // Reverse mode maps the counter onto the list from the end, so three plugins are
            // visited as 2, 1, 0.
            AntScript plugin = plugins.get(
                    forwards ? index : size - index - 1);

            String[] supportedTargets =
                    plugin.getSupportedTargets(remainingTargets);

            if (supportedTargets.length == 0) {
                _logger.debug("Skipping plugin ({}) - no supported targets: {}",
                        plugin.getAntFilePath(), StringUtil.join(remainingTargets, ","));
            } else {
                _logger.debug("Invoking plugin ({}) - supported targets: {}",
                        plugin.getAntFilePath(), StringUtil.join(supportedTargets, ","));

                plugin.execute(supportedTargets);

                if (which.isFirst()) {
                    remainingList.removeAll(Arrays.asList(supportedTargets));

                    if (remainingList.isEmpty()) {
                        break;
                    }

                    // Narrowing happens only under FIRST. Under ALL every plugin is asked about
                    // the original targets.
                    remainingTargets = remainingList.toArray(
                            new String[remainingList.size()]);
                }
            }
        }

        // Targets that no plugin supported are reported together, with singular or plural wording
        // chosen by the count.
        if (which.isFirst() && !remainingList.isEmpty()) {
            String message = StringUtil.join(remainingList, ",");

            if (remainingList.size() == 1) {
                message = "Target could not be executed (no plugin found): " + message;
            } else {
                message = "Some targets could not be executed (no plugin found): " + message;
            }

            _logger.error(message);

            new ExArg(message).raise();
        }

        return this;
    }

    public PluginManager execute(String... targets) {
        return execute(Direction.FORWARD, Which.ALL, targets);
    }

    public PluginManager executeReverse(String... targets) {
        return execute(Direction.REVERSE, Which.ALL, targets);
    }

    public PluginManager executeFirst(String... targets) {
        return execute(Direction.FORWARD, Which.FIRST, targets);
    }

    public PluginManager executeReverseFirst(String... targets) {
        return execute(Direction.REVERSE, Which.FIRST, targets);
    }

    /**
     * loadPlugin returns null for a missing file, and then nothing is queued and the cache is left
     * intact.
     */
    public PluginManager load(File file) {
        Future<AntScript> plugin = loadPlugin(file);

        if (plugin != null) {
            _plugins.add(plugin);
            _loadedPlugins = null;
        }

        return this;
    }

    public PluginManager loadFirst(File file) {
        Future<AntScript> plugin = loadPlugin(file);

        if (plugin != null) {
            _plugins.add(0, plugin);
            _loadedPlugins = null;
        }

        return this;
    }

    /**
     * Folders that don't exist are skipped. Within a folder, files load in name order and are
     * appended after any plugins already queued.
     */
    public PluginManager scan(File... dirs) {
        for (File dir : dirs) {
            if (!dir.exists()) {
                _logger.debug("Cannot scan for plugins - no such folder: {}",
                        dir.getAbsolutePath());
                continue;
            }

            _logger.debug("Scanning for plugins in folder: {}", dir.getAbsolutePath());

            // listFiles yields null when the folder can't be listed, for example when the path is
            // a regular file, and the null check below covers that case.
            File[] files = dir.listFiles(_pluginFileFilter);

            if (files != null && files.length > 0) {
                Arrays.sort(files, _fileNameComparator);
                for (File file : files) {
                    load(file);
                }
            }
        }

        return this;
    }

    /**
     * Each future is resolved in list order, and a failed load or init is rethrown through
     * BasicException.raise on the first call.
     */
    public List<AntScript> getPlugins() {
        if (_loadedPlugins == null) {
            _loadedPlugins = CollectionUtil.wrap(_plugins).transform(new Func<Future<AntScript>, AntScript>() {
                @Override
                public AntScript map(Future<AntScript> antScriptFuture) {
                    try {
                        return antScriptFuture.get();
                    } catch (Exception e) {
                        throw BasicException.raise(e);
                    }
                }
            });
        }

        return _loadedPlugins;
    }

    /**
     * setConfiguration must have been called before any load, because _config is read here on the
     * calling thread.
     */
    private Future<AntScript> loadPlugin(final File file) {
        if (!file.exists()) {
            _logger.debug("Plugin not found: {}", file.getAbsolutePath());
            return null;
        }

        // Make a snapshot of the config data
        final Configuration cfg = new Configuration();

        for (String key : _config.getData().keySet()) {
            _config.get(key);
        }
        cfg.setNewProperties(_config);

        // Loading runs on a background thread, and its errors surface only when getPlugins
        // resolves the future.
        Future<AntScript> future = ThreadUtil.submit(new Callable<AntScript>() {
            @Override
            public AntScript call() throws Exception {
                _logger.debug("Loading plugin: {}", file.getAbsolutePath());

                AntScript plugin = new AntScript()
                        .load(file).loadSenchaCmd().apply(cfg);

                // init-plugin, when the script defines it, runs once at load time, before any
                // execute call reaches this plugin.
                if (plugin.hasTarget("init-plugin")) {
                    _logger.debug("Initializing plugin...");

                    plugin.execute("init-plugin");
                }

                return plugin;
            }
        });

        return future;
    }
}
