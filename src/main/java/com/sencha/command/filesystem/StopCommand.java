/*
 * Stops the local web server by passing Server.shutdown the port that the parent WebCommands holds
 * when execute runs.
 */
package com.sencha.command.filesystem;

import com.sencha.cli.Command;
import com.sencha.cli.annotations.Doc;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.http.Server;

import org.slf4j.Logger;

@Doc("Stops the local web server on the specific port")
public class StopCommand extends Command
{
    private static final Logger _logger = SenchaLogManager.getLogger();

    private WebCommands _webCommands;

    public StopCommand(WebCommands webCommands)
    {
        _webCommands = webCommands;
    }

    ////////////////////////////////////////////////////////////////////////////
    // Command

    public void execute() throws Exception
    {
        Server.shutdown(_webCommands.getPort());
    }
}
