/*
 * Collects resource input paths and global include and exclude patterns from command options, then
 * hands them to a ResourceManager that merges the matching files into one output directory. The
 * setters only fill fields. execute loads either the app or package model or the plain build
 * environment, then adds each path spec and the patterns. It then sets the destination, registers
 * the manager's paths with the shared CompileCommands, and finally merges.
 */
package com.sencha.command.compile;

import com.sencha.cli.annotations.Doc;
import com.sencha.cli.annotations.Required;
import com.sencha.command.environment.BuildEnvironment;
import com.sencha.command.environment.ResourceManager;
import com.sencha.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ResourceCommand extends BaseCompileCommand {

    /**
     * Path specs in the order setPath was called; the constructor creates the list empty, so
     * setPath may be called any number of times.
     */
    private List<ResourceManager.ResourcePathSpec> _resources;
    private String _includes;
    private String _excludes;
    private String _outputDir;
    private boolean _modelResources;

    @Doc ("adds a path to the resource input in the form ([...] is an optional part) -> path[,prefix[,includes[,excludes]]])")
    public void setPath(String path) {

        String[] parts = StringUtil.split(path, ",");
        // The spec gets only the path part before the first comma; the prefix, include and
        // exclude parts are split out here. For example "res,img,*.png" sets prefix "img" and
        // include "*.png".
        ResourceManager.ResourcePathSpec spec = new ResourceManager.ResourcePathSpec(parts[0]);

        if (parts.length > 1 && 
            !StringUtil.isNullOrEmpty(parts[1])) {

            spec.setPrefix(parts[1]);
        }

        if (parts.length > 2 && 
            !StringUtil.isNullOrEmpty(parts[2])) {

            spec.getIncludes().add(parts[2]);
        }

        // Only the first four comma parts are read; anything after the excludes part is dropped,
        // and each spec gets at most one include and one exclude pattern.
        if (parts.length > 3 && 
            !StringUtil.isNullOrEmpty(parts[3])) {

            spec.getExcludes().add(parts[3]);
        }

        _resources.add(spec);
    }

    @Doc("a comma separated list of glob patterns to include from all paths")
    public void setIncludes(String includes) {
        _includes = includes;
    }

    @Doc("a comma separated list of glob patterns to exclude from all paths")
    public void setExcludes(String excludes) {
        _excludes = excludes;
    }

    @Required
    @Doc("sets the output directory for the merged set of resources")
    public void setOutputDir(String dir) {
        _outputDir = dir;
    }

    @Doc("enables copying resorces defined in app / package.json 'resource' arrays")
    public void setModelResources(boolean enable) {
        _modelResources = enable;
    }

    public boolean getModelResources() {
        return _modelResources;
    }

    public ResourceCommand(CompileCommands commands) {
        super(commands);
        _resources = new ArrayList<ResourceManager.ResourcePathSpec>();
    }

    public void execute() {
        BuildEnvironment be = getBuildEnvironment();
        ResourceManager manager = new ResourceManager();

        // The model flag also changes which paths get registered below: watch paths in model mode,
        // the manager's plain paths otherwise.
        if (_modelResources) {
            manager.loadBuildEnvironmentModel(be);
        } else {
            manager.loadBuildEnvironment(be);
        }

        for (ResourceManager.ResourcePathSpec spec : _resources) {
            manager.addResourcePath(spec);
        }

        // Null or empty pattern strings are skipped, which leaves the manager with only the
        // per-path patterns given through setPath.
        if (!StringUtil.isNullOrEmpty(_includes)) {
            manager.addIncludes(_includes);
        }

        if (!StringUtil.isNullOrEmpty(_excludes)) {
            manager.addExcludes(_excludes);
        }

        manager.setDestination(_outputDir);

        CompileCommands commands = getCompileCommands();
        Collection<String> paths = _modelResources ? manager.getWatchPaths() : manager.getPaths();
        // Registration happens before mergeResources, so the compile commands already hold these
        // paths even if the merge then fails.
        for (String path : paths) {
            commands.registerResourcePath(path);
        }

        manager.mergeResources();
    }
}
