/*
 * Groups the documentation commands. createBuild returns a new DoxiBuildCommand on each call.
 */
package com.sencha.command.doxi;

import com.sencha.cli.Commands;
import com.sencha.cli.annotations.Doc;
import com.sencha.logging.SenchaLogManager;

import org.slf4j.Logger;

@Doc("Commands for extracting documentation from source")
public class DoxiCommands extends Commands {

    public DoxiBuildCommand createBuild() {
        return new DoxiBuildCommand();
    }
    
    private static final Logger _logger = SenchaLogManager.getLogger();
    
}
