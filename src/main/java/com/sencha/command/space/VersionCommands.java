/*
 * Command group whose single factory, createCreate, returns a new command that publishes an
 * application version.
 */
package com.sencha.command.space;

import com.sencha.cli.annotations.Doc;
import com.sencha.command.BaseSenchaCommands;

@Doc("Commands for managing application versions.")
public class VersionCommands extends BaseSenchaCommands
{
    //------------------------------------------------- CUSTOM OVERRIDES

    public VersionCreateCommand createCreate()
    {
        return new VersionCreateCommand();
    }

}
