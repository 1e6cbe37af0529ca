/*
 * Lets remote repositories be refetched by calling sync on them, and logs each remote's name
 * first. With a blank or null name, every remote known to the local repository's remote manager is
 * synced through its each callback. Otherwise only the remote that getRemote returns for that name
 * is synced.
 */
package com.sencha.command.pkg;

import com.sencha.cli.annotations.Configures;
import com.sencha.cli.annotations.Doc;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.pkg.LocalRepository;
import com.sencha.tools.pkg.RemoteRepository;
import com.sencha.tools.pkg.RepositoryRemoteManager;
import com.sencha.util.StringUtil;

import org.slf4j.Logger;

@Doc ("Clears caches to force refetching for a remote repository")
public class RepositorySyncCommand extends PackageCommands.BaseCommand {
    public String getName() {
        return _name;
    }

    @Doc("The name for the remote connection (blank for all)")
    public void setName(String name) {
        _name = name;
    }

    public void execute(@Configures("name") String name) {
        LocalRepository repo = getRepo();
        RepositoryRemoteManager remoteMgr = repo.getRemoteManager();

        if (StringUtil.isNullOrEmpty(name)) {
            remoteMgr.each(new RepositoryRemoteManager.EachRemote() {
                @Override
                public boolean onRemote(RemoteRepository remote) {
                    sync(remote);
                    return true;
                }
            });
        } else {
            // A non-blank name bypasses the walk and syncs just the remote looked up under that
            // name.
            sync(remoteMgr.getRemote(name));
        }
    }

    // Shared by both branches of execute, so every synced remote gets the same log line before its
    // cache is cleared.
    private void sync(RemoteRepository remote) {
        _logger.info("Clearing cache for \"{}\"", remote.getName());
        remote.sync();
    }

    private static final Logger _logger = SenchaLogManager.getLogger();
    private String _name;
}
