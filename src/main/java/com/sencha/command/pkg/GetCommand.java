/*
 * Fetches packages from remote repositories into the local repository. Matching packages are
 * gathered in a PackageResolver and, when recurse is on, extended with their requirements. doGet
 * then syncs each resolved package.
 */
package com.sencha.command.pkg;

import com.sencha.cli.annotations.ConfigKey;
import com.sencha.cli.annotations.Doc;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.pkg.LocalRepository;
import com.sencha.tools.pkg.Model;
import com.sencha.tools.pkg.PackageResolver;
import com.sencha.tools.pkg.RepositoryRemoteManager;
import com.sencha.util.annotations.Alias;

import org.slf4j.Logger;

@Doc("Get a package from a remote repository")
public class GetCommand extends PackageCommands.BaseCommand
{
    public boolean getForce()
    {
        return _force;
    }

    @Doc("Ignore local copy and (re)fetch from remote repository")
    public void setForce(boolean b)
    {
        _force = b;
    }

    public boolean getRecurse()
    {
        return _recurse;
    }

    /**
     * Overrides the current platform filter to get platform specific files from
     * multiplatform packages.
     * @param platform the platform filter
     */
    @ConfigKey("cmd.platform")
    public void setPlatform(String platform){
        _platform = platform;
    }

    @Doc("Also get all required packages recursively")
    public void setRecurse(boolean b)
    {
        _recurse = b;
    }

    public void execute(@Doc("One or more packages/versions to fetch locally")
                                 @Alias("packages")
                                 String... names)
    {
        LocalRepository repo = getRepo();
        Model.Catalog catalog = repo.getCatalog();

        final PackageResolver resolver = new PackageResolver(catalog);
        // each calls back once for every catalog package that matches the names, and each match is
        // added to the resolver, whose getPackages later gives the packages to fetch.
        each(catalog, names, new Model.Catalog.EachPackage()
        {
            @Override
            public void onPackage(Model.Package pkg)
            {
                resolver.add(pkg);
            }
        });
        if (_recurse)
        {
            resolver.applyTransitivity();
        }

        for (Model.Package pkg : resolver.getPackages())
        {
            doGet(repo, pkg);
        }
    }

    private void doGet(LocalRepository repo, Model.Package pkg)
    {
        _logger.info("Getting package {}/{}", pkg.getName(), pkg.getVersion());
        // Force deletes the local copy before syncPackage runs, but only when a remote has the
        // package; a package known only locally is kept and a warning is logged.
        if (_force)
        {
            RepositoryRemoteManager remoteMgr = repo.getRemoteManager();
            if (remoteMgr.findRemote(pkg) != null)
            {
                _logger.info("Removing local copy of package");
                repo.deletePackage(pkg);
            }
            else
            {
                _logger.warn("Only copy of package is local - cannot force");
            }
        }

        // The platform from cmd.platform, which may be null, is passed to syncPackage as the
        // filter for multiplatform packages.
        repo.syncPackage(pkg, _platform);
        _logger.info("Got package {}/{}", pkg.getName(), pkg.getVersion());
    }

    private static final Logger _logger = SenchaLogManager.getLogger();

    private String _platform;
    private boolean _force;
    private boolean _recurse;
}
