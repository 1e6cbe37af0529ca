/*
 * Removes a named remote repository connection through the remote manager, logging before and
 * after. The name arrives as the execute argument, which the Configures annotation ties to the
 * required name option. deleteRemote is called whether or not a remote with that name exists.
 */
package com.sencha.command.pkg;

import com.sencha.cli.annotations.Configures;
import com.sencha.cli.annotations.Doc;
import com.sencha.cli.annotations.Required;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.pkg.LocalRepository;

import org.slf4j.Logger;

@Doc("Remove a remote repository connection")
public class RepositoryRemoveCommand extends PackageCommands.BaseCommand {

    public String getName() {
        return _name;
    }

    @Required
    @Doc("The name for the remote connection")
    public void setName(String name) {
        _name = name;
    }

    public void execute(@Configures("name") String name) {
        LocalRepository repo = getRepo();
        repo.getRemoteManager().getRemote(name);

        _logger.info("Removing remote \"{}\"", name);

        repo.getRemoteManager().deleteRemote(name);

        _logger.info("Remote \"{}\" removed", name);
    }

    private static final Logger _logger = SenchaLogManager.getLogger();

    private String _name;
}
