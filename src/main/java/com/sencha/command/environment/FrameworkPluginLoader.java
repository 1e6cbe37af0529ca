package com.sencha.command.environment;

import com.sencha.logging.SenchaLogManager;
import com.sencha.util.Configuration;
import com.sencha.util.PathUtil;
import com.sencha.util.RegexUtil;
import com.sencha.util.Version;
import com.sencha.util.VersionRange;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

/**
 * This class knows how to resolve the correct override for the framework in
 * the specific version.
 */
public class FrameworkPluginLoader
{
    private static final Logger _logger = SenchaLogManager.getLogger();

    /**
     * A class that represents a specific override.
     */
    public static class Override
    {
        public String min;
        public String max;
        public String path;
    }

    private List<Override> touch = new ArrayList<Override>();
    private Override touchCurrent = null;

    private List<Override> ext = new ArrayList<Override>();
    private Override extCurrent = null;

    private Pattern _versionTest;

    public FrameworkPluginLoader() {
        _versionTest = RegexUtil.getInstance().get("\\d{1,5}\\.\\d{1,5}\\.\\d{1,5}(\\.\\d{1,5})?");
    }


    /**
     * Read a configuration objects and resolve the correct plugin override
     * to use.
     *
     * Firstly the plugins in the plugin folder for a framework are resolved by
     * version getting the 'current' one.
     *
     * Then the version of the framework is checked and will resolve if the
     * version in the specified range.
     *
     * If multiple matches will use the greatest version supported. If nothing
     * found, then will check if the framework config directory has a
     * plugin.xml, else default to 'current'.
     */
    public Override getOverride(Configuration config) {
        // Stays null when framework.name is unset, so callers must handle a null result.
        Override currOverride = null;

        // load the framework overrides in the application
        touch = loadOverrides("touch", config);
        // Both frameworks are always reloaded and stored in the fields, whichever framework the
        // config names.
        touchCurrent = getCurrent(touch);

        ext = loadOverrides("ext", config);
        extCurrent = getCurrent(ext);

        String frameworkName = config.get("framework.name", String.class);
        if (frameworkName != null) {
            String frameworkVersion = config.get("framework.version", String.class);
            // The cleaned value must be non-null, because the matcher below reads it.
            frameworkVersion = Version.cleanVersionString(frameworkVersion);

            Matcher match = _versionTest.matcher(frameworkVersion);

            _logger.debug("Resolving framework config overrides for '{}'", frameworkName);

            List<Override> overrides = new ArrayList<Override>();
            Override current = null;
            // Any other framework name leaves an empty list and a null current, so the result is
            // null or whatever the plugin.xml check gives.
            if ("touch".equals(frameworkName)) {
                overrides = touch;
                current = touchCurrent;
            } else if ("ext".equals(frameworkName)) {
                overrides = ext;
                current = extCurrent;
            }

            // A version that does not fully match the pattern skips range matching and falls back
            // to 'current'.
            if (match.matches()) {
                _logger.debug("Detected framework version {}", frameworkVersion);
                Version ver = new Version(frameworkVersion);
                for (Override o : overrides) {
                    // A plugin whose sencha.cfg lacks cmd.framework.version or
                    // cmd.framework.minver puts null bounds into this range.
                    VersionRange range = new VersionRange(o.min, o.max);
                    if (range.contains(ver)) {
                        if (currOverride == null) {
                            currOverride = o;
                            _logger.debug("Detected framework override at '{}'", o.path);
                        } else {
                            // When several ranges contain the version, the one with the greater
                            // max wins, e.g. 4.1-4.2 and 4.2-5.0 both containing 4.2.0 resolve to
                            // the 5.0 plugin. On equal maxes the first in directory order is kept.
                            Version max = new Version(o.max);
                            Version currMax = new Version(currOverride.max);
                            if (max.compareTo(currMax) > 0) {
                                _logger.debug("Detected framework override at '{}'", o.path);
                                currOverride = o;
                            }
                        }
                    }
                }

                // If nothing found - then simply check if the framework
                // config directory has a plugin.xml, else default to current.
                if (currOverride == null) {
                    String dir = config.get("framework.config.dir", String.class);
                    if (dir != null) {
                        // A plugin.xml in the config dir leaves the result null, so that file
                        // takes precedence over 'current'. If framework.config.dir is unset the
                        // result also stays null.
                        if (!(new File(dir, "plugin.xml")).exists()) {
                            _logger.debug("Did not find {}/plugin.xml - default to 'current'", dir);
                            currOverride = current;
                        }
                    }
                }
            } else {
                currOverride = current;
            }
        }

        return currOverride;
    }

    /**
     * A directory whose path ends in "current" wins at once. Otherwise the entry with the highest
     * max is chosen. Returns null for an empty list.
     */
    private Override getCurrent(List<Override> overrides) {
        Override current = null;
        for (Override o : overrides) {
            if (o.path.endsWith("current")) {
                current = o;
                return current;
            } else if (current == null) {
                current = o;
            } else {
                Version max = new Version(o.max);
                Version currMax = new Version(current.max);
                if (max.compareTo(currMax) > 0) {
                    current = o;
                }
            }
        }
        return current;
    }

    private List<Override> loadOverrides(String subdir, Configuration config) {
        // Resolve all the version directories
        List<Override> overrides = new ArrayList<Override>();
        String cmdPath = config.get("cmd.config.dir", String.class);
        // Yields <cmd.config.dir>/plugins/<subdir>, e.g. plugins/touch. Each subdirectory there
        // holding a sencha.cfg becomes one Override.
        String basePath = PathUtil.join(cmdPath, "plugins" , subdir);
        File dir = new File(basePath);

        if (dir.exists()) {
            // Only directories are listed. The order is whatever the file system returns, and that
            // order decides the ties in getOverride and getCurrent.
            File[] versions = dir.listFiles(new FileFilter() {
                public boolean accept(File pathname) {
                    return pathname.isDirectory();
                }

            });

            for (File pluginDir : versions) {
                File configFile = new File(pluginDir, "sencha.cfg");
                // Subdirectories without a sencha.cfg are skipped silently.
                if (configFile.exists()) {
                    Configuration cfg = new Configuration();
                    cfg.load(new File[] { configFile });

                    Override override = new Override();
                    override.path = PathUtil.getAbsolutePath(pluginDir);
                    override.max = cfg.get("cmd.framework.version", String.class);
                    override.min = cfg.get("cmd.framework.minver", String.class);

                    overrides.add(override);
                }
            }
        }
        return overrides;
    }
}
