/*
 * Combines saved sets, or the currently enabled files named by ".", into one set holding each file
 * found in at least a minimum number of them. execute collects the listed sets, unions them, and
 * counts for each file how many sets contain it. It optionally saves the result under a name, then
 * narrows the current scope to exactly those files.
 */
package com.sencha.command.compile;

import com.sencha.cli.annotations.Doc;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.CompilerContext;
import com.sencha.tools.compiler.SaveSet;
import com.sencha.tools.compiler.sources.ClassPathScope;
import com.sencha.tools.compiler.sources.SourceFile;
import com.sencha.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;

@Doc("Intersect specified saved sets to produce a new set")
public class IntersectCommand extends BaseCompileCommand {

  private final static Logger _logger = SenchaLogManager.getLogger();

  public IntersectCommand(CompileCommands compileCommands) {
    super(compileCommands);
  }

  private List<String> _setNames = new ArrayList<String>();

  /**
   * -1 means every listed set must contain a file; any other value is capped at the number of sets
   * in execute.
   */
  private int _minMatch = -1;

  private String _outputSetName;

  @Doc("The name by which to save the intersection as a set")
  public void setName(String name) {
    _outputSetName = name;
  }

  @Doc("The sets to include in the intersection")
  public void setSets(String names) {
    // Appends, so repeated calls accumulate names, and a name listed twice counts as two sets.
    Collections.addAll(_setNames, StringUtil.split(names, ","));
  }

  @Doc("The minimum number of sets containing a file to cause a match (-1 = all)")
  public void setMinMatch(int min) {
    _minMatch = min;
  }

  public void execute() {
    CompilerContext context = getCompileCommands().getContext();
    ClassPathScope scope = context.getCurrentScope();

    // build a list of all the sets we need for our intersection
    List<Set<SourceFile>> sets = new ArrayList<Set<SourceFile>>();
    for (String name : _setNames) {

      // special "." sets value reserved for current enabled set
      if (".".equals(name)) {
        // The enabled files are copied into a HashSet so this entry, like the saved sets, can
        // answer the contains checks below.
        Set<SourceFile> saveSet = new HashSet<SourceFile>();
        saveSet.addAll(scope.getEnabledSourceFiles());
        sets.add(saveSet);
      }
      else {
        SaveSet set = context.getSaveSet(name);
        sets.add(set.getSourceFiles());
      }
    }

    Set<SourceFile> union = new HashSet<SourceFile>();
    Set<SourceFile> intersect = new HashSet<SourceFile>();

    //
    // add all the source files from all the sets into the union
    //
    for (Set<SourceFile> s : sets) {
      union.addAll(s);
    }

    //mininum matches is -1 -> complete intersection so we need to match all input sets
    int min = _minMatch == -1 ? sets.size() : Math.min(_minMatch, sets.size());
    int count = 0;
    for (SourceFile sf : union) {
      count = 0;
      for (Set<SourceFile> set : sets) {
        if (set.contains(sf)) {
          count++;
        }
      }

      if (count >= min) {
        if (_logger.isDebugEnabled()) {
          _logger.debug("Adding '{}' to intersect", sf.getCanonicalPath());
        }
        intersect.add(sf);
      }
    }

    // if they want this saved as an output set
    if (!StringUtil.isNullOrEmpty(_outputSetName)) {
      SaveSet output = new SaveSet(_outputSetName, scope, intersect);
      context.addSaveSet(output);
    }

    // Runs whether or not the result was saved: every file is excluded, then only the matches are
    // included, so an empty result leaves nothing enabled.
    scope.excludeAll().include(intersect);
  }
}
