/*
 * Base for compile subcommands that keeps the shared CompileCommands object subclasses use to
 * reach the compiler context.
 */
package com.sencha.command.compile;

import com.sencha.command.BaseSenchaCommand;

public class BaseCompileCommand extends BaseSenchaCommand {
    private CompileCommands _compileCommands;

    public BaseCompileCommand(CompileCommands compileCommands) {
        _compileCommands = compileCommands;
    }

    public CompileCommands getCompileCommands() {
        return _compileCommands;
    }
}
