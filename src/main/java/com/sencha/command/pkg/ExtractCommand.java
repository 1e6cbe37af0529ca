/*
 * Extracts packages from the local repository catalog into folders, in one of two exclusive modes.
 * With outdir, exactly one package is extracted straight into that folder and recursion is not
 * allowed. With todir, each package, plus its requirements when recurse is on, goes into a
 * subfolder named after the package. Both modes go through extract, which with force first deletes
 * the local copy when a remote has it, then prepares the folder and calls extractPackage with the
 * platform filter.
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
import com.sencha.util.StringUtil;
import com.sencha.util.annotations.Alias;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;

@Doc("Extracts the contents of a package to an output folder")
public class ExtractCommand extends PackageCommands.BaseCommand
{
    public boolean getClean()
    {
        return _clean;
    }

    @Doc("Delete any files in the output folder before extracting")
    public void setClean(boolean b)
    {
        _clean = b;
    }

    public boolean getForce()
    {
        return _force;
    }

    @Doc("Ignore local copy and fetch from remote repository")
    public void setForce(boolean b)
    {
        _force = b;
    }

    public File getOutdir()
    {
        return _outDir;
    }


    /**
     * Overrides the current platform filter to extract platform specific files from
     * multiplatform packages.
     * @param platform the platform filter
     */
    @ConfigKey("cmd.platform")
    public void setPlatform(String platform){
        _platform = platform;
    }

    @Doc("The output folder for the extracted package contents")
    public void setOutdir(File outDir)
    {
        _outDir = outDir;
    }

    public boolean getRecurse()
    {
        return _recurse;
    }

    @Doc("Also get all required packages recursively")
    public void setRecurse(boolean b)
    {
        _recurse = b;
    }

    @Doc("The output folder for the extracted package folder")
    public void setTodir(File outDir)
    {
        _toDir = outDir;
    }

    public void execute(@Doc("The names/versions of the packages to extract")
                                 @Alias("packages")
                                 String... names)
    {
        LocalRepository repo = getRepo();
        Model.Catalog catalog = repo.getCatalog();
        // getPackages turns the requested names or versions into matching catalog packages, and an
        // empty result raises ExArg naming everything that was requested.
        List<Model.Package> pkgs = getPackages(catalog, names);

        if (pkgs.isEmpty())
        {
            new ExArg("No packages found: \"{0}\"", StringUtil.join(names, " "))
                .raise();
        }
        // Exactly one of outdir and todir must be given; outdir mode also forbids recurse, because
        // every package would land in the same folder, and it needs names that match a single
        // package.
        if (_toDir == null)
        {
            if (_outDir == null)
            {
                new ExArg("Must specify either outdir or todir property")
                    .raise();
            }
            if (_recurse)
            {
                new ExArg("Cannot apply recursively using outdir (use todir instead)")
                    .raise();
            }
            if (pkgs.size() != 1)
            {
                new ExArg("Name is not a single package: \"{0}\"", StringUtil.join(names, " "))
                    .raise();
            }
            extract(repo, pkgs.get(0), _outDir.getAbsoluteFile());
        }
        else
        {
            if (_outDir != null)
            {
                throw new ExArg("Cannot specify both outdir and todir properties")
                    .raise();
            }

            if (_recurse)
            {
                // The resolver starts from the matched packages, applyTransitivity adds the
                // packages they require, and the resolved list replaces pkgs.
                PackageResolver resolver = new PackageResolver(catalog);
                resolver.add(pkgs);
                resolver.applyTransitivity();
                pkgs = resolver.getPackages();
            }

            Set<String> already = new HashSet<String>();
            File todir = _toDir.getAbsoluteFile();

            for (Model.Package pkg : pkgs)
            {
                String pkgName = pkg.getName();
                // Set.add returns false for a name already seen, so two versions of one package,
                // such as foo 1.0 and foo 2.0, raise ExArg instead of both being written to
                // todir/foo.
                if (!already.add(pkgName))
                {
                    new ExArg("Can only extract one version of \"{}\"", pkgName)
                        .raise();
                }
                extract(repo, pkg, new File(todir, pkgName));
            }
        }
    }

    private void extract(LocalRepository repo, Model.Package pkg, File todir)
    {
        // With force, the local copy is deleted only when findRemote finds the package on a
        // remote; a package known only locally is kept and a warning is logged.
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

        _logger.info("Extracting package {} to {}", pkg.getCanonicalName(), todir);
        // With clean, an existing folder is deleted before extractPackage runs; without clean,
        // existing files stay and a missing folder is created together with its parents.
        if (_clean && todir.exists())
        {
            _logger.info("Cleaning output folder...");
            FileUtil.delete(todir);
        }
        else if (!todir.exists())
        {
            _logger.info("Creating output folder...");
            todir.mkdirs();
        }

        // _platform, set through the cmd.platform config key, overrides the platform filter for
        // multiplatform packages.
        repo.extractPackage(pkg, todir, _platform);

        _logger.info("Extracted package {} to {}", pkg.getCanonicalName(), todir);
    }

    private static final Logger _logger = SenchaLogManager.getLogger();

    private boolean _clean;
    private boolean _force;
    private File _outDir;
    private File _toDir;
    private boolean _recurse;
    private String _platform;
}
