/*
 * Signs packages in the local repository's catalog. The inherited each helper selects the packages
 * that match the given names, and each chosen package is logged by name and version before
 * repo.signPackage signs it.
 */
package com.sencha.command.pkg;

import com.sencha.cli.annotations.Doc;
import com.sencha.cli.annotations.Private;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.pkg.LocalRepository;
import com.sencha.tools.pkg.Model;

import org.slf4j.Logger;

@Private
@Doc("Signs packages in the local repository")
public class SignCommand extends PackageCommands.BaseCommand {

    public void execute(String... names) {
        // Declared final so the anonymous EachPackage callback below can capture it.
        final LocalRepository repo = getRepo();
        each(repo.getLocalCatalog(), names, new Model.Catalog.EachPackage() {
            @Override
            public void onPackage(Model.Package info) {
                _logger.info("Signing package {} / {}", info.getName(), info.getVersion());
                repo.signPackage(info);
            }
        });
    }

    private static final Logger _logger = SenchaLogManager.getLogger();
}
