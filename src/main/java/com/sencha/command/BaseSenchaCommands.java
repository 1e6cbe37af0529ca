package com.sencha.command;

import com.sencha.cli.Commands;
import com.sencha.command.environment.BuildEnvironment;

/**
 * All commands need to have parents that also can access the top-level Commands 'parent'.   This
 * implementation exists for this purpose.
 *
 * ===PUBLIC===
 */
public class BaseSenchaCommands extends Commands {

    /**
     * Assumes a Sencha ancestor exists; without one this throws NullPointerException.
     */
    public BuildEnvironment getBuildEnvironment(){
        Sencha sencha= getParent(Sencha.class);
        return sencha.getBuildEnvironment();
    }


}
