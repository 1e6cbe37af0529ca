/*
 * Command base that reaches shared state through its Sencha ancestor, found with
 * getParent(Sencha.class). The build environment, custom configuration, package repository and
 * file resolution are delegated to that ancestor. A per-command BuildEnvironment set by
 * overrideBuildEnvironment takes precedence over the parent's and also replaces this command's
 * configuration. The mustGet methods forward to whichever build environment is current.
 */
package com.sencha.command;

import com.sencha.cli.Command;
import com.sencha.command.environment.AppEnvironment;
import com.sencha.command.environment.AppOrPackageEnvironment;
import com.sencha.command.environment.BuildEnvironment;
import com.sencha.command.environment.FrameworkEnvironment;
import com.sencha.command.environment.PackageEnvironment;
import com.sencha.command.environment.WorkspaceEnvironment;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.pkg.LocalRepository;
import com.sencha.util.Configuration;
import com.sencha.util.PathUtil;

import java.io.File;

import org.slf4j.Logger;

/**
 * ===PUBLIC===
 */
public class BaseSenchaCommand extends Command {
    public Sencha getSenchaCommand() {
        return getParent(Sencha.class);
    }

    public Configuration getCustomConfiguration() {
        Sencha sencha = getSenchaCommand();

        // Returns null when there is no Sencha ancestor instead of failing.
        return (sencha == null) ? null : sencha.getCustomConfiguration();
    }

    public BuildEnvironment getBuildEnvironment() {
        // Without an override this needs a Sencha ancestor; unlike getCustomConfiguration, there
        // is no null check here.
        if (_buildEnvironment == null) {
            return getSenchaCommand().getBuildEnvironment();
        }
        return _buildEnvironment;
    }

    public LocalRepository getRepo(boolean mustBeInitialized) {
        return getSenchaCommand().getRepo(mustBeInitialized);
    }

    /**
     * Uses mustBeInitialized set to true.
     */
    public LocalRepository getRepo() {
        return getRepo(true);
    }

    /**
     * Stores the environment and switches this command's configuration to be.getConfig(), so later
     * configuration reads see the overriding environment's settings. be must not be null.
     */
    public void overrideBuildEnvironment(BuildEnvironment be) {
        _buildEnvironment = be;
        setConfiguration(be.getConfig());
    }

    public AppOrPackageEnvironment mustGetAppOrPackageEnvironment() {
        BuildEnvironment env = getBuildEnvironment();
        return env.mustGetAppOrPackageEnvironment();
    }

    public AppEnvironment mustGetAppEnvironment() {
        BuildEnvironment env = getBuildEnvironment();
        return env.mustGetAppEnvironment();
    }

    public PackageEnvironment mustGetPackageEnvironment() {
        BuildEnvironment env = getBuildEnvironment();
        return env.mustGetPackageEnvironment();
    }

    public FrameworkEnvironment mustGetFrameworkEnvironment() {
        BuildEnvironment env = getBuildEnvironment();
        return env.mustGetFrameworkEnvironment();
    }

    public WorkspaceEnvironment mustGetWorkspaceEnvironment() {
        BuildEnvironment env = getBuildEnvironment();
        return env.mustGetWorkspaceEnvironment();
    }

    /**
     * Without a Sencha ancestor, returns the canonical file for path; otherwise it uses the
     * ancestor's resolution.
     */
    public File resolveFile(String path) {
        Sencha sencha = getSenchaCommand();
        File file;
        if (sencha == null) {
            file = PathUtil.getCanonicalFile(new File(path));
        }
        else {
            file = sencha.resolveFile(path);
        }
        return file;
    }

    private static final Logger _logger = SenchaLogManager.getLogger();
    private BuildEnvironment _buildEnvironment;
}
