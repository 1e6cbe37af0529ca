/*
 * Deletes packages from the local repository. execute uses the inherited each helper to match each
 * name or name/version against the local catalog only, then deletes every match after logging its
 * name and version. Names without a local match are warned about by the helper and skipped.
 */
package com.sencha.command.pkg;

import com.sencha.cli.annotations.Doc;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.pkg.LocalRepository;
import com.sencha.tools.pkg.Model;
import com.sencha.util.annotations.Alias;

import org.slf4j.Logger;

/**
 * Removes package(s) from the local repository.
 */
@Doc("Removes a package from the local repository")
public class RemoveCommand extends PackageCommands.BaseCommand {

    public void execute(@Doc("One or more packages/versions to remove") @Alias("packageNames") String... names) {
        final LocalRepository repo = getRepo();

        each(repo.getLocalCatalog(), names, new Model.Catalog.EachPackage() {
            @Override
            public void onPackage(Model.Package pkg) {
                _logger.info("Removing package {} / {}", pkg.getName(), pkg.getVersion());

                repo.deletePackage(pkg);
            }
        });
    }

    private static final Logger _logger = SenchaLogManager.getLogger();
}
