/*
 * Names the kinds of build environment and classifies either a directory on disk or a loaded
 * BuildEnvironment. Cmd comes only from a loaded environment, because the directory check never
 * returns it. Both methods return null when nothing matches.
 */
package com.sencha.command.environment;

import com.sencha.tools.pkg.Model;

import java.io.File;

public enum EnvironmentType {
    Cmd,
    Framework,
    Workspace,
    Package,
    FrameworkPackage,
    Application,
    StandAloneApplication;

    /**
     * Check order decides overlapping cases. An application directory that is also a workspace is
     * StandAloneApplication, and a package directory that is also a framework is FrameworkPackage.
     * Workspace is chosen only when no application, package or framework marker is found.
     */
    public static EnvironmentType getType(File dir) {
        if (AppEnvironment.recognize(dir)) {
            if (WorkspaceEnvironment.recognize(dir)) {
                return StandAloneApplication;
            }
            
            return Application;
        }

        if (PackageEnvironment.recognize(dir)) {
            if (FrameworkEnvironment.recognize(dir)) {
                return FrameworkPackage;
            }
            return Package;
        }

        if (FrameworkEnvironment.recognize(dir)) {
            return Framework;
        }

        if (WorkspaceEnvironment.recognize(dir)) {
            return Workspace;
        }

        return null;
    }

    /**
     * Framework is tested before package, because a framework with a package.json also reports
     * isPackageEnvironment. An application is standalone when its directory string equals the
     * workspace's directory.
     */
    public static EnvironmentType getType(BuildEnvironment be) {
        if (be.isCmdEnvironment()) {
            return Cmd;
        }

        if (be.isFrameworkEnvironment()) {
            if (be.getPackageEnvironment() != null) {
                return FrameworkPackage;
            }

            return Framework;
        }

        if (be.isWorkspaceEnvironment()) {
            return Workspace;
        }

        if (be.isAppEnvironment()) {
            String dir = be.getDirectory();
            if (dir.equals(be.getWorkspaceEnvironment().getDirectory())) {
                return StandAloneApplication;
            }
            return Application;
        }

        if (be.isPackageEnvironment()) {
            PackageEnvironment pe = (PackageEnvironment)be;
            if (pe.getType() == Model.Package.Type.FRAMEWORK) {
                return FrameworkPackage;
            } 
            return Package;
        }

        return null;
    }
}
