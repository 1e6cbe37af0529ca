/*
 * Manages an ordered set of class path directories (entries) and links them into a graph of parent
 * and child scopes. Lookups, file listings and enable/disable operations visit parents before this
 * scope's own entries. Derived results are cached and rebuilt on next use: the symbol cache, the
 * sorted sources, the identifier, the merged tag strings and the build-environment flags. The
 * invalidate, invalidateSymbols and invalidateTags methods clear these caches here and recursively
 * in children, because a child's results include its parents'. Adding paths, ignores, parents or
 * external references, or setting a different preprocessor, triggers that invalidation.
 */
package com.sencha.tools.compiler.sources;

import com.google.gson.annotations.SerializedName;
import com.sencha.command.compile.SourceFileList;
import com.sencha.command.environment.BuildEnvironment;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.CompilerContext;
import com.sencha.tools.compiler.sources.types.ClassDefinition;
import com.sencha.tools.compressors.JsLanguageLevel;
import com.sencha.util.CollectionUtil;
import com.sencha.util.FileUtil;
import com.sencha.util.NamedObject;
import com.sencha.util.PathUtil;
import com.sencha.util.StringUtil;
import com.sencha.util.filters.Filter;
import com.sencha.util.functional.Func;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

public class ClassPathScope extends NamedObject {

    private static final Logger _logger = SenchaLogManager.getLogger();

    /**
     * Ordered entries of this scope only; the order sets the listing order, and getSourceFile
     * places unowned files in the last one.
     */
    private List<ClassPathEntry> _pathEntries = new ArrayList<>();

    /**
     * Same entries keyed by canonical path, filled together with _pathEntries in addPathEntries;
     * used for duplicate checks and direct lookup.
     */
    private Map<String, ClassPathEntry> _pathEntryMap = new LinkedHashMap<>();

    private List<ExternalReferenceSpec> _externalReferences = new ArrayList<>();

    /**
     * Normalized, non-empty ignore patterns pushed to every entry, including entries added later.
     */
    private Set<String> _ignores = new HashSet<>();

    /**
     * Kept symmetric with the parent's _children by addParentScope and addChildScope.
     */
    private List<ClassPathScope> _parents = new ArrayList<>();

    private List<ClassPathScope> _children = new ArrayList<>();

    private String _basePath;

    /**
     * Built lazily by getScopeSymbols; null means it must be rebuilt on the next request.
     */
    private SymbolCache _scopeSymbols;

    /**
     * Cached result of topoSort; cleared by invalidateSymbols and invalidateSort.
     */
    private SourceFileList _sortedSources = null;

    private Preprocessor _preprocessor;

    /**
     * Tags given to every current and future entry; the linked set keeps insertion order and drops
     * duplicates.
     */
    private Set<String> _tagsToApply = new LinkedHashSet<>();

    /**
     * Cached " | "-joined paths from getIdentifier; reset by invalidateSymbols.
     */
    private String _identifier;

    private CompilerContext _context;

    /**
     * This scope's own comma-separated tags; the _allTags fields hold the cached merge with the
     * parents' tags.
     */
    private String _tagsForClassDefs = null;
    private String _allTagsForClassDefs = null;

    private String _tagsForCoreFiles = null;
    private String _allTagsForCoreFiles = null;

    private BuildEnvironment _buildEnvironment;

    /**
     * The three flags are tri-state: null means not yet read from the build environment;
     * setBuildEnvironment resets them.
     */
    private Boolean _isUsed;

    private Boolean _isRequired;

    private Boolean _isDirectlyRequired;

    /**
     * Null here means the compiler context's level is used instead.
     */
    private JsLanguageLevel _inputLanguageLevel;

    private JsLanguageLevel _outputLanguageLevel;

    /**
     * Passes no name to NamedObject; getIdentifier derives a label from the paths instead.
     */
    public ClassPathScope() {
        super(null);
    }

    public void setCompilerContext(CompilerContext ctx) {
        _context = ctx;
    }

    public CompilerContext getCompilerContext() {
        return _context;
    }

    public void setBasePath(String path) {
        _basePath = path;
    }

    public String getBasePath() {
        return _basePath;
    }

    /**
     * Tags the existing entries now and records the tags so addPathEntries applies them to later
     * entries; nothing is invalidated here.
     */
    public ClassPathScope addTagDuringLoad(String... tags) {
        for (ClassPathEntry entry : _pathEntries) {
            entry.addTags(tags);
        }
        java.util.Collections.addAll(_tagsToApply, tags);
        return this;
    }

    /**
     * Compares by identity; only a different instance invalidates, with clearSources true, which
     * is passed on to every loaded source file.
     */
    public void setPreprocessor(Preprocessor preprocessor) {
        if (_preprocessor != preprocessor) {
            _logger.debug("setting new preprocessor on class path scope");
            _preprocessor = preprocessor;
            invalidate(true);
        }
    }

    public Preprocessor getPreprocessor() {
        return _preprocessor;
    }

    /**
     * Maps each entry to its stored canonical path, in entry order.
     */
    public List<String> getPaths() {
        return CollectionUtil.wrap(_pathEntries).transform(new Func<ClassPathEntry, String>() {

            @Override
            public String map(ClassPathEntry i) {
                return i.getPath();
            }
        });
    }

    /**
     * Each path becomes a spec with empty tags and no ignore filter, appended after the existing
     * entries; null varargs do nothing.
     */
    public void addPaths(String... paths) {
        if (paths == null) {
            return;
        }
        addPathEntries(CollectionUtil.wrap(paths).transform(new Func<String, ClassPathScope.PathEntrySpec>() {

            @Override
            public ClassPathScope.PathEntrySpec map(String i) {
                PathEntrySpec spec = new PathEntrySpec();
                spec.setPath(i);
                return spec;
            }

        }));
    }

    public void addPathEntries(ClassPathScope.PathEntrySpec... entries) {
        addPathEntries(CollectionUtil.wrap(entries));
    }

    public void addPathEntries(Collection<PathEntrySpec> entries) {
        addPathEntries(entries, -1);
    }

    public void addPathEntries(Collection<ClassPathScope.PathEntrySpec> entries, int insertPoint) {
        addPathEntries(entries, insertPoint, false);
    }

    /**
     * A negative insertPoint appends; otherwise the batch is inserted consecutively from that
     * index, so inserting A,B at 1 into [X,Y] gives [X,A,B,Y]. Paths already held by this scope or
     * any ancestor are skipped without error. Set skipInvalidate when the caller invalidates once
     * after several batches.
     */
    public void addPathEntries(Collection<ClassPathScope.PathEntrySpec> entries, int insertPoint, boolean skipInvalidate) {
        if (entries == null) {
            // nothing to do
            return;
        }
        boolean changed = false;
        int insert = insertPoint;
        for (ClassPathScope.PathEntrySpec entry : entries) {
            // make sure the path is canonical
            String path = PathUtil.getCanonicalPath(entry.getPath());
            // Checks ancestors too, so one directory belongs to only one scope in a chain.
            if (!pathEntryExists(path)) {
                ClassPathEntry cpe = new ClassPathEntry(this, path, _basePath);
                // Advancing insert keeps the new entries in the order they were given instead of
                // reversing them.
                if (insert >= 0) {
                    _pathEntries.add(insert, cpe);
                    insert++;
                } else {
                    _pathEntries.add(cpe);
                }
                _pathEntryMap.put(path, cpe);
                // apply the scope-wide ignores and tags first
                cpe.addIgnores(_ignores);
                cpe.addTags(_tagsToApply);
                // lastly, apply any entry-specific settings
                cpe.addTags(entry.getTags());
                cpe.setFilter(entry.getIgnoreFilter());
                cpe.invalidate();
                changed = true;
            }
        }
        // The scope is invalidated only if at least one entry was really added.
        if (changed && !skipInvalidate) {
            invalidate();
        }
    }

    public List<ClassPathEntry> getPathEntries() {
        // Returns the internal list itself; changes made through it are not reflected in
        // _pathEntryMap.
        return _pathEntries;
    }

    /**
     * Looks in this scope only; ancestors are not searched.
     */
    public ClassPathEntry getPathEntry(String path) {
        // make sure the path is canonical
        path = PathUtil.getCanonicalPath(path);
        return _pathEntryMap.get(path);
    }

    /**
     * Returns true if any ancestor, at any depth, or this scope has the path, with ancestors
     * checked first.
     */
    public boolean pathEntryExists(String path) {
        // make sure the path is canonical
        path = PathUtil.getCanonicalPath(path);
        for (ClassPathScope parent : getParentScopes()) {
            if (parent.pathEntryExists(path)) {
                return true;
            }
        }
        return hasPathEntry(path);
    }

    /**
     * Unlike pathEntryExists, ignores parent scopes.
     */
    public boolean hasPathEntry(String path) {
        path = PathUtil.getCanonicalPath(path);
        return _pathEntryMap.containsKey(path);
    }

    public void addIgnores(String... ignores) {
        addIgnores(true, ignores);
    }

    /**
     * Ignores are normalized; null, empty and already-known values are skipped. When something new
     * was added, each entry receives the full ignore set and the scope tags again, and
     * invalidate(true) runs only if the flag is set.
     */
    public void addIgnores(boolean invalidate, String... ignores) {
        if (ignores == null) {
            return;
        }
        boolean changed = false;
        for (String ignore : ignores) {
            ignore = PathUtil.normalizePathCharacters(ignore);
            if (!StringUtil.isNullOrEmpty(ignore) && !_ignores.contains(ignore)) {
                _ignores.add(ignore);
                changed = true;
            }
        }

        if (changed) {
            for (ClassPathEntry entry : _pathEntries) {
                entry.addIgnores(_ignores);
                entry.addTags(_tagsToApply);
            }
            if (invalidate) {
                invalidate(true);
            }
        }
    }

    public Collection<String> getIgnores() {
        return _ignores;
    }

    /**
     * The contains check prevents duplicates and also ends the mutual recursion: addParentScope
     * calls back addChildScope(this), which finds the child already listed and returns.
     */
    public void addChildScope(ClassPathScope... children) {
        for (ClassPathScope child : children) {
            if (!_children.contains(child)) {
                _children.add(child);
                child.addParentScope(this);
            }
        }
    }

    /**
     * Null or already-known parents are ignored. A new parent changes which symbols and files this
     * scope sees, so its caches are invalidated.
     */
    void addParentScope(ClassPathScope parent) {
        if (parent != null && !_parents.contains(parent)) {
            _parents.add(parent);
            parent.addChildScope(this);
            invalidate();
        }
    }

    public List<ClassPathScope> getParentScopes() {
        return CollectionUtil.notNull(_parents);
    }

    /**
     * returns the first parent in the list. If no parent is found - null is
     * returned.
     */
    public ClassPathScope getParentScope() {
        if (_parents.size() > 0) {
            return _parents.get(0);
        }
        return null;
    }

    /**
     * Replaces all parents with the one given; passing null leaves the scope with no parents and
     * no invalidation. The old parents keep this scope in their child lists.
     */
    public ClassPathScope setParentScope(ClassPathScope scope) {
        _parents.clear();
        addParentScope(scope);
        return this;
    }

    /**
     * Places newRoot above the current topmost scope of the first-parent chain.
     */
    public void addRootClassPathScope(ClassPathScope newRoot) {
        getRootClassPathScope().setParentScope(newRoot);
    }

    /**
     * Follows only the first parent at each level, so with several parents the result is the top
     * of the first chain.
     */
    public ClassPathScope getRootClassPathScope() {
        ClassPathScope parent = this;
        while (parent.getParentScope() != null) {
            parent = parent.getParentScope();
        }
        return parent;
    }

    public void invalidate() {
        invalidate(false);
    }

    /**
     * Clears this scope's cached symbols, recurses into children with the same flag, and then
     * invalidates source files. Entries that are not yet initialized are skipped, so invalidation
     * never forces a directory to be loaded.
     */
    public void invalidate(boolean clearSources) {
        _logger.debug("Invalidating scope/ : {}", getIdentifier());
        invalidateSymbols();
        for (ClassPathScope child : _children) {
            child.invalidate(clearSources);
        }
        for (ClassPathEntry entry : _pathEntries) {
            if (entry.initialized()) {
                _logger.debug("Invalidating {}", entry.getPath());
                for (SourceFile sf : entry.getSourceFiles()) {
                    sf.invalidate(clearSources);
                }
            }
        }
    }

    /**
     * Clears symbols and sort information from this class path and all of its
     * children.
     */
    public void invalidateSymbols() {
        // The identifier is also cleared here, so it is recomputed from the current paths.
        _sortedSources = null;
        _identifier = null;
        _scopeSymbols = null;
        _allTagsForClassDefs = null;
        _allTagsForCoreFiles = null;
        for (ClassPathScope child : _children) {
            child.invalidateSymbols();
        }
    }

    /**
     * Invalidates only the entries; cached symbols and sort stay until invalidate or
     * invalidateSymbols.
     */
    public void invalidateClassPathEntries() {
        for (ClassPathEntry entry : _pathEntries) {
            entry.invalidate();
        }
    }

    /**
     * Searches ancestors first, so a file owned by an ancestor resolves to that ancestor's
     * SourceFile. Entries are matched by absolute, not canonical, path. Returns null if no scope
     * has it.
     */
    public SourceFile lookupSourceFile(File file) {
        for (ClassPathScope parent : getParentScopes()) {
            SourceFile sf = parent.lookupSourceFile(file);
            if (sf != null) {
                return sf;
            }
        }
        for (ClassPathEntry entry : _pathEntries) {
            String path = file.getAbsolutePath();
            if (entry.hasSourceFile(path)) {
                return entry.getSourceFile(path);
            }
        }
        return null;
    }

    public SourceFile getSourceFile(String path) {
        return getSourceFile(new File(path));
    }

    public SourceFile getSourceFile(File file) {
        return getSourceFile(file, false);
    }

    /**
     * When no scope owns the file, it is created in the last entry of this scope and marked as
     * directly loaded. This needs at least one entry; with none, get(-1) throws
     * IndexOutOfBoundsException. The scope is invalidated only when triggerInvalidate is set and a
     * file was created.
     */
    public SourceFile getSourceFile(File file, boolean triggerInvalidate) {
        SourceFile sf = lookupSourceFile(file);
        if (sf == null) {
            String path = PathUtil.getCanonicalPath(file);
            sf = _pathEntries.get(_pathEntries.size() - 1).getSourceFile(path, true);
            if (sf != null) {
                sf.setDirectLoaded(true);
                if (triggerInvalidate) {
                    invalidate();
                }
            }
        }
        return sf;
    }

    /**
     * Collects every ancestor's files recursively, so files of higher scopes come first, then each
     * parent in list order.
     */
    public SourceFileList loadParentSourceFiles() {
        SourceFileList list = new SourceFileList();
        for (ClassPathScope parent : getParentScopes()) {
            list.addAll(parent.loadAllSourceFiles());
        }
        return list;
    }

    public SourceFileList loadAllSourceFiles() {
        SourceFileList list = loadParentSourceFiles();
        list.addAll(getSourceFiles());
        return list;
    }

    /**
     * Own files only, in entry order and, within an entry, in the entry's order.
     */
    public SourceFileList getSourceFiles() {
        SourceFileList list = new SourceFileList();
        for (ClassPathEntry entry : _pathEntries) {
            list.addAll(entry.getSourceFiles());
        }
        return list;
    }

    /**
     * Same ordering as loadAllSourceFiles: ancestors' files first, then this scope's.
     */
    public SourceFileList getAllSourceFiles() {
        SourceFileList list = new SourceFileList();
        for (ClassPathScope parent : getParentScopes()) {
            list.addAll(parent.getAllSourceFiles());
        }
        list.addAll(getSourceFilesInScope());
        return list;
    }

    private Collection<SourceFile> getSourceFilesInScope() {
        return getSourceFiles();
    }

    /**
     * Before building, reads symbols of every file in this scope and its ancestors, then builds
     * each parent's cache recursively. This scope's cache covers only its own files and chains to
     * the parent caches. It is kept until invalidateSymbols clears it.
     */
    public ClassPathScopeSymbols getScopeSymbols() {

        if (_scopeSymbols == null) {
            _logger.debug("Initializing scope : {}", getIdentifier());
            List<SymbolCache> parents = new ArrayList<>();

            // make sure that we have all symbols so our scope is correct
            for (SourceFile sf : getAllSourceFiles()) {
                sf.getSymbols();
            }
            for (ClassPathScope parent : getParentScopes()) {
                SymbolCache cache = (SymbolCache) parent.getScopeSymbols();
                if (cache != null) {
                    parents.add(cache);
                }
            }
            _scopeSymbols = new SymbolCache(getSourceFiles(), this, parents);
            _scopeSymbols.processSymbols();
        }
        return _scopeSymbols;
    }

    /**
     * A file is ignored when it lies under an entry directory but is not among that entry's
     * scripts; directories are skipped. Ancestors' ignored files are included too.
     */
    public Set<File> listIgnoredFiles() {
        Set<File> included = new HashSet<>();
        Set<File> all = new HashSet<>();
        Set<File> excluded = new HashSet<>();

        for (ClassPathScope parent : getParentScopes()) {
            excluded.addAll(parent.listIgnoredFiles());
        }
        for (ClassPathEntry entry : _pathEntries) {
            String path = entry.getPath();
            _logger.debug("scanning {}", path);

            included.addAll(entry.getScripts());
            all.addAll(FileUtil.getAllFiles(path, Filter.getFileNameFilter(Filter.getPassThroughFilter())));
        }
        for (File f : all) {
            if (!f.isDirectory() && !included.contains(f)) {
                excluded.add(f);
            }
        }
        return excluded;
    }

    /**
     * Ancestors' enabled files come first, then this scope's, with disabled files filtered out at
     * every level.
     */
    public Collection<SourceFile> getEnabledSourceFiles() {
        return CollectionUtil.wrap(getParentScopes()).transform(new CollectionUtil.Transformer<ClassPathScope, SourceFile>() {

            @Override
            public void transform(ClassPathScope item, List<SourceFile> output) {
                output.addAll(item.getEnabledSourceFiles());
            }
        }).append(getSourceFilesInScope()).filter(new com.sencha.util.functional.Filter<SourceFile>() {

            @Override
            public boolean test(SourceFile input) {
                return input.getEnabled();
            }
        });
    }

    /**
     * Parents run first. Each scope changes only the files it owns, so every file is set exactly
     * once by its own scope.
     */
    public void include(Set<SourceFile> fileSet) {
        for (ClassPathScope parent : getParentScopes()) {
            parent.include(fileSet);
        }
        for (SourceFile sf : fileSet) {
            if (sf.getScope() == this) {
                sf.setEnabled(true);
            }
        }
    }

    public void exclude(Set<SourceFile> fileSet) {
        for (ClassPathScope parent : getParentScopes()) {
            parent.exclude(fileSet);
        }
        for (SourceFile sf : fileSet) {
            if (sf.getScope() == this) {
                sf.setEnabled(false);
            }
        }
    }

    public List<String> getAllFileNames() {
        return CollectionUtil.wrap(getAllSourceFiles()).transform(new Func<SourceFile, String>() {

            @Override
            public String map(SourceFile i) {
                return i.getCanonicalPath();
            }
        });
    }

    /**
     * Names that no scope owns are dropped instead of producing null elements.
     */
    public List<SourceFile> getSourceFilesByName(String... names) {
        return CollectionUtil.wrap(names).transform(new Func<String, SourceFile>() {

            @Override
            public SourceFile map(String i) {
                return lookupSourceFile(new File(i));
            }
        }).notNull();
    }

    /**
     * Converts to an array and delegates; a null collection throws NullPointerException.
     */
    public List<SourceFile> getSourcesFilesByName(Collection<String> names) {
        return getSourceFilesByName(names.toArray(new String[names.size()]));
    }

    /**
     * Tests only this scope's own files, not ancestors'.
     */
    public List<SourceFile> filter(Filter<SourceFile> filters) {
        List<SourceFile> filtered = new ArrayList<>();
        for (SourceFile sf : getSourceFilesInScope()) {
            if (filters.isIncluded(sf)) {
                filtered.add(sf);
            }
        }
        return filtered;
    }

    public ClassPathScope include(Filter<SourceFile> filters) {
        return enable(filters, true);
    }

    public ClassPathScope exclude(Filter<SourceFile> filters) {
        return enable(filters, false);
    }

    /**
     * Recurses to parents, each of which applies the filter to its own files; returns this for
     * chaining.
     */
    public ClassPathScope enable(Filter<SourceFile> filters, boolean enable) {
        for (ClassPathScope parent : getParentScopes()) {
            parent.enable(filters, enable);
        }
        for (SourceFile sf : filter(filters)) {
            if (sf.getScope() == this) {
                sf.setEnabled(enable);
            }
        }
        return this;
    }

    public ClassPathScope exclude(Collection<SourceFile> sourceFiles) {
        return enable(sourceFiles, false);
    }

    public ClassPathScope include(Collection<SourceFile> sourceFiles) {
        return enable(sourceFiles, true);
    }

    protected ClassPathScope enable(Collection<SourceFile> sourceFiles, boolean enable) {
        for (ClassPathScope parent : getParentScopes()) {
            parent.enable(sourceFiles, enable);
        }
        // Only the given files owned by this scope get the new enabled state; parents handle
        // their own.
        for (SourceFile sf : sourceFiles) {
            if (sf.getScope() == this) {
                sf.setEnabled(enable);
            }
        }
        return this;
    }

    /**
     * Disables every file in this scope and all ancestors, with no ownership check needed since
     * each scope walks its own files.
     */
    public ClassPathScope excludeAll() {
        for (ClassPathScope parent : getParentScopes()) {
            parent.excludeAll();
        }
        for (SourceFile sf : getSourceFilesInScope()) {
            sf.setEnabled(false);
        }
        return this;
    }

    public ClassPathScope includeAll() {
        for (ClassPathScope parent : getParentScopes()) {
            parent.includeAll();
        }
        for (SourceFile sf : getSourceFilesInScope()) {
            sf.setEnabled(true);
        }
        return this;
    }


    /**
     * Needs a compiler context, because its excluded classes are read here. Every file of this
     * scope and its ancestors that passes the filter becomes a starting point for the transitive
     * walk. The enable flag says whether reached files are enabled or disabled, and traverseUses
     * is passed to the enabler unchanged.
     */
    public ClassPathScope processTransitiveDependencies(Filter<SourceFile> filters, boolean enable, boolean traverseUses) {
        _logger.debug("Enabling transitive dependencies");
        TransitiveEnabler te = new TransitiveEnabler(this, enable, traverseUses);
        te.setExcludes(_context.getExcludedClasses());
        for (SourceFile sf : getAllSourceFiles()) {
            if (filters.isIncluded(sf)) {
                if (_logger.isTraceEnabled()) {
                    _logger.trace("checking file {}", sf.getCanonicalPath());
                }
                te.enableTransitiveDependencies(sf);
            } else {
                if (_logger.isTraceEnabled()) {
                    _logger.trace("file {} did not match filter", sf);
                }
            }
        }
        return this;
    }

    public ClassPathScope enableTransitiveDependencies(Filter<SourceFile> filters, boolean traverseUses) {
        return processTransitiveDependencies(filters, true, traverseUses);
    }

    public ClassPathScope enableTransitiveDependencies(Filter<SourceFile> filters) {
        return enableTransitiveDependencies(filters, true);
    }

    public ClassPathScope disableTransitiveDependencies(Filter<SourceFile> filters, boolean traverseUses) {
        return processTransitiveDependencies(filters, false, traverseUses);
    }

    public ClassPathScope disableTransitiveDependencies(Filter<SourceFile> filters) {
        return disableTransitiveDependencies(filters, true);
    }

    /**
     * Only enabled files, ancestors' first, relative to their own entry directory.
     */
    public List<String> getRelativeSourceFilePaths() {
        return getRelativeSourceFilePaths(getEnabledSourceFiles());
    }

    public List<String> getRelativeSourceFilePaths(Collection<SourceFile> sourceFiles) {
        return CollectionUtil.transform(sourceFiles, new Func<SourceFile, String>() {

            @Override
            public String map(SourceFile sourceFile) {
                return sourceFile.getRelativePathFromClassPathEntry();
            }
        });
    }

    /**
     * Joins the paths with " | ", e.g. entries /a and /b give "/a | /b". A scope without entries
     * yields an empty string and recomputes it on every call.
     */
    public String getIdentifier() {
        if (StringUtil.isNullOrEmpty(_identifier)) {
            _identifier = StringUtil.join(getPaths(), " | ");
        }
        return _identifier;
    }

    /**
     * Prefers the build environment's sorter; otherwise a new default sorter is created on each
     * call.
     */
    public DependencySorter getDependencySorter() {
        if (getCompilerContext() != null) {
            BuildEnvironment be = getCompilerContext().getBuildEnvironment();
            if (be != null) {
                return be.getDependencySorter();
            }
        }
        return new SourceFileDependencySorter();
    }

    /**
     * Sorts all files of this scope and its ancestors; the result is reused until
     * invalidateSymbols or invalidateSort.
     */
    public SourceFileList topoSort() {
        if (_sortedSources == null) {
            _logger.debug("sorting classpath scope {}", getIdentifier());
            DependencySorter sorter = getDependencySorter();
            _sortedSources = new SourceFileList(sorter.sortByDependencies(getAllSourceFiles(), this, false));
            _logger.debug("classpath scope {} sorted", getIdentifier());
        }
        return _sortedSources;
    }

    /**
     * Signals to the classpath scope that any existing sort should be
     * recalculated along with any new files that have been added.
     */
    public void invalidateSort() {
        _sortedSources = null;
    }

    /**
     * Forces a re-processing of the references of this scope and its
     * children.
     */
    public ClassPathScope reProcessReferences() {
        return reProcessReferences(this);
    }

    /**
     * The scope argument is the scope where the request started, and it is passed unchanged to
     * every descendant. Scopes that have not built symbols yet do nothing.
     */
    public ClassPathScope reProcessReferences(ClassPathScope scope) {
        _logger.debug("reprocessing references for classpath scope {}", getIdentifier());
        if (_scopeSymbols != null) {
            _scopeSymbols.resolveDependencies(true, scope);
        }
        for (ClassPathScope child : _children) {
            child.reProcessReferences(scope);
        }
        return this;
    }

    /**
     * Sets a comma separated value indicating which tags are present when
     * writing class definitions, such as Ext.define calls.
     * 
     * @param tags
     */
    public void setTagsForClassDefs(String tags) {
        _tagsForClassDefs = tags;
        invalidateTags();
    }

    /**
     * Merges the parents' merged tags, then this scope's, drops null or empty parts and joins them
     * with commas. For example, parent "a,b" and own "c" give "a,b,c", while a null parent value
     * and own "c" give "c".
     */
    public String getTagsForClassDefs() {
        if (_allTagsForClassDefs == null) {
            List<String> tags = new ArrayList<>();
            for (ClassPathScope parent : getParentScopes()) {
                tags.add(parent.getTagsForClassDefs());
            }
            tags.add(_tagsForClassDefs);
            _allTagsForClassDefs = CollectionUtil.wrap(tags).notNullOrEmpty().join(",");
        }
        return _allTagsForClassDefs;
    }

    public void setTagsForCoreFiles(String tags) {
        _tagsForCoreFiles = tags;
        invalidateTags();
    }

    public String getTagsForCoreFiles() {
        if (_allTagsForCoreFiles == null) {
            List<String> tags = new ArrayList<>();
            for (ClassPathScope parent : getParentScopes()) {
                tags.add(parent.getTagsForCoreFiles());
            }
            tags.add(_tagsForCoreFiles);
            _allTagsForCoreFiles = CollectionUtil.wrap(tags).notNullOrEmpty().join(",");
        }
        return _allTagsForCoreFiles;
    }

    /**
     * Children are cleared too, because their merged strings include this scope's tags.
     */
    public void invalidateTags() {
        _allTagsForClassDefs = null;
        _allTagsForCoreFiles = null;
        for (ClassPathScope child : _children) {
            child.invalidateTags();
        }
    }

    /**
     * References change dependency resolution, so the scope and its children are invalidated.
     */
    public void addExternalReference(ExternalReferenceSpec... refs) {
        java.util.Collections.addAll(_externalReferences, refs);
        invalidate();
    }

    public Collection<ExternalReferenceSpec> getExternalReferences() {
        return _externalReferences;
    }

    /**
     * Takes only the direct parents' own references, not those of their parents, followed by this
     * scope's.
     */
    public Collection<ExternalReferenceSpec> getAllExternalReferences() {
        List<ExternalReferenceSpec> refs = new ArrayList<>();
        for (ClassPathScope parent : getParentScopes()) {
            refs.addAll(parent.getExternalReferences());
        }
        refs.addAll(getExternalReferences());
        return refs;
    }

    /**
     * Builds the scope symbols first if they are not cached.
     */
    public Map<String, ClassDefinition> getAllClasses() {
        return getScopeSymbols().getAllClasses();
    }


    public Map<String, String> getAlternateClassNames() {
        return getScopeSymbols().getAlternateClassNames();
    }

    public BuildEnvironment getBuildEnvironment() {
        return _buildEnvironment;
    }

    /**
     * Resets the cached flags so the next read asks the new environment.
     */
    public void setBuildEnvironment(BuildEnvironment buildEnvironment) {
        _buildEnvironment = buildEnvironment;
        _isDirectlyRequired = null;
        _isRequired = null;
        _isUsed = null;
    }

    /**
     * Without a build environment, a scope counts as not used; the value is cached after the first
     * read.
     */
    public boolean isUsed() {
        if( _isUsed == null ) {
            if( _buildEnvironment != null ) {
                _isUsed = _buildEnvironment.isUsed();
            } else {
                _isUsed = false;
            }
        }
        return _isUsed;
    }

    /**
     * Without a build environment, a scope counts as required.
     */
    public boolean isRequired() {
        if( _isRequired == null ) {
            if( _buildEnvironment != null ) {
                _isRequired = _buildEnvironment.isRequired();
            } else {
                _isRequired = true;
            }
        }
        return _isRequired;
    }

    public boolean isDirectlyRequired() {
        if( _isDirectlyRequired == null ) {
            if( _buildEnvironment != null ) {
                _isDirectlyRequired = _buildEnvironment.isDirectlyRequired();
            } else {
                _isDirectlyRequired = true;
            }
        }
        return _isDirectlyRequired;
    }

    /**
     * Returns this scope's level if set, else the context's, else null.
     */
    public JsLanguageLevel getInputLanguageLevel() {
        JsLanguageLevel level = _inputLanguageLevel;
        if(level == null && this.getCompilerContext() != null) {
            level = this.getCompilerContext().getInputLanguageLevel();
        }
        return level;
    }

    public void setInputLanguageLevel(JsLanguageLevel _inputLanguageLevel) {
        this._inputLanguageLevel = _inputLanguageLevel;
    }

    public JsLanguageLevel getOutputLanguageLevel() {
        JsLanguageLevel level = _outputLanguageLevel;
        if(level == null && this.getCompilerContext() != null) {
            level = this.getCompilerContext().getOutputLanguageLevel();
        }
        return level;
    }

    public void setOutputLanguageLevel(JsLanguageLevel _outputLanguageLevel) {
        this._outputLanguageLevel = _outputLanguageLevel;
    }

    /**
     * Falls back to "auto" when no compiler context is set.
     */
    public String getDependenciesSetting() {
        if (_context != null) {
            return _context.getDependenciesSetting();
        } else {
            return "auto";
        }
    }

    /**
     * Gson maps this to a path object with keys path, tags, ignores and ignoreFilter.
     * addPathEntries reads the path, tags and ignoreFilter.
     */
    public static class PathEntrySpec {
        @SerializedName("path")
        private String _path;

        @SerializedName("tags")
        private List<String> _tags = new ArrayList<>();

        @SerializedName("ignores")
        private List<String> _ignores = new ArrayList<>();

        @SerializedName("ignoreFilter")
        private Filter<String> _ignoreFilter;

        public String getPath() {
            return _path;
        }

        public void setPath(String path) {
            this._path = path;
        }

        public List<String> getTags() {
            return _tags;
        }

        public void setTags(List<String> tags) {
            this._tags = tags;
        }

        public List<String> getIgnores() {
            return _ignores;
        }

        public void setIgnores(List<String> ignores) {
            this._ignores = ignores;
        }

        public Filter<String> getIgnoreFilter() {
            return _ignoreFilter;
        }

        public void setIgnoreFilter(Filter<String> filter) {
            this._ignoreFilter = filter;
        }
    }

    /**
     * Gson maps this to an object with keys srcName, refName, uses, isFile and
     * allowNoMatchingFiles; the flags default to false.
     */
    public static class ExternalReferenceSpec {

        @SerializedName("srcName")
        private String _srcName;

        @SerializedName("refName")
        private String _refName;

        @SerializedName("uses")
        private boolean _uses = false;

        @SerializedName("isFile")
        private boolean _isFile = false;

        @SerializedName("allowNoMatchingFiles")
        private boolean _allowNoMatchingFiles = false;

        /**
         * Creates a new File from srcName on each call; a relative name stays relative, and a null
         * name makes the File constructor throw NullPointerException.
         */
        public File getFile() {
            return new File(getSrcName());
        }

        public String getSrcName() {
            return _srcName;
        }

        public void setSrcName(String srcName) {
            this._srcName = srcName;
        }

        public String getRefName() {
            return _refName;
        }

        public void setRefName(String refName) {
            this._refName = refName;
        }

        public boolean isUses() {
            return _uses;
        }

        public void setUses(boolean uses) {
            this._uses = uses;
        }

        public boolean isFile() {
            return _isFile;
        }

        public void setFile(boolean isFile) {
            this._isFile = isFile;
        }

        public boolean isAllowNoMatchingFiles() {
            return _allowNoMatchingFiles;
        }

        public void setAllowNoMatchingFiles(boolean allowNoMatchingFiles) {
            this._allowNoMatchingFiles = allowNoMatchingFiles;
        }
    }
}
