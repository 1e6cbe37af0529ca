/*
 * Clears the whole selection with excludeAll and then runs the inherited include logic, so only
 * files matching the given criteria end up selected.
 */
package com.sencha.command.compile;

import com.sencha.cli.annotations.Doc;

@Doc ("Similar to include but selects only the files that match the given criteria")
public class UnionCommand extends IncludeCommand {

    public UnionCommand(CompileCommands compileCommands) {
        super(compileCommands);
    }

    public void execute() {
        getCompileCommands().getContext().excludeAll();
        super.execute();
    }
}
