/*
 * Adds a package archive to the local repository and logs the name and version of the package that
 * was added.
 */
package com.sencha.command.pkg;

import com.sencha.cli.annotations.Doc;
import com.sencha.exceptions.ExNotFound;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.pkg.LocalRepository;
import com.sencha.tools.pkg.Model;
import com.sencha.util.PathUtil;
import com.sencha.util.annotations.Alias;

import java.io.File;

import org.slf4j.Logger;

@Doc("Adds a package file (.pkg) to the local repository")
public class AddCommand extends PackageCommands.BaseCommand
{
    public void execute(@Doc("The path to the package file (e.g., path/file.pkg)")
                             @Alias("pkgFile")
                             File pkgFile
    )
    {
        // The existence check and the add both use the file after PathUtil.applyDefaultExt with
        // ".pkg", while the not-found message names the path as it was given.
        File file = PathUtil.applyDefaultExt(pkgFile, ".pkg");
        if (!file.exists())
        {
            new ExNotFound("No package file found: {0}", pkgFile).raise();
        }
        _logger.info("Adding package file {}", file);
        LocalRepository repo = getRepo();
        // The name and version that are logged come from the Model.Package returned by addPackage.
        Model.Package pkg = repo.addPackage(file);
        _logger.info("Package added: {} / {}", pkg.getName(), pkg.getVersion());
    }

    private static final Logger _logger = SenchaLogManager.getLogger();
}
