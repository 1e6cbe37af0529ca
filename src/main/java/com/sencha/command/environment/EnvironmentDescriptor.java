/*
 * Builds a tree describing a workspace and the environments nested inside it, with field names
 * mapped to JSON keys for Gson. loadWorkspace loads the environment for a directory, finds its
 * workspace and scans from the workspace root. scan classifies a directory, loads its environment
 * and records its type, name, path and config data. walk then searches its subdirectories for
 * nested environments. Directories that match no environment type are not recorded but are
 * searched through.
 */
package com.sencha.command.environment;

import com.google.gson.annotations.SerializedName;
import com.sencha.util.Configuration;
import com.sencha.util.PathUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public class EnvironmentDescriptor {
    @SerializedName("name")
    private String _name;
    @SerializedName("type")
    private EnvironmentType _type;
    @SerializedName("path")
    private String _path;
    
    /**
     * Starts as an empty list, so addChild works without a null check.
     */
    @SerializedName("children")
    private Collection<EnvironmentDescriptor> _children = new ArrayList<EnvironmentDescriptor>();
    @SerializedName("config")
    private Map<String, Object> _config;

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    public EnvironmentType getType() {
        return _type;
    }

    public EnvironmentDescriptor setType(EnvironmentType type) {
        _type = type;
        return this;
    }

    public String getPath() {
        return _path;
    }

    public EnvironmentDescriptor setPath(String path) {
        _path = path;
        return this;
    }

    public Collection<EnvironmentDescriptor> getChildren() {
        return _children;
    }

    public void addChild(EnvironmentDescriptor child) {
        _children.add(child);
    }

    public Map<String, Object> getConfig() {
        return _config;
    }

    public void setConfig(Map<String, Object> config) {
        this._config = config;
    }

    /**
     * Returns null when the directory does not belong to a workspace.
     */
    public static EnvironmentDescriptor loadWorkspace(File dir) {
        BuildEnvironment be = BuildEnvironment.load(new Configuration(), dir);
        WorkspaceEnvironment we = be.getWorkspaceEnvironment();

        if (we == null) {
            return null;
        }

        return scan(new File(we.getDirectory()), we);
    }

    /**
     * Returns null for a directory that EnvironmentType does not recognize, which tells walk to
     * keep descending. The workspace root reuses the workspace object instead of loading again,
     * and its path is the absolute canonical path. Every other path is relative to the workspace
     * directory.
     */
    public static EnvironmentDescriptor scan(File dir, WorkspaceEnvironment workspace) {
        EnvironmentDescriptor desc = new EnvironmentDescriptor();
        desc.setType(EnvironmentType.getType(dir));

        if (desc.getType() == null) {
            return null;
        }

        BuildEnvironment be;
        if (PathUtil.getCanonicalPath(workspace.getDirectory()).equals(PathUtil.getCanonicalPath(dir))) {
            be = workspace;
        } else {
            be = workspace.load(dir, workspace.getInitialConfig());
        }
        String directory = PathUtil.getCanonicalPath(dir);
        String relPath = directory;
        if (be != workspace) {
            relPath = PathUtil.getRelativePath(workspace.getDirectory(), directory);
        }
        desc.setPath(relPath);
        desc.setName(be.getEnvironmentName());
        desc.setConfig(be.getConfig().getData());

        walk(desc, dir, workspace);

        return desc;
    }

    /**
     * A recognized subdirectory becomes a child and is searched only by its own scan, so each
     * environment attaches to its nearest recognized ancestor. For example, for
     * workspace/packages/foo, "packages" is unrecognized and is walked through, so foo becomes a
     * direct child of the workspace. Child order follows File.listFiles, whose order is
     * unspecified.
     */
    private static void walk(EnvironmentDescriptor desc, File dir, WorkspaceEnvironment workspace) {
        for (File f : dir.listFiles()) {
            if (f.isDirectory()) {
                EnvironmentDescriptor child = scan(f, workspace);
                if (child != null) {
                    desc.addChild(child);
                } else {
                    walk(desc, f, workspace);
                }
            }
        }
    }
}
