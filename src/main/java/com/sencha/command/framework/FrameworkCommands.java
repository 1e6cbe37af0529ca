/*
 * Implements the workspace framework subcommands list, remove, add, upgrade and restore as inner
 * command classes. They share a base class that holds the loaded workspace environment and the
 * parsed workspace.json model. Each execute loads the environment and model before calling helpers
 * that resolve paths against the workspace base directory. Entries in workspace.json and app.json
 * are changed by putting args.* values into the configuration and running a named build target.
 * UpgradeCommand combines RemoveCommand and AddCommand and then upgrades or re-keys applications,
 * and RestoreCommand runs UpgradeCommand for entries it can rebuild from a scanned directory.
 */
package com.sencha.command.framework;

import com.sencha.cli.annotations.Configures;
import com.sencha.cli.annotations.Doc;
import com.sencha.cli.annotations.Private;
import com.sencha.cli.annotations.Syntax;
import com.sencha.command.BasePluginCommands;
import com.sencha.command.app.AppCommands;
import com.sencha.command.environment.AppEnvironment;
import com.sencha.command.environment.BuildEnvironment;
import com.sencha.command.environment.FrameworkEnvironment;
import com.sencha.command.environment.WorkspaceEnvironment;
import com.sencha.util.annotations.Alias;
import com.sencha.exceptions.BasicException;
import com.sencha.exceptions.ExArg;
import com.sencha.exceptions.ExDenied;
import com.sencha.exceptions.ExNotFound;
import com.sencha.exceptions.ExParse;
import com.sencha.exceptions.ExState;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.Ansi;
import com.sencha.util.Configuration;
import com.sencha.util.FileUtil;
import com.sencha.util.LicenseUtil;
import com.sencha.util.PathUtil;
import com.sencha.util.StringUtil;
import com.sencha.util.Version;
import com.sencha.util.VersionedName;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;

/**
 * Outer command group; its create* factories hand out inner command objects bound to this
 * instance, and every inner command logs through the shared _logger below.
 */
@Doc("Commands to manage frameworks in the current workspace")
public class FrameworkCommands extends BasePluginCommands {
    /**
     * Shared base for the framework commands. Subclasses must assign _environment, and usually
     * _workspace, at the start of execute, because getAbsolutePath, getAppsForFramework,
     * frameworkExists and executeTarget all read these fields.
     */
    private abstract class BaseFrameworkCommand extends BasePluginCommand {
        /**
         * Rejects a configuration without workspace.dir before the inherited checks run, so these
         * commands fail early outside a workspace.
         */
        public void validateCurrentConfig() {
            Configuration config = this.getConfiguration();
            if (!config.has("workspace.dir"))
                throw new ExState("Please ensure this command was executed from a valid workspace directory");
            super.validateCurrentConfig();
        }

        /**
         * Hidden option; when set, the warn, info and debug helpers below print nothing, which
         * lets one command run another quietly. Direct _logger calls are not affected.
         */
        @Private
        public void setSilent(boolean silent) {
            this.silent = silent;
        }

        public BaseFrameworkCommand() {
            detectFrameworkArgument(false);
        }

        /**
         * Reads workspace.json from the workspace environment and passes includeIncompleteFws
         * through to the loader; RemoveCommand passes its force flag, UpgradeCommand its _force
         * flag and RestoreCommand true.
         */
        protected Model.Workspace getWorkspaceModel(boolean includeIncompleteFws) {
            return Model.Workspace.load(_environment.getFile("workspace.json"), includeIncompleteFws);
        }

        protected Model.Workspace getWorkspaceModel() {
            return getWorkspaceModel(false);
        }

        /**
         * Absolute inputs are only canonicalized; relative ones are resolved against the workspace
         * base directory, not the process working directory, so ext under base /ws becomes
         * /ws/ext.
         */
        protected String getAbsolutePath(String path){
            return PathUtil.isAbsolute(path) ? PathUtil.getCanonicalPath(path) :
                    PathUtil.getCanonicalPath(new File(_environment.getBaseDir(), path));
        }

        /**
         * Counterpart of getAbsolutePath for display and storage: a path under the workspace base
         * becomes relative (base /ws and /ws/ext give ext), a path elsewhere is kept as given, and
         * a trailing separator is stripped so stored paths compare equal.
         */
        protected String getRelativeOrAbsolutePath(String absPath) {
            String path;
            if(FileUtil.isAParentOf(_environment.getBaseDir(), new File(absPath))) {
                path =  PathUtil.getRelativePath(_environment.getBaseDir().getPath(), absPath);
            } else {
                path =  absPath;
            }
            return StringUtils.removeEnd(path, File.separator);
        }

        protected List<String> getAppsForFramework(String key) {
            return getAppsForFramework(key, false);
        }

        /**
         * Returns null in two cases: the workspace base directory itself holds an app.json, or
         * loading any listed application throws. Callers read null as app usage unknown and fall
         * back to the current build environment. Otherwise it returns the apps whose app.framework
         * equals key, which may be an empty list.
         */
        protected List<String> getAppsForFramework(String key, boolean pathOnly) {
            if(PathUtil.exists(getAbsolutePath("app.json")))
                return null;

            List<String> appsUsingFw = new LinkedList<String>();
            // Application paths come from the workspace model and are relative to the workspace
            // base, hence the getAbsolutePath call when loading each one.
            List<String> appPaths = _workspace.getApps();
            if(appPaths != null && appPaths.size() > 0) {
                for(String appPath : appPaths) {
                    try{
                        BuildEnvironment appEnv = AppEnvironment.load(new Configuration(), getAbsolutePath(appPath));
                        if (!key.equals( appEnv.getConfigProperty("app.framework"))) continue;
                        // With pathOnly the raw workspace.json path is returned so UpgradeCommand
                        // can load the app again; otherwise a display label such as name
                        // (./apps/one).
                        appsUsingFw.add(!pathOnly ? appEnv.getEnvironmentName() + " (./" + appPath + ")" :
                                                appPath);
                    } catch (Exception ignore) {
                        return null;
                    }
                }
            }

            return appsUsingFw;
        }

        /**
         * Derives a key from the package name and the version string returned by
         * getPartialVersionStr(3).
         */
        protected String getFrameworkKey(VersionedName pkg) {
            return getFrameworkKey(pkg.getName(), pkg.getSpecifiedVersion().getPartialVersionStr(3));
        }

        /**
         * Lower-cases the name, drops the dots of the version and then trailing zeros: name abc
         * with 6.2.0 gives abc62, with 6.0.0 gives abc6, and with 6.2.1 gives abc621.
         */
        protected String getFrameworkKey(String name, String version) {
                return name.toLowerCase() + version.replaceAll("\\.","")
                                                    .replaceAll("0+$","");
        }

        /**
         * Checks the in-memory model only, so it reflects workspace.json as loaded by this
         * command, not edits made since by build targets.
         */
        protected boolean frameworkExists(String key) {
            if(_workspace == null) throw new ExState("Workspace is not initialized");
            return _workspace.getFrameworks().containsKey(key);
        }

        protected void warn(String msg) {
            if(!silent) _logger.warn(msg);
        }

        protected void info(String msg) {
            if(!silent) _logger.info(msg);
        }

        protected void debug(String msg) {
            if(!silent) _logger.debug(msg);
        }

        /**
         * Runs the named target of the workspace environment with this command's parameters and
         * configuration; callers must put their args.* values into getConfiguration() first,
         * because that is how the target receives them.
         */
        protected void executeTarget(String target) {
            _environment.execute(target, getParameters(), getConfiguration());
        }

        /**
         * Null until a command's execute assigns it, or until replaceFramework fills it lazily.
         */
        protected WorkspaceEnvironment _environment;
        /**
         * Parsed workspace.json; UpgradeCommand reloads it after an add so that it contains the
         * new entry.
         */
        protected Model.Workspace  _workspace;
        private boolean silent = false;
    }

    /**
     * Builds a Markdown report of every workspace.json entry, resolving each entry to a directory
     * so that license and version data can be read from it, then prints the report through
     * writeOutput.
     */
    @Doc("List frameworks available in the current workspace")
    public class ListCommand extends BaseFrameworkCommand {
        public void execute() {
            LinkedList<String> out = new LinkedList<>();

            _environment = mustGetWorkspaceEnvironment();

            out.add("");
            out.add("Workspace located at: " + _environment.getBaseDir());
            out.add("");
            // When the environment finds no workspace.json the report says so instead of failing.
            File workspaceJson = _environment.getFile("workspace.json");
            if (workspaceJson == null) {
                out.add("workspace.json was not found, cannot list frameworks");
            } else {
                _workspace = getWorkspaceModel();
                List<String> incomplete = new LinkedList();
                if(_workspace.getFrameworks().size() > 0) {
                    out.add("# Available frameworks");
                    out.add("");
                    for(Map.Entry<String, Model.LocalFrameworkDescriptor> ent : _workspace.getFrameworks().entrySet()) {
                        Model.LocalFrameworkDescriptor descriptor = ent.getValue();
                        String key = ent.getKey();
                        // An entry with neither a path nor a package cannot be located at all, so
                        // it only goes to the incomplete list.
                        if(StringUtil.isNullOrEmpty(descriptor.getPath()) && descriptor.getPkg() == null) {
                            incomplete.add(key);
                            continue;
                        }
                        // The directory comes from path first, then source, then pkg. A pkg value
                        // that names an existing path is treated as a local source: the in-memory
                        // descriptor switches to source, so the report prints a Source line rather
                        // than a Package line. Otherwise the package's extract directory from the
                        // workspace repository is used, and an unknown package aborts the whole
                        // listing with ExNotFound.
                        File dir = null;
                        if(descriptor.getPath() != null)
                            dir = new File(getAbsolutePath(descriptor.getPath()));
                        else if(descriptor.getSource() != null)
                            dir = new File(getAbsolutePath(descriptor.getSource()));
                        else if(descriptor.getPkg() != null) {
                            String pkgPath = getAbsolutePath(descriptor.getPkg().toString());
                            if(new File(pkgPath).exists()){
                                descriptor.setSource(descriptor.getPkg().toString());
                                descriptor.setPkg(null);
                                dir = new File(pkgPath);
                            } else {
                                com.sencha.tools.pkg.Model.Package pkg = _environment.getWorkspaceRepository()
                                                          .getPackage(descriptor.getPkg());
                                if(pkg == null)
                                    throw new ExNotFound("Package '" + descriptor.getPkg() + "' was not found in the repository.");
                                dir = pkg.getExtractDir();
                            }
                        }
                        // License data is read before the directory check; its license, framework
                        // and message values only reach the report when the directory exists.
                        Map<String, String> licenseInfo = LicenseUtil.getLicenseInfo(dir);
                        String keyLine = "- `" + key + "`: ";
                        String fwNameLine = null;
                        String versionLine = null;
                        String versionLine2 = null;
                        if(dir != null && dir.isDirectory()) {
                            String license = licenseInfo.containsKey("license") && licenseInfo.get("license") != null ?
                                    "(" + licenseInfo.get("license") + ")" :
                                    "";
                            keyLine += " " + license;
                            if(licenseInfo.containsKey("framework"))
                                fwNameLine = "  - Framework: " + LicenseUtil.Framework.valueOf(licenseInfo.get("framework")).getName();
                            // The version lookup is best effort: a framework that fails to load
                            // only leaves the version lines out.
                            try {
                                BuildEnvironment fwEnv = FrameworkEnvironment.load(null, dir);
                                if (fwEnv != null) {
                                    versionLine =  "  - Version: " + fwEnv.getVersion();
                                    // A difference between the version of the files and the
                                    // version recorded in workspace.json goes on an extra, more
                                    // deeply indented line.
                                    if(descriptor.getVersion() != null && !fwEnv.getVersion().equals(descriptor.getVersion()))
                                        versionLine2 = "     - Doesn't match the version in workspace.json (" +
                                            descriptor.getVersion() + ")";
                                }
                            } catch (Exception ignore) {}
                        } else {
                            // Without files, the recorded version is all that can be shown; an
                            // entry with neither files nor a version goes to the incomplete list.
                            fwNameLine = "  - *Framework files not found*";
                            if(descriptor.getVersion() == null) {
                                incomplete.add(key);
                                continue;
                            }
                            versionLine =  "  - Version: " + descriptor.getVersion();
                        }

                        out.add(keyLine);
                        // fwNameLine can still be null when the directory exists but the license
                        // data has no framework value; StringUtils.join prints a null element as
                        // an empty string, so it shows as a blank line.
                        out.add(fwNameLine);
                        if(versionLine != null) {
                            out.add(versionLine);
                            if(versionLine2 != null) out.add(versionLine2);
                        }

                        if(descriptor.getPkg() != null)
                            out.add("  - Package: " + descriptor.getPkg());
                        if(descriptor.getPath() != null)
                            out.add("  - Path: " + getRelativeOrAbsolutePath(descriptor.getPath()));
                        if(descriptor.getSource()!= null)
                            out.add("  - Source: " + getRelativeOrAbsolutePath(descriptor.getSource()));

                        // A null result, where the workspace root is an app or an app failed to
                        // load, is reported the same way as no users.
                        List<String> appsThatUseIt = getAppsForFramework(key);
                        if(appsThatUseIt != null && appsThatUseIt.size() > 0) {
                            out.add("  - Used by " + appsThatUseIt.size() + " " +
                                    StringUtil.pluralize(appsThatUseIt.size(), "application") + ":");
                            for(String app : appsThatUseIt) {
                                out.add("     - " + app);
                            }
                        } else {
                            out.add("  - Not in use by any of the applications listed on workspace.json.");
                        }

                        if (licenseInfo.containsKey("message") && dir != null && dir.isDirectory())
                                out.add("  " + licenseInfo.get("message"));

                        if(descriptor.getVersion() == null)
                            out.add("  - Consider adding the framework version to this framework entry in workspace.json or run 'sencha framework upgrade --meta " + key + "'");
                        out.add("");
                    }
                    // Incomplete keys are listed together after all the complete entries.
                    if(incomplete.size() > 0) {
                        out.add("");
                        out.add("The following keys were found but their definition is incomplete:");
                        for(String k : incomplete)
                            out.add(" - " + k);
                        out.add("Re-add them using the '`sencha framework add`' command.");
                    }
                } else {
                    out.add("# There are no frameworks defined on workspace.json");
                }
            }

            writeOutput(StringUtils.join(out, "\n"));
        }

        /**
         * Renders the joined lines through Ansi.echoMarkdown; it is protected and non-final, so a
         * subclass can send the report elsewhere.
         */
        protected void writeOutput(String output) {
            Ansi.echoMarkdown(output);
        }
    }

    /**
     * Removes an entry through the framework-remove target and then, outside soft mode, deletes
     * its directory if that lies inside the workspace. Removal is refused while applications use
     * the framework unless force is set.
     */
    @Doc("Remove a framework from the current workspace")
    public final class RemoveCommand extends BaseFrameworkCommand {

        @Doc("Don't remove the framework from the filesystem (only for frameworks stored inside the workspace)")
        public void setSoft(boolean soft){
            this.soft = soft;
        }

        @Doc("Force remove framework entry")
        public void setForce(boolean force){
            this.force = force;
        }

        @Syntax("[key]")
        public void execute(@Doc("The key used on workspace.json to refer to this framework") @Alias("key") String key){
            _environment = mustGetWorkspaceEnvironment();
            // force is passed as includeIncompleteFws when loading the model.
            _workspace = getWorkspaceModel(force);
            Model.LocalFrameworkDescriptor fw = _workspace.getFrameworks().get(key);

            if(fw == null)
                throw new ExNotFound("Framework '" + key + "' was not found on workspace.json");

            // Decision rules: a null app list is an error naming the current app when that app's
            // app.framework equals key; any other null list switches to soft mode and allows
            // removal. A non-empty list is an error listing the apps, and an empty list allows
            // removal. An error becomes ExDenied only without force.
            String errorMessage = null;
            List<String> appsUsingFw = getAppsForFramework(key);
            boolean doRemove = appsUsingFw == null || appsUsingFw.size() == 0;
            if(appsUsingFw == null) {
                if(key.equals(getBuildEnvironment().getConfigProperty("app.framework")))
                    errorMessage = "application : " + getBuildEnvironment().getEnvironmentName();
                else {
                    if(!soft) {
                        warn("There are no apps listed on workspace.json" +
                                ", framework " + key + " will be removed on 'soft' mode.");
                        soft = true;
                    }
                    doRemove = true;
                }
            } else if(appsUsingFw.size() > 0) {
                errorMessage = appsUsingFw.size() + " " + StringUtil.pluralize(appsUsingFw.size(), "application") + ": ";
                errorMessage += "\n - " + StringUtil.join(appsUsingFw, "\n - ");
                doRemove = false;
            }
            if(!doRemove && !force)
                throw new ExDenied("Cannot remove framework, it is used by " + errorMessage);

            // The target reads its inputs from the configuration, so a configuration is created
            // when the command has none.
            Configuration config = getConfiguration();
            if(config == null) {
                config = new Configuration();
                setConfiguration(config);
            }

            // args.workspaceJson and args.fwKey tell the framework-remove target which file to
            // edit and which entry to drop.
            config.set("args.workspaceJson", _environment.getFile("workspace.json").getAbsolutePath());
            config.set("args.fwKey", key);

            executeTarget("framework-remove");

            info("Removed framework '" + key + "' from workspace.json");

            // File deletion runs after the entry has left workspace.json, and any failure here
            // becomes at most a warning, so the removal still stands.
            try {
                // Without a recorded path, a directory named after the key in the workspace
                // environment's directory is taken as the framework's files; if neither exists,
                // nothing is deleted.
                File possibleDir = new File(_environment.getDirectory(), key);
                String possiblePath = StringUtil.defaultString(fw.getPath(),
                        possibleDir.exists() && possibleDir.isDirectory() ?
                                key : null);

                // Files are deleted when force is set or soft mode is off, so a forced removal
                // deletes files even in soft mode.
                if ((force || !soft) && !StringUtil.isNullOrEmpty(possiblePath)) {
                    File fwPath;
                    if (PathUtil.isAbsolute(possiblePath))
                        fwPath = new File(possiblePath);
                    else
                        fwPath = new File(getAbsolutePath(possiblePath));

                    // Only directories under the workspace base are deleted; a framework stored
                    // elsewhere keeps its files.
                    if (FileUtil.isAParentOf(_environment.getBaseDir(), fwPath)) {
                        try {
                            FileUtils.deleteDirectory(fwPath);
                            info("Removed files from " + fwPath);
                        } catch (IOException e) {
                            // The IOException is wrapped in BasicException and raised, which sends
                            // it to the outer catch.
                            new BasicException(e).raise();
                        }
                    }
                }
            } catch(Exception ex) {
                // No warning in plain soft mode, where no deletion was requested.
                if(force || !soft)
                    warn("There was an error trying to delete the framework directory. Any remaining files can be safely deleted.");
            }
        }

        /**
         * Keeps the framework files on disk; execute also turns this on itself when app usage is
         * unknown and the current app does not use the key.
         */
        private boolean soft = false;
        /**
         * Overrides the app-usage denial and makes files be deleted even in soft mode.
         */
        private boolean force = false;
    }

    /* Add a framework
     */
    @Doc("Add a framework to the current workspace")
    public class AddCommand extends BaseFrameworkCommand {

        @Doc("The source directory")
        public void setSource(String source){
            this.source = source;
        }
        public String getSource() { return source; }

        @Doc("The directory where the framework will be copied to")
        public void setPath(String path){
            this.path = path;
        }
        public String getPath() { return path; }

        @Doc("The key that will identify this framework on workspace.json")
        public void setKey(String key){
            this.key = key;
        }
        public String getKey() { return key; }

        /**
         * Also writes source, so the package option and a source argument share one field;
         * getPackage returns that value only when it was set this way.
         */
        @Doc("Treat the source|package argument as a package name even if a directory with the same name exists")
        public void setPackage(String pkg){
            isPkg = true;
            source = pkg;
        }
        public String getPackage() { return isPkg ? source : null; }

        /**
         * Validates the target path and key, builds a descriptor from either a repository package
         * or a framework directory, and records it through the framework-add target. Returns the
         * key actually used, which is derived when none was given.
         */
        @Syntax("[source|package] [path] [key]")
        public String execute(@Configures("source") String sourceOrPackage,
                             @Configures("path") String path,
                             @Configures("key") String key )
        {
            _environment = mustGetWorkspaceEnvironment();
            _workspace = getWorkspaceModel();
            // An optional target path must resolve under the workspace base: ext or packages/ext
            // pass, ../ext is rejected.
            if(!StringUtil.isNullOrEmpty(path) && !FileUtil.isAParentOf(_environment.getBaseDir(),
                                                    new File(getAbsolutePath(path))))
                throw new ExArg("The path to copy/extract the framework to (" + path + ") should be inside the workspace");

            // Only keys starting with ext, touch or mock are accepted; a null or empty key means
            // one is derived later.
            if(!StringUtil.isNullOrEmpty(key) &&
                    (!key.startsWith("ext") && !key.startsWith("touch") && !key.startsWith("mock"))) {
                throw new ExArg("The framework key should start with 'ext' or 'touch'.");
            }

            Model.LocalFrameworkDescriptor newFw;
            if(isPkg || sourceOrPackage.matches(".+@\\d+(\\.\\d+)*$")){
                newFw = addFromPackage(sourceOrPackage, path, key);
            } else if (PathUtil.isDirectory(PathUtil.getAbsolutePath(sourceOrPackage))){
                newFw = addFromSource(sourceOrPackage, path, key);
            } else {
                warn("Path '" + sourceOrPackage + "' does not exist or is not a directory. Treating as package name.");
                newFw = addFromPackage(sourceOrPackage, path, key);
            }

            Configuration config = getConfiguration();
            config.set("args.workspaceJson", _environment.getFile("workspace.json").getAbsolutePath());
            config.set("args.fwKey", newFw.getKey());
            // The serialized descriptor is reformatted before it is handed to the target. A
            // newline and twelve spaces go between a {, comma or quote and a following quote or },
            // and the closing brace is then pulled back to eight spaces. For example,
            // {"a":"b","c":"d"} becomes one entry per line with the brace on its own line.
            config.set("args.fwConfig",
                    newFw.getMinimalSerializedData()
                            .replaceAll("(\\{|,|\")(\"|\\})", "$1\n            $2")
                            .replaceAll("            \\}", "        }"));

            executeTarget("framework-add");

            info("Added framework " + newFw.getKey() + " to workspace.json");

            return newFw.getKey();
        }

        /**
         * Resolves a package reference in the workspace repository and extracts the package into
         * the workspace if it has no extract location yet. Returns a descriptor with the package
         * name, the package version and, when a path was involved, the extract path.
         */
        private Model.LocalFrameworkDescriptor addFromPackage(String sourceOrPackage, String path, String key){
            VersionedName frameworkVN;
            try{
                frameworkVN = VersionedName.parse(sourceOrPackage);
            } catch(ExParse ex) {
                throw new ExParse(sourceOrPackage + " is not a valid package name.");
            }
            com.sencha.tools.pkg.Model.Package pkg = _environment.getWorkspaceRepository()
                                        .getPackage(frameworkVN.toString());
            if(pkg == null)
                throw new ExNotFound("Package '" + frameworkVN.getName() + "' was not found in the repository.");

            // Without a key, the first framework gets plain ext; later ones get a key derived from
            // the package name and version, such as ext62.
            if(key == null) {
                if(frameworkExists("ext")) key = getFrameworkKey(pkg.getCanonicalName());
                else key = "ext";
            }

            if(frameworkExists(key)) {
                throw new ExDenied("Framework '"+key +"' is already defined on workspace.json.");
            }
            // A package that already has an extract path is used as it is. Otherwise it is
            // extracted for the cmd.platform platform to the given path, or to a directory named
            // after the key.
            if(StringUtil.isNullOrEmpty(pkg.getExtractPath())) {
                if(StringUtil.isNullOrEmpty(path)) path = key;
                _environment.getWorkspaceRepository()
                            .extractPackage(pkg,
                                    new File(getAbsolutePath(path)),
                                    _environment.getConfigProperty("cmd.platform"));
            }
            if(!com.sencha.tools.pkg.Model.Package.Type.FRAMEWORK.equals(pkg.getType())) {
                throw new ExState("Package " + pkg.getCanonicalName() + " is not a framework");
            }

            // The path is recorded only when path is non-empty, which includes the case where it
            // was just defaulted to the key for extraction; an already extracted package added
            // without a path gets no path entry.
            return new Model.LocalFrameworkDescriptor(key, null, pkg.getCanonicalName(),
                    StringUtil.isNullOrEmpty(path) ? null : getRelativeOrAbsolutePath(pkg.getExtractPath()),
                    pkg.getVersion());
        }

        /**
         * Loads the directory as a framework and chooses the key and target path. It copies the
         * files into the workspace unless the source already is the target, then returns a
         * descriptor with source, path and the framework's version.
         */
        private Model.LocalFrameworkDescriptor addFromSource(String src, String path, String key){
            String source = PathUtil.getCanonicalPath(src);
            Configuration initConfig = new Configuration();
            initConfig.setNewProperty("config.skipInherit", false);
            initConfig.setNewProperty("config.skipDownload", true);

            BuildEnvironment fwEnv =  FrameworkEnvironment.load(initConfig, new File(source))
                                         .mustGetFrameworkEnvironment();
            if(fwEnv == null)
                throw new ExNotFound("Path " + source + " is not a valid framework directory");

            // Same key default as addFromPackage, but using the framework's environment name and
            // version instead of a package name.
            if(key == null) {
                if(frameworkExists("ext")) key = getFrameworkKey(fwEnv.getEnvironmentName(),
                                                          fwEnv.getVersion().getPartialVersionStr(3));
                else key = "ext";
            }

            if(frameworkExists(key)) {
                throw new ExDenied("Framework '"+key +"' is already defined on workspace.json.");
            }

            // Without a path, a framework already inside the workspace keeps its own directory, so
            // no copy happens; one outside is copied to a directory named after the key.
            if(path == null) {
                if(FileUtil.isAParentOf(_environment.getBaseDir(), fwEnv.getBaseDir()))
                    path = fwEnv.getDirectory();
                else path = key;
            }

            // if not in the correct fs location copy to it
            if(!source.equals(getAbsolutePath(path))) {

                // clear the target directory
                File targetDir = getBuildEnvironment().getWorkspaceEnvironment().getFile(path);
                // An existing target directory is deleted first, so the copy does not mix old and
                // new files.
                if(targetDir.isDirectory()) FileUtil.delete(targetDir);

                // pass the workspace and target paths to the copy target
                Map<String, Object> params = getParameters();
                params.put("args.path", getBuildEnvironment().getBaseDir());
                params.put("framework.path", PathUtil.getCanonicalPath(targetDir));

                // The framework's own copy-framework-to-workspace target does the copy, reading
                // args.path and framework.path from these parameters.
                fwEnv.execute("copy-framework-to-workspace", params);

                // store the source relative to the workspace when it lives inside it
                if(PathUtil.isAbsolute(src) && FileUtil.isAParentOf(getBuildEnvironment().getBaseDir(), fwEnv.getBaseDir())){
                    src = PathUtil.getRelativePath(getBuildEnvironment().getDirectory(), src);
                }
            } else {
                // When the framework already sits at the target path, no separate source is
                // recorded.
                src = null;
            }

            // removeEnd passes a null src through unchanged, and stripping separators keeps stored
            // values consistent with paths from getRelativeOrAbsolutePath.
            src = StringUtils.removeEnd(src, File.separator);
            path = StringUtils.removeEnd(path, File.separator);

            return new Model.LocalFrameworkDescriptor(key, src, null, path, fwEnv.getVersion());

        }
        /**
         * Set only by setPackage; makes execute use package handling even when a directory with
         * that name exists.
         */
        private boolean isPkg = false;
        private String source;
        private String path;
        private String key;
    }

    /**
     * Replaces a framework entry with one built from a new source or package, or with meta
     * refreshes its metadata in place, then upgrades or re-keys the applications that use it.
     * Returns the resulting descriptor.
     */
    @Doc("Upgrades a framework defined on workspace.json and upgrades the applications that use it")
    public final class UpgradeCommand extends BaseFrameworkCommand {

        @Doc("The key that identifies the framework to upgrade")
        public void setKey(String key) {
            _key = key;
        }
        public String getKey() {
            return _key;
        }

        @Doc("The source directory")
        public void setSource(String source){
            _source = source;
        }
        public String getSource() { return _source; }

        @Doc("The directory where the framework will be copied to")
        public void setPath(String path){
            _path = path;
        }
        public String getPath() { return _path; }

        @Doc("Upgrade only the information on workspace.json")
        public void setMeta(boolean meta) {
            _meta = meta;
        }
        public boolean getMeta() {
            return _meta;
        }

        /**
         * Hidden; passed on to getWorkspaceModel as includeIncompleteFws.
         */
        @Private
        public void setForce(boolean force) {
            _force = force;
        }
        public boolean getForce() {
            return _force;
        }

        /**
         * Hidden; the directory of the app that started the upgrade, compared with the workspace
         * base to decide addAsNew and used as the target when re-keying.
         */
        @Private
        public void setAppPath(String appPath) {
            _appPath = appPath;
        }

        /**
         * Hidden; makes execute return the current entry without changing anything.
         */
        @Private
        public void setPreventRecursion(boolean prevent) {
            _preventRecursion = prevent;
        }

        /**
         * Hidden; allows the upgraded framework to be registered under a new key when several apps
         * share the old one.
         */
        @Private
        public void setMaybeAddAsNew(boolean maybeAddAsNew){
            _maybeAddAsNew = maybeAddAsNew;
        }

        /**
         * Skips the application step; RestoreCommand sets it because it only rebuilds framework
         * files.
         */
        public void setNoApps(boolean noApps){
            _noApps = noApps;
        }

        @Syntax("[key] [source|package] [path]")
        public Model.LocalFrameworkDescriptor execute(@Configures("key") String key,
                                     @Configures("source") String sourceOrPackage,
                                     @Configures("path") String path) {

            // key is required every time; a source is required unless meta is set, because a meta
            // upgrade reuses the entry's own path.
            if(StringUtils.isEmpty(key) || (!_meta && StringUtils.isEmpty(sourceOrPackage)))
                throw new ExArg("Missing one or more arguments");

            _environment = mustGetWorkspaceEnvironment();
            _workspace   = getWorkspaceModel(_force);


            // Returns after the model is loaded, so the current descriptor can be returned;
            // nothing is removed, added or upgraded.
            if(_preventRecursion)
                return _workspace.getFrameworks().get(key);

            // An unknown key is an error with meta; otherwise the upgrade becomes a plain add, and
            // no applications are upgraded. The result is read from a freshly loaded model,
            // because AddCommand changed workspace.json only through a target.
            if(!frameworkExists(key)) {
                if(_meta)
                    throw new ExArg("Framework " + key + " does not exist");
                else {
                    info("Framework " + key + " does not exist, adding to workspace.json");
                    AddCommand addCmd = new AddCommand();
                    addCmd.attach(FrameworkCommands.this, "add");
                    addCmd.setSilent(true);
                    addCmd.overrideBuildEnvironment(getBuildEnvironment());
                    // The key argument is passed through as the key for the new framework.
                    String finalFwKey  = addCmd.execute(sourceOrPackage, path, key);
                    return getWorkspaceModel().getFrameworks().get(finalFwKey);
                }
            }
            Map<String, Model.LocalFrameworkDescriptor> frameworks = _workspace.getFrameworks();
            String newKey = null;
            Model.LocalFrameworkDescriptor newFw = null;
            StringBuilder msg = new StringBuilder();
            // found existing framework
            if(sourceOrPackage != null && FileUtil.isAParentOf(_environment.getBaseDir(), new File(sourceOrPackage))) {
                String relPath = getRelativeOrAbsolutePath(sourceOrPackage);
                for(Map.Entry<String, Model.LocalFrameworkDescriptor> fdEntry : frameworks.entrySet()) {
                    Model.LocalFrameworkDescriptor fd = fdEntry.getValue();
                    if(relPath.equals(fd.getPath())) {
                        newFw = fd;
                        newKey = fdEntry.getKey();
                        msg.append("Framework '").append(newKey).append("' detected at ").append(sourceOrPackage);
                        break;
                    }
                }
            }
            // App paths are collected for the old key; null means the workspace root is itself an
            // app or an app failed to load.
            List<String> apps = getAppsForFramework(key, true);

            // upgrade framework
            if(newFw == null) {
                // Same rule as in AddCommand: a target path must lie inside the workspace.
                if(path != null && !FileUtil.isAParentOf(_environment.getBaseDir(), new File(getAbsolutePath(path)))) {
                    throw new ExArg("The path to copy/extract the framework to (" + path + ") should be inside the workspace");
                }

                Model.LocalFrameworkDescriptor oldFw = frameworks.get(key);

                // A meta upgrade only re-reads files already in place, so the entry's directory
                // must exist.
                if(_meta) {
                    File fwDir = _environment.getFile(oldFw.getPath());
                    if(!fwDir.isDirectory())
                        throw new ExArg("Directory " + oldFw.getPath() +
                                        " does not exist, can't meta-upgrade.");
                }

                // A new key is used instead of replacing the entry only for an app other than the
                // workspace root while more than one app shares the framework, so the other apps
                // keep the old version. When apps is null the app usage is unknown and no new
                // key is used.
                boolean addAsNew = _maybeAddAsNew && !_environment.getBaseDir().getPath().equals(_appPath) && apps != null && apps.size() > 1;

                if(!_meta)
                    info("Upgrading framework " + key);

                // Unless a new key is added, the old entry is removed first so its key can be
                // reused. A normal upgrade removes with force, ignoring app usage and deleting old
                // files under the workspace; a meta upgrade removes in soft mode, so the files
                // stay to be re-read.
                if(!addAsNew || _meta) {
                    RemoveCommand removeCommand = new RemoveCommand();
                    removeCommand.attach(FrameworkCommands.this, "remove");
                    removeCommand.setSilent(true);
                    removeCommand.setForce(!_meta);
                    removeCommand.setSoft(_meta);
                    removeCommand.overrideBuildEnvironment(getBuildEnvironment());
                    removeCommand.execute(key);

                    // The new files go to the given path, else to the old entry's path, else to a
                    // directory named after the key.
                    path = StringUtil.defaultString(path,
                            oldFw.getPath(),
                            key);
                }

                AddCommand addCmd = new AddCommand();
                addCmd.attach(FrameworkCommands.this, "add");
                addCmd.setSilent(true);
                addCmd.overrideBuildEnvironment(getBuildEnvironment());

                // Meta re-adds from the old path onto itself, so addFromSource finds source equal
                // to target, copies nothing and records the current version of the files.
                if(_meta) {
                    sourceOrPackage = oldFw.getPath();
                    path = oldFw.getPath();
                }
                // With null path and key, AddCommand derives a new key such as ext62, because the
                // old key is still taken.
                if(addAsNew && !_meta) {
                    newKey = addCmd.execute(sourceOrPackage, null, null);
                } else {
                    addCmd.execute(sourceOrPackage, path, key);
                    newKey = key;
                }

                // Reloaded because the add changed workspace.json through a target, not through
                // the in-memory model.
                _workspace = getWorkspaceModel();
                newFw = _workspace.getFrameworks().get(newKey);

                msg = new StringBuilder("Framework '").append(key).append("' ");
                if(!addAsNew) {
                    if(!_meta) {
                        msg.append("upgraded");

                        if(oldFw.getPkg() != null)
                            msg.append(" from package ").append(oldFw.getPkg().toString());
                        if(newFw.getPkg() != null)
                            msg.append(" to package ").append(newFw.getPkg().toString());
                        if(!ObjectUtils.equals(oldFw.getPath(), newFw.getPath())) {
                            msg.append(", path changed ");
                            if(!StringUtil.isNullOrEmpty(oldFw.getPath()))
                                msg.append("from ").append(oldFw.getPath());
                            if(!StringUtil.isNullOrEmpty(newFw.getPath()))
                                msg.append("to ").append(newFw.getPath());
                        }
                    } else {
                        msg = new StringBuilder("The metadata for framework '").append(key).append("' has been updated on workspace.json");
                    }
                } else {
                    msg.append("upgraded with new key '").append(newKey)
                            .append("' app.json will be updated to reflect this change.");
                }
            }

            info(msg.toString());

            // upgrade applications
            if(!_meta && !_noApps) {
                // Three cases. An upgrade started from a specific app with adding as new allowed
                // re-keys only that app's app.json, and only if the key changed. With unknown app
                // usage, the current build environment's app is upgraded. Otherwise each app that
                // used the old key is upgraded to the new entry.
                if (_maybeAddAsNew && _appPath != null) {
                    if(!newKey.equals(key))
                        replaceFramework(
                                (AppEnvironment) BuildEnvironment.load(
                                        getBuildEnvironment().getInitialConfig(), _appPath),
                                newFw);
                } else if (apps == null) {
                    upgradeApp(
                            (AppEnvironment) BuildEnvironment.load(
                                    getBuildEnvironment().getInitialConfig(),
                                    getBuildEnvironment().getDirectory()),
                            newFw);
                } else if (apps.size() > 0) {
                    // These progress lines use _logger directly, so they print even when silent is
                    // set.
                    _logger.info("Upgrading applications");
                    for (String appPath : apps) {
                        _logger.info("Upgrading application '" + appPath + "'");
                        upgradeApp(
                                (AppEnvironment) BuildEnvironment.load(
                                        getBuildEnvironment().getInitialConfig(),
                                        getAbsolutePath(appPath)),
                                newFw);
                    }
                }
            }
            return newFw;
        }

        /**
         * Runs the app upgrade command on the given app with the framework's source or package,
         * falling back to its path. A failure becomes a warning with the command to run by hand,
         * so one failing app does not stop the loop over the others.
         */
        private void upgradeApp(AppEnvironment app, Model.LocalFrameworkDescriptor framework) {
            if(app!= null) {
                AppCommands.UpgradeCommand upgradeCmd = getSenchaCommand().createApp().createUpgrade();
                upgradeCmd.attach(FrameworkCommands.this, "upgrade");
                upgradeCmd.overrideBuildEnvironment(app);
                upgradeCmd.setPreventRecursion(true);
                upgradeCmd.setMinimal(app.isMinimalMode());
                upgradeCmd.setNoframework(false);
                try {
                    upgradeCmd.execute(StringUtil.defaultString(framework.getSourceOrPackage(),
                                framework.getPath()));
                } catch(Exception ex){
                    warn("Unable to upgrade app " + app.getEnvironmentName() + " please run 'sencha app upgrade -" +
                            framework.getKey() + "' on the application directory");
                }
            }
        }

        /**
         * Points an app at another framework key by running the change-framework-key target on its
         * app.json, and does nothing when the key is unchanged. _environment is filled from the
         * app when execute has not set it, since executeTarget needs it.
         */
        public void replaceFramework(AppEnvironment app, Model.LocalFrameworkDescriptor framework){
            Configuration config = getConfiguration();
            if(config == null) {
                config = new Configuration();
                setConfiguration(config);
            }
            String oldKey = app.getConfigProperty("app.framework");
            String newKey = framework.getKey();
            if(oldKey.equals(newKey))
                return;

            if(_environment == null)
                _environment = app.mustGetWorkspaceEnvironment();

            config.set("args.appJson", PathUtil.join(app.getConfigProperty("app.dir"),
                                                            "app.json"));
            config.set("args.oldKey", oldKey);
            config.set("args.fwKey", newKey);

            executeTarget("change-framework-key");
        }

        private String _key;
        private String _source;
        private String _path;
        private boolean _meta;
        private boolean _force;
        private boolean _maybeAddAsNew;
        private String _appPath;
        private boolean _preventRecursion;
        private boolean _noApps;

    }

    /**
     * How RestoreCommand.execute classifies an entry by which of version, path and an existing
     * directory it has; INCOMPLETE, MISSING_DIR and SKIP lead to nothing being restored.
     */
    private enum RestoreMode {
        VERSION,
        VERSION_PATH,
        VERSION_PATH_DIR,
        PATH_DIR,
        MISSING_DIR,
        INCOMPLETE,
        SKIP
    }

    /**
     * Scans a directory for framework copies and indexes them by version. It then rebuilds each
     * workspace.json entry whose files are missing, or with replace also entries whose files
     * exist, by running UpgradeCommand.
     */
    @Doc("Restore missing frameworks from a specific directory")
    public class RestoreCommand extends BaseFrameworkCommand{

        @Doc("Path to a directory where multiple versions of the framework can be found")
        public void setFrom(String fromPath) {
            _fromPath = fromPath;
        }
        public String getFrom() { return  _fromPath; }

        @Doc("Replace any existing frameworks")
        public void setReplace(boolean replace) {
            _replace = replace;
        }

        private boolean detectFramework(File subDir){
            if(FrameworkEnvironment.recognize(subDir)) {
                try {
                    BuildEnvironment be = FrameworkEnvironment.load(new Configuration(), subDir);
                    if(be == null) {
                        return false;
                    }
                    try {
                        FrameworkEnvironment fe = be.getFrameworkEnvironment();
                        _logger.debug("Framework found at: " + subDir + " (" + fe.getEnvironmentName() + " " + fe.getVersion() + ")");
                        Version key = fe.getVersion().getPartialVersion(3);
                        FrameworkEnvironment curr = found.get(key);
                        if(curr == null || fe.getVersion().isGreaterThan(curr.getVersion()))
                            found.put(key, fe);
                        return true;
                    } catch(Exception ignore) {
                        return false;
                    }
                } catch(Exception ignore) {
                    return false;
                }
            }
            return false;
        }

        public void execute(@Configures("from") String fromPath) {
            if(StringUtils.isEmpty(fromPath))
                throw new ExArg("Missing 'from' argument");

            _environment = mustGetWorkspaceEnvironment();
            _workspace   = getWorkspaceModel(true);

            fromPath = PathUtil.getCanonicalPath(fromPath);
            setFrom(fromPath);

            File fromDir = new File(fromPath);
            if(!fromDir.isDirectory())
                throw new ExArg("Directory " + fromPath + " does not exist!");

            // The from directory can itself be a framework; only when it is not are its immediate
            // subdirectories scanned, one level deep.
            if(!detectFramework(fromDir)){
                File[] subDirs = fromDir.listFiles((FileFilter) DirectoryFileFilter.INSTANCE);

                _logger.debug("Scanning directory " + fromPath + " for frameworks, " + subDirs.length + " candidate subdirectories found.");
                for (File subDir : subDirs) {
                    _logger.debug("Scanning directory " + subDir);
                    detectFramework(subDir);
                }
            }

            _logger.debug("{} available framework versions found.", found.size());
            _logger.debug("{} framework entries in the current workspace.", _workspace.getFrameworks().size());

            // Each entry starts as INCOMPLETE. Version, path and existing directory give
            // VERSION_PATH_DIR with replace, else SKIP; version with a missing directory gives
            // VERSION_PATH; version without path gives VERSION. No version with an existing
            // directory gives PATH_DIR with replace, else SKIP; no version with a missing
            // directory gives MISSING_DIR.
            RestoreMode mode = null;
            for(Map.Entry<String, Model.LocalFrameworkDescriptor> fwEntry : _workspace.getFrameworks().entrySet()) {
                String key = fwEntry.getKey();
                Model.LocalFrameworkDescriptor fw = fwEntry.getValue();
                mode = RestoreMode.INCOMPLETE;
                if(fw.getVersion() != null){
                    if(!StringUtils.isEmpty(fw.getPath())) {
                        // The path is checked relative to the workspace base directory.
                        if(new File(getAbsolutePath(fw.getPath())).isDirectory()) {
                            if (_replace)
                                mode = RestoreMode.VERSION_PATH_DIR;
                            else
                                mode = RestoreMode.SKIP;
                        } else {
                            mode = RestoreMode.VERSION_PATH;
                        }
                    } else {
                        mode = RestoreMode.VERSION;
                    }
                } else {
                    if(!StringUtils.isEmpty(fw.getPath())) {
                        if(new File(getAbsolutePath(fw.getPath())).isDirectory()) {
                            if (_replace)
                                mode = RestoreMode.PATH_DIR;
                            else
                                mode = RestoreMode.SKIP;
                        } else {
                            mode = RestoreMode.MISSING_DIR;
                        }
                    }
                }

                // Modes that cannot or need not be restored are reset to null, with a warning for
                // the first two; every other mode goes on to doRestore.
                switch(mode){
                    case INCOMPLETE:
                        warn("Can't restore framework " + key + " no path or version found on framework entry");
                        mode = null;
                        break;
                    case MISSING_DIR:
                        warn("Can't restore framework " + key + " directory '" + fw.getPath() + "' does not exist");
                        mode = null;
                        break;
                    case SKIP:
                        mode = null;
                        break;
                }

                if (mode != null)
                    if(!doRestore(fw, mode))
                        warn("Can't restore framework " + key);
            }
        }

        /**
         * Sets up a silent, forced UpgradeCommand that neither adds a new key nor touches apps,
         * picks source and path for the mode and runs it. Returns false when the entry cannot be
         * placed without a clash. A version missing from found throws ExState, which ends the loop
         * in execute.
         */
        private boolean doRestore(Model.LocalFrameworkDescriptor fw, RestoreMode mode) {
            UpgradeCommand upgradeCmd = createUpgrade();
            upgradeCmd.attach(FrameworkCommands.this, "upgrade");
            upgradeCmd.overrideBuildEnvironment(getBuildEnvironment());
            upgradeCmd.setSilent(true);
            upgradeCmd.setMaybeAddAsNew(false);
            upgradeCmd.setForce(true);
            upgradeCmd.setNoApps(true);

            String source = null;
            String path = null;
            // Lookup key into found, built the same way detectFramework builds its keys.
            Version fwKey = fw.getVersion() == null ? null : fw.getVersion().getPartialVersion(3);
            FrameworkEnvironment foundFW;

            switch(mode) {
                // With replace, the existing directory is overwritten with the found copy of the
                // same version.
                case VERSION_PATH_DIR:
                    if(_replace) {
                        foundFW = found.get(fwKey);
                        if (foundFW == null)
                            throw new ExState("Framework version " + fwKey + " not found!");

                        source = foundFW.getDirectory();
                        path = fw.getPath();
                        break;
                    } else {
                        try {
                            // Without replace, this mode only refreshes the metadata from the
                            // existing directory.
                            upgradeCmd.setMeta(true);
                            break;
                        } catch(Exception ignore) {
                            return false;
                        }
                    }
                case VERSION_PATH:
                    foundFW = found.get(fwKey);
                    if(foundFW == null)
                        throw new ExState("Framework version " + fwKey + " not found!");

                    source = foundFW.getDirectory();
                    path   = fw.getPath();
                    break;
                case VERSION:
                    foundFW = found.get(fwKey);
                    if(foundFW == null)
                        throw new ExState("Framework version " + fwKey + " not found!");

                    // Files go to a directory named after the key. If that directory exists, a
                    // version-derived name such as ext62 is tried, and if that also exists the
                    // entry is left alone.
                    path = fw.getKey();
                    if(_environment.getFile(path).isDirectory()){
                        path = getFrameworkKey(foundFW.getEnvironmentName(),
                                fw.getVersion().getPartialVersionStr(3));
                        if(_environment.getFile(path).isDirectory())
                            return false;
                    }
                    source = foundFW.getDirectory();
                    break;
                // An existing directory without a recorded version is re-read in meta mode to fill
                // in the version; source and path stay null because a meta upgrade takes both from
                // the entry.
                case PATH_DIR:
                    try {
                        upgradeCmd.setMeta(true);
                        break;
                    } catch(Exception ignore) {
                        return false;
                    }
            }
            // Upgrades under the same key; with setMaybeAddAsNew(false) the entry is removed and
            // added again.
            upgradeCmd.execute(fw.getKey(), source, path);
            return true;
        }

        private String _fromPath;
        private boolean _replace;
        /**
         * Framework copies keyed by partial version, filled by detectFramework and read by
         * doRestore.
         */
        private Map<Version, FrameworkEnvironment> found = new HashMap<>();
    }

    /**
     * Each factory returns a new inner command bound to this instance, so the command shares
     * _logger.
     */
    public ListCommand createList() { return new ListCommand(); }

    public RemoveCommand createRemove() { return new RemoveCommand(); }

    public AddCommand createAdd() { return new AddCommand(); }

    public UpgradeCommand createUpgrade() { return new UpgradeCommand(); }

    @Private
    public RestoreCommand createRestore() { return new RestoreCommand(); }

    /**
     * One logger for the group; the inner commands' warn, info and debug helpers write through it
     * unless their silent flag is set.
     */
    private final Logger _logger = SenchaLogManager.getLogger();
}
