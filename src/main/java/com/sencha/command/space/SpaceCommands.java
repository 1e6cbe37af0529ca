/*
 * Command group whose single factory method supplies the version subcommands for the web
 * application manager.
 */
package com.sencha.command.space;

import com.sencha.cli.annotations.Doc;
import com.sencha.command.BaseSenchaCommands;

@Doc("Commands for interacting with Sencha Web Application Manager.")
public class SpaceCommands extends BaseSenchaCommands {
    
    public VersionCommands createVersion()
    {
        return new VersionCommands();
    }
    
}
