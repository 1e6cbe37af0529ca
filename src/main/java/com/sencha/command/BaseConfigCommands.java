/*
 * Holds the paths and names of the command, framework, workspace and application, each filled by a
 * setter tagged with the ConfigKey whose configuration value it stores. Plain getters return
 * whatever was set, which may be null. The mustGet methods throw ExState when the value is null or
 * empty, so a command that needs a framework, workspace or application context stops with a
 * readable message. No setter checks or derives any other field; each value stands alone.
 */
package com.sencha.command;

import com.sencha.cli.annotations.ConfigKey;
import com.sencha.exceptions.ExState;
import com.sencha.util.StringUtil;

/**
 * ===PUBLIC===
 */
public abstract class BaseConfigCommands extends BaseSenchaCommands {
    /**
     * Every field starts null and stays null until its ConfigKey setter is called.
     */
    private String _commandPath;
    private String _commandConfigPath;
    private String _frameworkPath;
    private String _frameworkConfigPath;
    private String _workspacePath;
    private String _workspaceConfigPath;
    private String _applicationPath;
    private String _applicationConfigPath;
    private String _frameworkName;
    private String _applicationName;


    /**
     * The key string in the annotation ties this setter to a configuration entry, so changing the
     * key changes which value lands here, while renaming the method does not.
     */
    @ConfigKey("cmd.dir")
    public void setCommandPath(String cmdPath) {
        _commandPath = cmdPath;
    }

    public String getCommandPath() {
        return _commandPath;
    }

    @ConfigKey("cmd.config.dir")
    public void setCommandConfigPath(String cmdPath) {
        _commandConfigPath = cmdPath;
    }

    public String getCommandConfigPath() {
        return _commandConfigPath;
    }

    @ConfigKey("framework.dir")
    public void setFrameworkPath(String frameworkPath) {
        _frameworkPath = frameworkPath;
    }

    public String getFrameworkPath() {
        return _frameworkPath;
    }

    /**
     * Treats null and the empty string alike: either one throws ExState, so a caller never gets an
     * empty path back.
     */
    public String mustGetFrameworkPath() {
        String path = getFrameworkPath();
        if (StringUtil.isNullOrEmpty(path)) {
            throw new ExState("Failed to determine framework path.  Please ensure this command was issued from " +
                    "either a framework or application directory");
        }
        return path;
    }

    @ConfigKey("framework.config.dir")
    public void setFrameworkConfigPath(String frameworkConfigPath) {
        _frameworkConfigPath = frameworkConfigPath;
    }

    public String getFrameworkConfigPath() {
        return _frameworkConfigPath;
    }

    @ConfigKey("workspace.dir")
    public void setWorkspacePath(String workspacePath) {
        _workspacePath = workspacePath;
    }

    public String getWorkspacePath() {
        return _workspacePath;
    }

    /**
     * Uses the same null-or-empty rule as mustGetFrameworkPath, but the message points only to an
     * application directory.
     */
    public String mustGetWorkspacePath() {
        String path = getWorkspacePath();
        if (StringUtil.isNullOrEmpty(path)) {
            throw new ExState("Failed to determine workspace path.  Please ensure this command was issued from " +
                    "an application directory.");
        }
        return path;
    }

    @ConfigKey("workspace.config.dir")
    public void setWorkspaceConfigPath(String workspaceConfigPath) {
        _workspaceConfigPath = workspaceConfigPath;
    }

    public String getWorkspaceConfigPath() {
        return _workspaceConfigPath;
    }

    @ConfigKey("app.dir")
    public void setApplicationPath(String appPath) {
        _applicationPath = appPath;
    }

    public String getApplicationPath() {
        return _applicationPath;
    }

    public String mustGetApplicationPath() {
        String path = getApplicationPath();
        if (StringUtil.isNullOrEmpty(path)) {
            throw new ExState("Failed to determine application path.  Please ensure this command was issued from " +
                    "an application directory.");
        }
        return path;
    }

    @ConfigKey("app.config.dir")
    public void setApplicationConfigPath(String appConfigPath) {
        _applicationConfigPath = appConfigPath;
    }

    public String getApplicationConfigPath() {
        return _applicationConfigPath;
    }

    @ConfigKey("framework.name")
    public void setFrameworkName(String name) {
        _frameworkName = name;
    }

    public String getFrameworkName() {
        return _frameworkName;
    }

    /**
     * False for a null or empty name; mustGetFrameworkName reuses this check, so both agree on
     * when a framework is present.
     */
    public boolean hasFramework() {
        String name = getFrameworkName();
        return !StringUtil.isNullOrEmpty(name);
    }

    /**
     * Throws ExState when hasFramework is false, so the returned name is never null or empty.
     */
    public String mustGetFrameworkName() {
        if (!hasFramework()) {
            throw new ExState("Failed to determine framework name.  Please ensure this command was issued from " +
                    "either a framework or application directory");
        }
        return getFrameworkName();
    }

    @ConfigKey("app.name")
    public void setApplicationName(String name) {
        _applicationName = name;
    }

    public String getApplicationName() {
        return _applicationName;
    }

    /**
     * Uses the same null-or-empty rule as the other mustGet methods and throws ExState rather than
     * returning an empty name.
     */
    public String mustGetApplicationName() {
        String name = getApplicationName();
        if (StringUtil.isNullOrEmpty(name)) {
            throw new ExState("Failed to determine application name.  Please ensure this command was issued from " +
                    "either a framework or application directory");
        }
        return name;
    }

}
