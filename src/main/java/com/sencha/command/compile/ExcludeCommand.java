/*
 * Reuses the base filter command, with _enable set to false at construction, to exclude matching
 * files.
 */
package com.sencha.command.compile;

import com.sencha.cli.annotations.Doc;

@Doc("Exclude files from the current set matching given criteria")
public class ExcludeCommand extends BaseFilterCommand {


  ExcludeCommand(CompileCommands compileCommands) {
    super(compileCommands);
    _enable = false;
  }

}
