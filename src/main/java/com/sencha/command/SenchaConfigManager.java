/*
 * Loads the configuration of a build environment for a given directory, "." by default, and caches
 * it: the first getConfig call loads it, and later calls reuse it unless reload is true.
 */
package com.sencha.command;

import com.sencha.command.environment.BuildEnvironment;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.Configuration;

import org.slf4j.Logger;

/**
 * The SenchaConfigManager is a wrapper for reading other sencha projects build configurations.
 */
public class SenchaConfigManager {

    private static final Logger _logger = SenchaLogManager.getLogger();

    private String _targetDir;
    private Configuration _config = null;

    public SenchaConfigManager() {
        this(".");
    }

    public SenchaConfigManager(String targetPath) {
        _targetDir = targetPath;
    }

    public Configuration getConfig() {
        return getConfig(false);
    }

    public Configuration getConfig(boolean reload) {
        if (_config == null || reload) {
            // Each load starts from an empty Configuration, so no command-line values are mixed
            // in.
            _config = BuildEnvironment.load(new Configuration(), _targetDir).getConfig();
        }
        return _config;
    }
}
