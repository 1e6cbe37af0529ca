package com.sencha.tools.compiler.sources;

import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.CompilerMessage;
import com.sencha.tools.compiler.ast.js.BaseNode;
import com.sencha.util.CollectionUtil;
import com.sencha.util.StringUtil;
import com.sencha.util.functional.Func;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.slf4j.Logger;

/**
 * Orders files depth first by requirements. Override targets come before their overrides, and tail
 * files are put off until everything else is done. Its state is used up by one sort, because the
 * result list is set to null at the end.
 */
public class Ext500DependencySorter implements  DependencySorter{

  private static final Logger _logger = SenchaLogManager.getLogger();
  private boolean _processTailFiles = false;
  private List<SourceFile> _tailFiles = new ArrayList<SourceFile>();
  private Stack<LoadingFile> _loadingFiles = new Stack<LoadingFile>();
  private Deque<SourceFile> _filesToProcess = new LinkedList<SourceFile>();
  private Map<SourceFile, Boolean> _loadedFiles = new HashMap<SourceFile, Boolean>();

  private List<SourceFile>      _symbolDataInLoadOrder = new ArrayList<SourceFile>();

  private boolean _ensureDeferredOverrides;

  public Ext500DependencySorter() {
    this(false);
  }

  public Ext500DependencySorter(boolean deferOverrides) {
    _ensureDeferredOverrides = deferOverrides;
  }

  @Override
  public List<SourceFile> sortByDependencies(final Collection<SourceFile> symbolDataEntries, final ClassPathScope scope) {
    return sortByDependencies(symbolDataEntries, scope, true);
  }

  @Override
  public List<SourceFile> sortByDependencies(final Collection<SourceFile> sources, final ClassPathScope scope, boolean sameCacheOnly) {
    // A unique id, based on the time and shared with SourceFileDependencySorter, marks the files
    // visited during this sort. A file with the same sort id is on the current path or already
    // placed.
    final long sortId = SourceFileDependencySorter.nextSortId();
    _filesToProcess.addAll(sources);

    _logger.debug("processing {} source files", _filesToProcess.size());

    while (_filesToProcess.size() > 0) {
      SourceFile file = _filesToProcess.poll();
      processFileDependencies(sortId, file, scope, sameCacheOnly);

      // Once the queue is empty, the deferred tail files are queued a single time.
      if (_filesToProcess.size() == 0 && !_processTailFiles) {
        if (!_processTailFiles && _tailFiles.size() > 0) {
          _processTailFiles = true;
          _logger.debug("processing tail files");
          _filesToProcess.addAll(_tailFiles);
        }
      }
    }
    List<SourceFile> sorted = _symbolDataInLoadOrder;
    _symbolDataInLoadOrder = null;

    if (_logger.isDebugEnabled()) {
        _logger.debug("new sorted order is : {}{}",StringUtil.NewLine, CollectionUtil.wrap(sorted).transform(new Func<SourceFile, String>() {
          @Override
          public String map(SourceFile i) {
            return i.getCanonicalPath();
          }
        }).join(StringUtil.NewLine));
    }
    return sorted;
  }


  private void processFileDependencies(final long sortId, SourceFile sourceFile, final ClassPathScope scope, boolean sameScopeOnly) {

    final long fileSortId = sourceFile.getSortId();
    ClassPathScopeSymbols scopeSymbols = scope.getScopeSymbols();
    // A file already seen in this sort is never added a second time. If it is still unfinished,
    // this is a cycle.
    if (sortId == fileSortId) {

      // We encounter a circular requirement
      // add up the internal dependency paths to aid in debugging the problem
      // compiler:circular-requires-warn

      if (!sourceFile.getProcessed()) {

          // If the file processing has not completed for this file and we encounter it again we have a circular dependency
          // The one exception to this is if this file's requirement relationship was the result of an 'override: xxx' declaration.
          // we handle these overrides during a secondary pass, so this misidentification of a circular dependency is to be expected
          // and is therefore safe to ignore.

          boolean corefile = false;
          boolean isOverrideDep = false;

          if (sourceFile.isCoreFile()) {
              corefile = true;

          // loop over loadingFiles to see if we have an override sort dependency case
          } else {

              for (LoadingFile lf : _loadingFiles) {

                  if (lf.sourceFile.isCoreFile()) {
                      corefile = true;
                  }

                  // Counts as an override dependency only when the sole reference is the synthetic
                  // OverrideSortDependency added below.
                  if (lf.dependency != null && lf.dependency.getReferences().size() == 1 && lf.dependency.getReferences().get(0).getReferenceType() == ReferenceType.OverrideSortDependency) {
                      isOverrideDep = true;
                  }
              }
          }

        // Cycles involving an override or a core file are reported only when debug logging is on.
        if ((!isOverrideDep && !corefile) || _logger.isDebugEnabled()) {
            String chain = StringUtil.join(_loadingFiles.toArray(new LoadingFile[_loadingFiles.size()]), " ->"
                        +StringUtil.NewLine);

            chain = chain + " ->"+StringUtil.NewLine+sourceFile;

            chain = StringUtil.join(new String[]{"",chain,""}, StringUtil.NewLine);

            CompilerMessage.CircularRequirementsWarn.log((String)null ,chain);
        }
      }
      // we encounted a circular reference. ignore it because it is already being processed
      return;
    }

    SourceFileSymbols symbols = sourceFile.getSymbols();

    if (symbols.isTailFile() && !_processTailFiles) {
      // slate this to be processed at the end
      sourceFile.setSortId(0);
      _tailFiles.add(sourceFile);
      return;
    }

    _logger.debug("Processing dependencies for file: {}", sourceFile.getName());

    sourceFile.setSortId(sortId);
    // The file is marked as in progress so that meeting it again before it finishes counts as a
    // cycle.
    sourceFile.setProcessed(false);
    LoadingFile loading = new LoadingFile(sourceFile, null);
    _loadingFiles.push(loading);

    if (symbols.getOverrideTargetFile() != null) {
      // An override's target is loaded first, unless the target itself
      // requires this override (only checked when overrides are not deferred).

      Collection<Dependency> targetReqs = scopeSymbols.getRequirements(symbols.getOverrideTargetFile());

      boolean targetRequiresOverride = false;
      // If the target itself requires this override, loading the target first would loop, so the
      // target is not visited first.
      if (!_ensureDeferredOverrides) {
        for (Dependency d : targetReqs) {
          if (sourceFile == d.getTarget()) {
            targetRequiresOverride = true;
            loading.dependency = d;
            break;
          }
        }
      }
      if (!targetRequiresOverride) {
        processFileDependencies(sortId, symbols.getOverrideTargetFile(), scope, sameScopeOnly);
      }
    }

    for (final Dependency d : scopeSymbols.getRequirements(sourceFile)) {
      SourceFile target = d.getTarget();

      boolean targetIsOverride = !StringUtil.isNullOrEmpty(target.getSymbols().getOverrideTarget());
      boolean targetIsCore = target.isCoreFile();
      boolean sourceIsOverride = !StringUtil.isNullOrEmpty(sourceFile.getSymbols().getOverrideTarget());

      if (sourceFile != target) {
        loading.dependency = d;

        // With deferred overrides, an override of this very file goes to the front of the queue
        // instead of being recursed into.
        if (_ensureDeferredOverrides && sourceFile == target.getSymbols().getOverrideTargetFile()) {
          // an override of this file is queued to be processed next
          _filesToProcess.push(target);

        } else if (_ensureDeferredOverrides) {
          processFileDependencies(sortId, target, scope, sameScopeOnly);

        } else if (!targetIsCore && targetIsOverride) {
            // if the dependency is a non-core override added the file to the process queue
            _filesToProcess.add(target);
        } else {
          processFileDependencies(sortId, target, scope, sameScopeOnly);
        }
      }
    }

    loading.dependency = null;
    // The file is added only after all its requirements, which gives dependencies-first order.
    sourceFile.setProcessed(true);
    _loadedFiles.put(sourceFile, Boolean.TRUE);

    if (!sameScopeOnly || sourceFile.getScope() == scope) {
        _symbolDataInLoadOrder.add(sourceFile);
    }


    for (final SourceFile override : scopeSymbols.getOverrides(sourceFile)) {
      // Overrides not yet reached in this sort are loaded right after their target. The synthetic
      // dependency labels them in any cycle report.
      if (override.getSortId() != sortId) {
          loading.dependency = new Dependency(sourceFile, override);

          loading.dependency.addReference(new Reference(
                                    sourceFile.getSymbols().getOverrideTarget(), ReferenceType.OverrideSortDependency, sourceFile ));

          processFileDependencies(sortId, override, scope, sameScopeOnly);
          loading.dependency = null;
      }
    }

    // Popped before the uses are queued, because uses are not part of the requirement chain.
    _loadingFiles.pop();

    for (Dependency d : scopeSymbols.getUses(sourceFile)) {
      SourceFile target = d.getTarget();
      _filesToProcess.add(target);
    }
  }


  private static class LoadingFile {

    LoadingFile(SourceFile sf, Dependency dep) {
      sourceFile = sf;
      dependency = dep;
    }

    @Override
    public String toString() {
      String str = sourceFile.toString();
      if (dependency != null) {
        Reference ref = dependency.getReferences().get(0);
        BaseNode node = ref.getNode();
        if (node != null) {
          // Node line numbers start at 0, so 1 is added for display.
          str += " (line " + (node.getLineno() +1) + ")";
        }
        str += " [" + ref.getReferenceType() + "]";
      }
      return str;
    }

    SourceFile sourceFile;
    Dependency dependency;
  }
}
