/*
 * Upgrades the current package along one of two paths, chosen by the legacy flag, which defaults
 * to true. In non-legacy mode a non-minimal build first runs SenchaFolderRemover and regenerates
 * build.xml only if that removal changed something, and then any build runs NpmCompatTransform. In
 * legacy mode a minimal build does nothing. Otherwise the package-upgrade target is run with
 * parameters built from the package model and the relative path to its framework. The full and
 * minimal options are other views of the same legacy flag.
 */
package com.sencha.command.pkg;

import com.sencha.cli.annotations.Doc;
import com.sencha.command.environment.BuildEnvironment;
import com.sencha.command.environment.FrameworkEnvironment;
import com.sencha.command.environment.PackageEnvironment;
import com.sencha.tools.pkg.Model;
import com.sencha.tools.upgrade.BuildXmlUpdate;
import com.sencha.tools.upgrade.NpmCompatTransform;
import com.sencha.tools.upgrade.SenchaFolderRemover;
import com.sencha.util.NameUtil;
import com.sencha.util.PathUtil;
import com.sencha.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

@Doc("Upgrades the current package")
public class UpgradeCommand extends PackageCommands.BaseCommand {

    /**
     * Boxed so an unset flag stays null, and getLegacy reads null as true.
     */
    private Boolean _legacy;

    public boolean getLegacy() {
        return _legacy == null ? true : _legacy;
    }

    @Doc("Enables preservation of the .sencha/package folder structure")
    public void setLegacy(boolean legacy) {
        _legacy = legacy;
    }

    @Doc("Sets whether the .sencha folder will be included in the generated app.")
    public void setFull(boolean enable) {
        setLegacy(enable);
    }

    public boolean getFull() {
        return getLegacy();
    }

    /**
     * Minimal is the inverse of legacy, so setMinimal(true) stores false and setMinimal(false)
     * stores true.
     */
    @Doc("Sets whether the .sencha folder will be excluded in the generated app.")
    public void setMinimal(boolean enable) {
        _legacy = !enable;
    }

    public boolean getMinimal() {
        return !getLegacy();
    }

    private boolean _compat = false;

    public void execute() {
        // Read once here because both paths below depend on it.
        boolean minimal = getBuildEnvironment().isMinimalMode();

        // Non-legacy path. It always returns before the legacy parameter building below.
        if (!getLegacy()) {
            BuildEnvironment be = getBuildEnvironment();

            if (!minimal) {
                SenchaFolderRemover rem = new SenchaFolderRemover();

                if (rem.transform(be)) {
                    // If anything changed, regenerate the build.xml
                    BuildXmlUpdate updater = new BuildXmlUpdate();
                    updater.transform(be);
                }
            }

            // Applied even in minimal mode, where the folder removal above is skipped.
            NpmCompatTransform npm = new NpmCompatTransform();

            npm.transform(be);

            return;
        }

        if (minimal) {
            // These environments do not have the .sencha folder and thus cannot upgrade.
            return;
        }

        Map<String, Object> params = new HashMap<String, Object>();
        PackageEnvironment packageEnv = mustGetPackageEnvironment();
        FrameworkEnvironment frameworkEnv = getBuildEnvironment().getFrameworkEnvironment();
        Model.Package pkg = packageEnv.getModel();
        String frameworkRelPath = null;

        // A framework package is its own framework, so the path is empty and the isNullOrEmpty
        // check below omits framework.rel.path.
        if (pkg.getType().isFramework()) {
            frameworkRelPath = "";
        } else if (frameworkEnv != null) {
            String frameworkDir = frameworkEnv.getDirectory();
            String packageDir = packageEnv.getDirectory();

            // Relative from the package folder to the framework folder. The result is normalised
            // below, so a converted value of ../../ext/ loses its trailing slash and becomes
            // ../../ext.
            frameworkRelPath = PathUtil.getRelativePath(packageDir, frameworkDir);
            frameworkRelPath = PathUtil.convertPathCharsToUnix(frameworkRelPath);
            
            if (frameworkRelPath.endsWith("/")) {
                frameworkRelPath = frameworkRelPath.substring(0, frameworkRelPath.length() - 1);
            }
            // Collapse doubled path separators
            frameworkRelPath = frameworkRelPath.replace("//", "/");
        }

        // The path is null when there is no framework environment and empty for a framework
        // package, and in both cases the key is not set.
        if (!StringUtil.isNullOrEmpty(frameworkRelPath)) {
            params.put("framework.rel.path", frameworkRelPath);
        }

        params.put("args.path", packageEnv.getDirectory());
        params.put("args.name", pkg.getName());
        params.put("args.type", pkg.getActualType());

        // When the package has no namespace, one is derived from its name and the template is
        // flagged to add it.
        if (StringUtil.isNullOrEmpty(pkg.getNamespace())) {
            params.put("args.shouldAddNamespace", true);
            params.put("args.namespace", NameUtil.stringToNamespace(pkg.getName()));
        }

        packageEnv.execute("package-upgrade", params);
    }

}
