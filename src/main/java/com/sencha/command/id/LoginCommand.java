/*
 * Reads the configured user's password from the console without echo and registers these
 * credentials with SenchaAuthenticator for the Cmd server URL.
 */
package com.sencha.command.id;

import com.sencha.cli.annotations.Doc;
import com.sencha.util.SenchaAuthenticator;

@Doc("")
public class LoginCommand extends BaseIdCommand
{
    public void execute()
    {
        String user = getUsername();
        char[] pass = System.console().readPassword("Please enter password for user '%s':", user);
        String password = new String(pass);
        SenchaAuthenticator.getInstance().registerCredentials(getCmdServer(), user, password);
    }
}
