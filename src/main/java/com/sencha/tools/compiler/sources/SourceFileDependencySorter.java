package com.sencha.tools.compiler.sources;

import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.CompilerMessage;
import com.sencha.tools.compiler.ast.js.BaseNode;
import com.sencha.util.CollectionUtil;
import com.sencha.util.StringUtil;
import com.sencha.util.functional.Filter;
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
 * Orders source files so that each file comes after the files it requires, overrides come after
 * their targets, and tail files come after everything else. The fields hold the state of one sort,
 * and the result list is handed off and cleared when sortByDependencies finishes.
 */
public class SourceFileDependencySorter implements DependencySorter
{
    private static final Logger _logger = SenchaLogManager.getLogger();

    private boolean                              _processTailFiles     = false;
    private List<SourceFile>                     _tailFiles            = new ArrayList<SourceFile>();
    private Stack<LoadingFile>                   _loadingFiles         = new Stack<LoadingFile>();
    private Deque<SourceFile>                    _overrideDefers       = new LinkedList<SourceFile>();
    private Deque<SourceFile>                    _filesToProcess       = new LinkedList<SourceFile>();
    private Map<SourceFile, Boolean>             _loadedFiles          = new HashMap<SourceFile, Boolean>();
    private List<SourceFile>                     _symbolDataInLoadOrder= new ArrayList<SourceFile>();

    private static long                          _lastSortId           = 0;

    // Both sorters stamp SourceFile sort ids, so they share this counter.
    static synchronized long nextSortId()
    {
        long id = Math.max(System.currentTimeMillis(), _lastSortId + 1);
        _lastSortId = id;
        return id;
    }


    @Override
    public List<SourceFile> sortByDependencies(Collection<SourceFile> symbolDataEntries, ClassPathScope scope)
    {
        return sortByDependencies(symbolDataEntries, scope, true);
    }

    @Override
    public List<SourceFile> sortByDependencies(Collection<SourceFile> sources, ClassPathScope scope, boolean sameCacheOnly)
    {
        // Files are stamped with this id while they are visited, so files stamped by an earlier
        // sort count as unvisited here.
        long sortId = nextSortId();

        _filesToProcess.addAll(sources);

        _logger.debug("processing {} source files", _filesToProcess.size());

        while (_filesToProcess.size() > 0)
        {
            SourceFile file = _filesToProcess.poll();

            processFileDependencies(sortId, file, scope, sameCacheOnly);

            // Tail files are queued only once the main queue has drained, and only once per sort.
            // After the flag flips, a tail file reached through a later uses dependency is
            // processed in place.
            if (_filesToProcess.size() == 0 && !_processTailFiles && _tailFiles.size() > 0)
            {
                _processTailFiles = true;
                _logger.debug("processing tail files");
                _filesToProcess.addAll(_tailFiles);
            }
        }

        List<SourceFile> sorted = _symbolDataInLoadOrder;

        // release the reference to the sorted list
        _symbolDataInLoadOrder = null;

        if(_logger.isDebugEnabled())
        {
            _logger.debug("new sorted order is : {}{}", StringUtil.NewLine, CollectionUtil.wrap(sorted).transform(new Func<SourceFile, String>()
            {
                @Override
                public String map(SourceFile i)
                {
                    return i.getCanonicalPath();
                }
            }).join(StringUtil.NewLine));
        }

        return sorted;
    }

   

    private void processFileDependencies(long sortId, SourceFile sourceFile, ClassPathScope scope, boolean sameScopeOnly)
    {
        processFileDependencies(sortId, sourceFile, scope, sameScopeOnly, false);
    }

    /**
     * recursive method to get all dependencies and returned in proper load order (will be built in reverse order by the
     * recursive calls, processing dependencies first and adding each file as it exits the method)
     * 
     * @param sortId
     *            unique id for the sort that is used to know whether files have already been processed
     * @param sourceFile
     *            SourceFile to process
     * @param sameScopeOnly
     *            whether to return files from only the same scope and/or cache the results or not
     */
    private void processFileDependencies(long sortId, SourceFile sourceFile, ClassPathScope scope, boolean sameScopeOnly, boolean processOverride)
    {
        // Read before this call changes the stamp, so the loop check below compares against the
        // state on entry.
        long fileSortId = sourceFile.getSortId();
        ClassPathScopeSymbols scopeSymbols = scope.getScopeSymbols();
        SourceFileSymbols symbols = sourceFile.getSymbols();

        // An override reached through the override path (processOverride true) waits while any of
        // its requirements is still on the recursion path. An override reached any other way is
        // processed only if its target requires it with a dependency that is not
        // auto-override-only.
        if (sourceFile.isOverride())
        {

            // make sure the load order doesn't ever get ahead of an override
            if (processOverride && hasLoadingDependencies(sourceFile, scope, sortId))
            {
                _overrideDefers.add(sourceFile);
                return;
            }

            if (!processOverride)
            {

                // we only want to process an override if it is required directly
                Collection<Dependency> targetDeps = scopeSymbols.getDependencyBuffer().getRequirementDependencies(sourceFile.getOverrideTarget(), scope);

                boolean targetRequiresOverride = false;

                for (Dependency dep : targetDeps)
                {
                    // Identity comparison: the dependency must point at this exact SourceFile
                    // instance.
                    if (dep.getTarget() == sourceFile)
                    {

                        if (!dep.isAutoOverrideOnly())
                        {
                            targetRequiresOverride = true;
                            break;
                        }
                    }
                }

                // if this override isn't required directly by something, then skip it
                if (!targetRequiresOverride)
                {
                    return;
                }
            }
        }

        /* if there is a sortId and it matches the file, then this file was already seen and either in this directly or already complete,
           if the complete flag isn't set yet, then this means there is a dependency loop */
        if (sortId == fileSortId)
        {
            // Same id but not yet processed means the file is still on the recursion path, so this
            // is a dependency loop. Same id and processed means the file is already placed, and it
            // is skipped silently.
            if (!sourceFile.getProcessed())
            {
                boolean corefile = sourceFile.isCoreFile();
                boolean isOverrideDep = false;

                // The warning is suppressed when the loop passes through a core file or through an
                // edge added for override ordering. With debug logging on, it is always logged.
                for (LoadingFile lf : _loadingFiles)
                {
                    if (lf.sourceFile.isCoreFile()) corefile = true;
                    if (lf.dependency != null && lf.dependency.getReferences().size() == 1 && lf.dependency.getReferences().get(0).getReferenceType() == ReferenceType.OverrideSortDependency)
                    {
                        isOverrideDep = true;
                    }
                }

                CompilerMessage message = null;

                if (!isOverrideDep && !corefile || _logger.isDebugEnabled())
                {
                    message = CompilerMessage.CircularRequirementsWarn;
                }

                if (message != null)
                {
                    // Builds a chain such as "A.js:13 [X] ->" + newline + "B.js", with a leading
                    // and a trailing newline. Each entry comes from LoadingFile.toString, and the
                    // last entry is the file that closed the loop.
                    String chain = StringUtil.join(_loadingFiles.toArray(new LoadingFile[_loadingFiles.size()]), " ->" + StringUtil.NewLine);
                    chain += " ->" + StringUtil.NewLine + sourceFile;
                    chain = StringUtil.join(new String[] { "", chain, "" }, StringUtil.NewLine);
                    message.log((String) null, chain);
                }
            }
            return;
        }

        // if it is a tail file and processing of tail files is disabled, store it off for later processing
        if (symbols.isTailFile() && !_processTailFiles)
        {
            // The stamp is cleared so the file counts as unvisited when the tail pass polls it. If
            // a file is added here twice, the second poll finds it already stamped and returns.
            sourceFile.setSortId(0);
            _tailFiles.add(sourceFile);
            return;
        }

        // now we start processing the dependents of the current file
        _logger.debug("Processing dependencies for file: {}", sourceFile.getName());

        // set the passed sortId to make sure that if this class is encountered in a dependency loop, it will be spotted early on
        sourceFile.setSortId(sortId);

        // complete flag will be set after the dependency loop is complete for this class as an easy way to know the dependency loop is done
        sourceFile.setProcessed(false);

        // info on this dependency is set as a field in the class so that if a a dependency loop is spotted, the code for the top
        // dependency (last) in a loop won't be marked as circular
        LoadingFile loading = new LoadingFile(sourceFile, null);

        // put on the stack so in case of a dependency loop it can print out a reasonable message as to the classes involved
        _loadingFiles.push(loading);

        // iterate through the dependencies required by this class
        for (Dependency d : scopeSymbols.getRequirements(sourceFile))
        {
            SourceFile target = d.getTarget();

            // ignore self dependencies
            if (sourceFile != target)
            {
                // process the target of the dependencies - this might go through some recursive loops and end up back here or back at the
                // first file
                loading.dependency = d;
                // Each file on the stack records the edge it is currently following, so the loop
                // message can show how the chain was entered.
                processFileDependencies(sortId, target, scope, sameScopeOnly, false);
            }
        }

        // reset the loading file now that dependencies loops are done for this file
        loading.dependency = null;

        // all dependencies have been processed so this file is completely processed in the search - set the loaded flag
        sourceFile.setProcessed(true);

        _loadedFiles.put(sourceFile, true);

        // add file to the list of files to return if they are from the same scope or we are returning all files regardless of scope
        if (!sameScopeOnly || sourceFile.getScope() == scope)
        {
            // With sameScopeOnly, files from other scopes are still traversed so their
            // requirements are ordered, but they are not returned. The two-argument overload
            // passes true.
            _symbolDataInLoadOrder.add(sourceFile);
        }

        // add the any of this file's overrides into the dependency list
        // overrides are special because they should never be loaded before the source file they are overriding (the target)
        // they don't get an entry in the requirements list, so in order to pick them up during load ordering, we add them into the
        // regular processing once the target is processed
        for (SourceFile override : scopeSymbols.getOverrides(sourceFile))
        {
            // An override whose requirements are still on the recursion path is queued and retried
            // later. Otherwise it is processed now, unless this sort has already stamped it.
            if (hasLoadingDependencies(override, scope, sortId))
            {
                if (_logger.isDebugEnabled())
                {
                    _logger.debug("defer override {}", override.getCanonicalPath());
                    _logger.debug("Waiting for files : {}", StringUtil.join(getLoadingDependencies(override, scope, sortId), ",\n"));
                }
                _overrideDefers.add(override);
            }
            else if (override.getSortId() != sortId)
            {
                // This synthetic edge carries an OverrideSortDependency reference. The loop check
                // uses it to recognise loops through overrides, and LoadingFile.toString needs at
                // least one reference to print.
                loading.dependency = new Dependency(sourceFile, override);

                loading.dependency.addReference(new Reference(sourceFile.getSymbols().getOverrideTarget(), ReferenceType.OverrideSortDependency, sourceFile));

                processFileDependencies(sortId, override, scope, sameScopeOnly, true);

                loading.dependency = null;
            }
        }

        // Takes the size once, so each deferred override is retried at most once per pass. An
        // override that is re-queued waits for a later file to finish. Nested calls can drain the
        // deque, which is why poll may return null.
        int deferred = _overrideDefers.size();
        for (int x = 0; x < deferred; x++)
        {
            SourceFile override = _overrideDefers.poll();
            if (override != null)
            {
                if (!hasLoadingDependencies(override, scope, sortId))
                {
                    processFileDependencies(sortId, override, scope, sameScopeOnly, true);
                }
                else
                {
                    if (_logger.isDebugEnabled())
                    {
                        _logger.debug("continue deferring override {}", override.getCanonicalPath());
                        _logger.debug("Waiting for files : {}", StringUtil.join(getLoadingDependencies(override, scope, sortId), ",\n"));
                    }

                    _overrideDefers.add(override);
                }
            }
        }

        // take this class off of the stack of currently loading files
        _loadingFiles.pop();

        // now that the direct requirements are done, queue the uses dependencies for processing
        for (Dependency d : scopeSymbols.getUses(sourceFile))
        {
            SourceFile target = d.getTarget();
            _filesToProcess.add(target);
        }
    }

    /**
     * Returns the requirements of sourceFile that are stamped with this sort's id but not yet
     * processed, meaning files still on the recursion path.
     */
    private List<SourceFile> getLoadingDependencies(SourceFile sourceFile, ClassPathScope scope, final long sortId)
    {
        Collection<SourceFile> reqs = scope.getScopeSymbols().getDependencyBuffer().getRequirements(sourceFile, scope);

        return CollectionUtil.wrap(reqs).filter(new Filter<SourceFile>()
        {
            @Override
            public boolean test(SourceFile input)
            {
                return input.getSortId() == sortId && !input.getProcessed();
            }
        });
    }

    private boolean hasLoadingDependencies(SourceFile sourceFile, ClassPathScope scope, long sortId)
    {
        List<SourceFile> loading = getLoadingDependencies(sourceFile, scope, sortId);
        return loading.size() > 0;
    }

    /**
     * One frame of the recursion, the file being loaded plus the edge it is following, kept on a
     * stack to print loop chains.
     */
    private static class LoadingFile
    {
        SourceFile sourceFile;
        Dependency dependency;

        LoadingFile(SourceFile sf, Dependency dep)
        {
            sourceFile = sf;
            dependency = dep;
        }

        @Override
        public String toString()
        {
            String str = sourceFile.toString();

            if (dependency != null)
            {
                // Only the first reference is shown. The node's line number plus one is printed
                // when a node exists, e.g. line 12 prints as "file:13 [type]".
                Reference ref = dependency.getReferences().get(0);
                BaseNode node = ref.getNode();

                if (node != null) str += ":" + (node.getLineno() + 1);
                str += " [" + ref.getReferenceType() + "]";
            }

            return str;
        }
    }
}
