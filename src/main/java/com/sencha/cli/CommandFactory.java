/*
 * Named factory: creates a command under a parent, documents it, and flags command groups.
 */
package com.sencha.cli;

import com.sencha.util.Nameable;

public interface CommandFactory extends Nameable {
    AbstractCommand create(Commands parent);
    Documentation getDocs();
    boolean isCommands();
}
