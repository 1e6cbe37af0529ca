/*
 * Reuses the base filter command, with _enable set to true at construction, to add matching files.
 */
package com.sencha.command.compile;

import com.sencha.cli.annotations.Doc;

@Doc("Add files to the current set matching given criteria")
public class IncludeCommand extends BaseFilterCommand {


  IncludeCommand(CompileCommands compileCommands) {
    super(compileCommands);
    _enable = true;
  }
}
