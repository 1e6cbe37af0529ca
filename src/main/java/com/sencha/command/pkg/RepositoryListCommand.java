/*
 * Logs every configured remote repository connection, one line each with its name and address plus
 * a beta marker for beta remotes, or a single message when none are configured.
 */
package com.sencha.command.pkg;

import com.sencha.cli.annotations.Doc;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.pkg.LocalRepository;
import com.sencha.tools.pkg.RemoteRepository;
import com.sencha.tools.pkg.RepositoryRemoteManager;

import java.util.List;

import org.slf4j.Logger;

@Doc("List remote repository connections")
public class RepositoryListCommand extends PackageCommands.BaseCommand {

    public void execute() throws Exception {
        LocalRepository repo = getRepo();
        RepositoryRemoteManager remoteMgr = repo.getRemoteManager();
        List<RemoteRepository> remotes = remoteMgr.getRemotes();

        if (remotes.isEmpty()) {
            _logger.info("No remote repository connections");
        } else {
            _logger.info("Remote repository connections ({}):", remotes.size());

            _logger.info("");

            for (RemoteRepository remote : remotes) {
                // The beta suffix is an empty string for non-beta remotes, so one format string
                // covers both cases.
                _logger.info("    {} - {}{}", remote.getName(), remote.getRemoteAddress(),
                             remote.isBeta() ? " *** BETA ***" : "");
            }
        }
    }

    private static final Logger _logger = SenchaLogManager.getLogger();
}
