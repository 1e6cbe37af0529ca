/*
 * Logs details of the local repository and remote connections. With no names, execute shows the
 * local one and then every remote; otherwise it shows just the named ones, with "." meaning local.
 * show picks the reader, catalog and owner certificate for one name and logs the owner. With the
 * all option it also logs package count, certificate expiry and, for remotes, type, address and
 * priority.
 */
package com.sencha.command.pkg;

import com.sencha.cli.annotations.Doc;
import com.sencha.logging.SenchaLogManager;
import com.sencha.security.Certificate;
import com.sencha.tools.pkg.LocalRepository;
import com.sencha.tools.pkg.Model;
import com.sencha.tools.pkg.RemoteRepository;
import com.sencha.tools.pkg.RepositoryReader;
import com.sencha.tools.pkg.RepositoryRemoteManager;
import com.sencha.util.annotations.Alias;

import org.slf4j.Logger;

@Doc("Show details for a repository")
public class RepositoryShowCommand extends PackageCommands.BaseCommand {

    public boolean getAll() {
        return _all;
    }

    @Doc("Include all details about the repository")
    public void setAll(boolean all) {
        _all = all;
    }

    public void execute( @Doc("The name(s) of remote repositories (or \".\" for local)")
                         @Alias("names")
                         String... names) {

        final LocalRepository repo = getRepo();

        if (names == null || names.length == 0) {
            _logger.info("Showing local and all remote repositories...");

            show(repo, ".");

            // The callback shows each remote the manager yields by its name, going through the
            // same lookup as explicitly named remotes.
            repo.getRemoteManager().each(new RepositoryRemoteManager.EachRemote() {
                @Override
                public boolean onRemote(RemoteRepository remote) {
                    show(repo, remote.getName());
                    return true;
                }
            });
        } else {
            for (String name : names) {
                show(repo,name);
            }
        }
    }

    private void show(LocalRepository repo, String name) {
        Model.Catalog catalog = null;
        RepositoryReader whichRepo;
        Certificate cert;
        RemoteRepository remote = null;

        // The local case uses the local catalog rather than getCatalog, which ListCommand prints
        // as global, so its package count covers only locally stored packages.
        if (".".equals(name)) {
            whichRepo = repo;
            catalog = repo.getLocalCatalog();
            cert = repo.getCertificate();
            _logger.info("Local repository (owner: {})", cert.getName());
        } else {
            // remote stays null in the local case, which is how the all branch skips the
            // remote-only fields; an unknown name is warned about and returns without stopping the
            // other names.
            whichRepo = remote = repo.getRemoteManager().getRemote(name);

            if (whichRepo == null) {
                _logger.warn("No such remote as {}", name);
                return;
            }
            cert = whichRepo.getCertificate();
            _logger.info("Remote repository \"{}\" (owner: {})", name, cert.getName());
            catalog = whichRepo.getCatalog();
        }

        // All details for the repository:
        if (_all) {
            _logger.info("   Packages: {}", catalog.getSize());
            _logger.info("   Expires: {}", cert.getExpires());

            if (remote != null) {
                _logger.info("   Type: {}", remote.getType());
                _logger.info("   Address: {}", remote.getRemoteAddress());
                _logger.info("   Priority: {}", remote.getPriority());
            }
        }
    }

    private static final Logger _logger = SenchaLogManager.getLogger();

    private boolean _all = false;
}
