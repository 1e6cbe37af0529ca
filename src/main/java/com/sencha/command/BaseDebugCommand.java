/*
 * Command base whose boolean setters raise logging through SenchaLogManager: verbose sets FINE and
 * trace sets FINER. A false argument makes no call and leaves the current level unchanged.
 */
package com.sencha.command;

import com.sencha.cli.Command;
import com.sencha.logging.SenchaLogManager;

import java.util.logging.Level;

/**
 * Implements the verbose (FINE) and trace (FINER) logging switches.
 *
 * ===PUBLIC===
 */
public abstract class BaseDebugCommand extends Command {

    public void setVerbose(boolean verbose)
    {
        if(verbose)
            SenchaLogManager.setLogLevel(Level.FINE);
    }

    public void setTrace(boolean trace)
    {
        if(trace) {
            SenchaLogManager.setLogLevel(Level.FINER);
        }
    }

}
