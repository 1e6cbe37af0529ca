/*
 * Installs extension packages given by name or name/version. execute looks each name up in the
 * repository catalog and fails unless every name matched. It expands the set with transitive
 * dependencies through PackageResolver, then extracts each package into its own folder under the
 * extensions directory. extract can drop the local copy when a remote holds the package (force)
 * and can wipe the target folder (clean), then has the repository unpack the package for the
 * configured platform.
 */
package com.sencha.command.pkg;

import com.sencha.cli.annotations.ConfigKey;
import com.sencha.cli.annotations.Doc;
import com.sencha.exceptions.ExArg;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.pkg.LocalRepository;
import com.sencha.tools.pkg.Model;
import com.sencha.tools.pkg.PackageResolver;
import com.sencha.tools.pkg.RepositoryRemoteManager;
import com.sencha.util.FileUtil;
import com.sencha.util.Locator;
import com.sencha.util.StringUtil;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Installs a package: extracts the contents from a cached package into the extensions folder.
 */
@Doc("Installs a Sencha Cmd extension package")
public class InstallCommand extends PackageCommands.BaseCommand {

    public boolean getClean() {
        return _clean;
    }

    @Doc("Delete any files in the output folder before extracting")
    public void setClean(boolean clean) {
        _clean = clean;
    }

    public boolean getForce() {
        return _force;
    }

    @Doc("Ignore local copy and fetch from remote repository")
    public void setForce(boolean force) {
        _force = force;
    }

    @ConfigKey("cmd.platform")
    public void setPlatform(String platform) {
        _platform = platform;
    }

    public void execute(@Doc("The names/versions of the packages to install") String... names) {
        LocalRepository repo = getRepo();
        Model.Catalog catalog = repo.getCatalog();

        // Hunt and gather the packages to install:
        List<Model.Package> pkgs = getPackages(catalog, names);
        // getPackages only warns about and skips names it cannot match, so a shorter list means
        // some name was unknown; e.g. three names with one typo give two packages, and this
        // raises.
        if (pkgs.size() != names.length) {
            new ExArg("Not all packages found: \"{0}\"", StringUtil.join(names, " ")).raise();
        }

        // Add transitive dependencies...
        PackageResolver resolver = new PackageResolver(catalog);

        resolver.add(pkgs);
        resolver.applyTransitivity();

        // The resolver's list replaces the requested one and also holds the dependencies added by
        // applyTransitivity.
        pkgs = resolver.getPackages();

        //
        // Scan looking for duplicate packages:
        Set<String> already = new HashSet<String>();
        File todir = Locator.getExtensionsDir();

        // Install all packages
        for (Model.Package pkg : pkgs) {
            String pkgName = pkg.getName();

            // The target folder is named only by package name, so two versions of one name would
            // share a folder; the second one raises instead.
            if (!already.add(pkgName)) {
                new ExArg("Can only extract one version of \"{}\"", pkgName).raise();
            }

            extract(repo, pkg, new File(todir, pkgName));
        }
    }

    private void extract(LocalRepository repo, Model.Package pkg, File todir) {
        // With force, the local copy is deleted only when some remote has the package; otherwise a
        // warning is logged and extraction goes ahead from the local copy.
        if (_force) {
            RepositoryRemoteManager remoteMgr = repo.getRemoteManager();

            if (remoteMgr.findRemote(pkg) != null) {
                _logger.info("Removing local copy of package");

                repo.deletePackage(pkg);
            } else {
                _logger.warn("Only copy of package is local - cannot force download");
            }
        }
        _logger.info("Extracting package {} to {}", pkg.getCanonicalName(), todir);

        // With clean, an existing folder is deleted and not recreated here; without clean, a
        // missing folder is created and an existing one is extracted into as it is.
        if (_clean && todir.exists()) {
            _logger.info("Cleaning output folder...");
            FileUtil.delete(todir);
        }else if(!todir.exists()){
            _logger.info("Creating output folder...");
            todir.mkdirs();
        }

        repo.extractPackage(pkg, todir, _platform);

        _logger.info("Extracted package {} to {}", pkg.getCanonicalName(), todir);
    }

    private static final Logger _logger = SenchaLogManager.getLogger();

    /**
     * Set from the cmd.platform configuration key and passed on to extractPackage.
     */
    private String _platform;

    private boolean _clean;
    private boolean _force;
}
