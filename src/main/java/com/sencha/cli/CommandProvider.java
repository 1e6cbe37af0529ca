package com.sencha.cli;

/**
 * An interface cli command providers please implement in order to extend commands
 * at runtime.
 */
public interface CommandProvider {
    /**
     * Adds this provider's commands into the given command tree.
     */
    void extendCommands(Commands tree);
    String getAntlibResource();
}

// eof "CommandProvider.java"
