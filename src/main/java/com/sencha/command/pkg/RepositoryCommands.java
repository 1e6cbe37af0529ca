/*
 * Groups the repository subcommands: each create method returns a new command object for one verb
 * (add, init, list, remove, server, show, sync). The server entry is itself a command group with
 * start and stop.
 */
package com.sencha.command.pkg;

import com.sencha.cli.Commands;
import com.sencha.cli.annotations.Doc;

@Doc("Manage local repository and remote repository connections")
public class RepositoryCommands extends Commands {

    public RepositoryAddCommand createAdd() {
        return new RepositoryAddCommand();
    }

    public RepositoryInitCommand createInit() {
        return new RepositoryInitCommand();
    }

    public RepositoryListCommand createList() {
        return new RepositoryListCommand();
    }

    public RepositoryRemoveCommand createRemove() {
        return new RepositoryRemoveCommand();
    }

    public RepositoryServer createServer() {
        return new RepositoryServer();
    }

    public RepositoryShowCommand createShow() {
        return new RepositoryShowCommand();
    }

    public RepositorySyncCommand createSync() {
        return new RepositorySyncCommand();
    }
}
