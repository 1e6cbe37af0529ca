package com.sencha.command.id;

import com.sencha.cli.annotations.ConfigKey;
import com.sencha.cli.annotations.Doc;
import com.sencha.command.BaseSenchaCommand;

/**
 * Common base class for id commands
 */
public class BaseIdCommand extends BaseSenchaCommand
{
    /**
     * Gets user name from current configuration
     * @return user name
     */
    public String getUsername()
    {
        // Reads the user name from the local repository configuration, not from this command's own
        // configuration.
        return getSenchaCommand().getRepo().getConfig().get("repo.local.username", String.class);
    }

    /**
     * Gets Cmd server URL
     * @return Cmd server URL
     */
    public String getCmdServer()
    {
        return _cmdServer;
    }

    /**
     * Sets Cmd server URL
     */
    @Doc("")
    @ConfigKey("cmd.login.server")
    public void setCmdServer(String cmdServer)
    {
        _cmdServer = cmdServer;
        // The URL is written to the command configuration too, so later config lookups of
        // cmd.login.server see the value given here.
        getConfiguration().set("cmd.login.server", cmdServer);
    }

    /**
     * Cmd server URL
     */
    private String _cmdServer;
}
