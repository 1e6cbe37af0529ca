/*
 * Holds the shared state of one compilation: the class-path scopes and which one is current, the
 * preprocessor all scopes use, ignore patterns, named and stacked save sets of included files,
 * watched files, and settings read from the build environment. Scopes registered through
 * addClassPathScope get the context's ignores and preprocessor along their whole parent chain and
 * are recorded once each, in registration order. Preprocessor options are merged into one map, and
 * a new Preprocessor is built and handed to every scope only when an option or the directive-tag
 * setting differs. Several getters create a default scope lazily or fall back to the build
 * environment.
 */
package com.sencha.tools.compiler;

import com.sencha.command.compile.SourceFileList;
import com.sencha.command.environment.BuildEnvironment;
import com.sencha.exceptions.ExState;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.ast.SourceBuilder;
import com.sencha.tools.compiler.ast.js.ObjectLiteral;
import com.sencha.tools.compiler.jsb.statements.Statement;
import com.sencha.tools.compiler.sources.ClassPathScope;
import com.sencha.tools.compiler.sources.Preprocessor;
import com.sencha.tools.compressors.JsLanguageLevel;
import com.sencha.tools.page.AppJsonBuilder;
import com.sencha.util.Configuration;
import com.sencha.util.PathUtil;
import com.sencha.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

public class CompilerContext {
    private static final Logger _logger = SenchaLogManager.getLogger();
    private BuildEnvironment _buildEnvironment;
    /**
     * Membership set that stops a scope from being appended to _scopes twice; _scopes keeps the
     * registration order.
     */
    private Set<ClassPathScope> _distinctScopes = new HashSet();
    private List<ClassPathScope> _scopes = new ArrayList();
    /**
     * Holds only named scopes, for findScope; a different scope registered later under the same
     * name replaces the entry.
     */
    private Map<String, ClassPathScope> _scopeMap = new HashMap();
    private ClassPathScope _currentScope;
    private Preprocessor _preprocessor = new Preprocessor();
    /**
     * Starts from the static Statement.IncludeDirectiveTags; setIncludeDirectiveTags writes both.
     */
    private boolean _includeDirectiveTags = Statement.IncludeDirectiveTags;
    private List<String> _ignores = new ArrayList();
    private boolean _includeNamespace = false;
    private final Map<String, SaveSet> _saveSets = new HashMap();
    /**
     * Stack of sets created by pushSaveSet; popSaveSet restores the most recent one.
     */
    private final List<SaveSet> _saveStack = new ArrayList();
    /**
     * Options gathered from every setPreprocessorOptions call; entries are added or overwritten
     * but never removed, and each rebuilt preprocessor gets the whole map.
     */
    private Map<String, Object> _preprocessorOptions = new HashMap();
    private Map<String, WatchFileType> _watchFiles = new HashMap();
    /**
     * Both line-ending forms of the same source prefix, so removeFilePrefix strips it whichever
     * endings the source uses.
     */
    private String _sourceFilePrefixLF;
    private String _sourceFilePrefixCRLF;
    private AppJsonBuilder _appJsonBuilder;

    public CompilerContext(Configuration config) {
        this._config = config;
    }

    /**
     * Falls back to the last registered scope, or, when none exist, creates an empty scope and
     * registers it, so callers always get a scope.
     */
    public ClassPathScope getCurrentScope() {
        if ((this._currentScope == null) && (this._scopes.size() > 0)) {
            this._currentScope = this._scopes.get(this._scopes.size() - 1);
        } else if (this._currentScope == null) {
            this._currentScope = new ClassPathScope();
            addClassPathScope(this._currentScope);
        }
        return this._currentScope;
    }

    /**
     * Returns the internal list itself, so changes made by the caller affect this context.
     */
    public List<ClassPathScope> getAllScopes() {
        return this._scopes;
    }

    /**
     * A scope not yet in the list is registered first, so it and its parents get the current
     * ignores and preprocessor.
     */
    public ClassPathScope setCurrentScope(ClassPathScope scope) {
        this._currentScope = scope;
        if (!this._scopes.contains(scope)) {
            addClassPathScope(scope);
        }
        return scope;
    }

    /**
     * Wraps one option in a map, so it goes through the same compare-and-rebuild as a batch.
     */
    public void setPreprocessorOption(String name, Object value) {
        Map<String, Object> opts = new HashMap();
        opts.put(name, value);
        setPreprocessorOptions(opts);
    }

    /**
     * A null map still runs updatePreprocessor, which picks up a changed directive-tag setting.
     */
    public void setPreprocessorOptions(Map<String, Object> options) {
        if (options != null) {
            this._preprocessorOptions.putAll(options);
        }
        updatePreprocessor();
    }

    /**
     * Reads from the live preprocessor rather than the accumulated map, and updatePreprocessor
     * compares against this.
     */
    public Map<String, Object> getPreprocessorOptions() {
        return this._preprocessor.getParseOptions();
    }

    // Replaces the preprocessor when options or directive tag handling changed
    private void updatePreprocessor() {
        boolean doUpdate = false;
        Map<String, Object> src = this._preprocessorOptions;
        Map<String, Object> target = getPreprocessorOptions();
        for (Map.Entry<String, Object> entry : src.entrySet()) {
            String name = entry.getKey();
            Object value = entry.getValue();
            // A key the preprocessor lacks forces a rebuild; in the value check below, current is
            // then null, so that check is skipped.
            if (!target.containsKey(name)) {
                if (_logger.isDebugEnabled()) {
                    _logger.warn("prepropcessor config changed => {} added", name);
                }
                doUpdate = true;
            }
            Object current = target.get(name);
            // Only non-null pairs are compared, through toString: Integer 1 and String "1" count
            // as equal, and a value that becomes null does not by itself cause a rebuild.
            if ((value != null) && (current != null)) {
                String valstr = value.toString();
                String curstr = current.toString();
                if (!valstr.equals(curstr)) {
                    if (_logger.isDebugEnabled()) {
                        _logger.warn("prepropcessor config changed => {} was '{}' , is '{}'", new Object[]{name, curstr, valstr});
                    }
                    doUpdate = true;
                }
            }
        }
        if (this._preprocessor.getIncludeDirectiveTags() != this._includeDirectiveTags) {
            doUpdate = true;
        }
        // A rebuild replaces the Preprocessor object and gives it to every registered scope;
        // scopes registered later get it through initClassPathScope.
        if (doUpdate) {
            this._preprocessor = new Preprocessor();
            this._preprocessor.setParseOptions(this._preprocessorOptions);
            this._preprocessor.setIncludeDirectiveTags(this._includeDirectiveTags);
            for (ClassPathScope scope : this._scopes) {
                scope.setPreprocessor(this._preprocessor);
            }
        }
    }

    /**
     * Also writes the static Statement.IncludeDirectiveTags, which every context in the process
     * shares.
     */
    public void setIncludeDirectiveTags(boolean include) {
        this._includeDirectiveTags = include;
        Statement.IncludeDirectiveTags = include;
        updatePreprocessor();
    }

    /**
     * The new scope's parent is the current scope, and the new scope becomes current.
     */
    public ClassPathScope createClassPathScope(String... paths) {
        return createClassPathScope(getCurrentScope(), paths);
    }

    public ClassPathScope createClassPathScope(ClassPathScope parent, String... paths) {
        ClassPathScope scope = new ClassPathScope();
        scope.setParentScope(parent);
        scope.addPaths(paths);

        // addClassPathScope registers the scope first, so setCurrentScope finds it in the list and
        // does not register it again.
        return setCurrentScope(addClassPathScope(scope));
    }

    /**
     * Walks the scope and every ancestor, giving each the full ignore list and the current
     * preprocessor, including ancestors that were already registered.
     */
    public ClassPathScope initClassPathScope(ClassPathScope scope) {
        for (ClassPathScope parent = scope; parent != null; parent = parent.getParentScope()) {
            parent.addIgnores(getIgnoresArray());
            parent.setPreprocessor(this._preprocessor);
        }
        return scope;
    }

    /**
     * Registers the scope and then its ancestors, so a child can come before its parent in
     * _scopes. Example: registering a new child C of a new parent P appends C then P, and the
     * fallback in getCurrentScope would pick P.
     */
    public ClassPathScope addClassPathScope(ClassPathScope scope) {
        for (ClassPathScope parent = initClassPathScope(scope); parent != null; parent = parent.getParentScope()) {
            if (this._distinctScopes.add(parent)) {
                this._scopes.add(parent);
                // The name, or the identifier when there is no name, is used only in the debug
                // log.
                String id = parent.hasName() ? parent.getName() : parent.getIdentifier();
                _logger.debug("adding scope : {}", id);
                parent.setCompilerContext(this);
                if (parent.hasName()) {
                    this._scopeMap.put(parent.getName(), parent);
                }
            }
        }
        return scope;
    }

    public static enum WatchFileType {
        SASS, JS, RUBY, RESOURCE;
    }

    public SourceFileList topoSort(ClassPathScope scope) {
        return scope.topoSort();
    }

    public SourceFileList topoSort() {
        return topoSort(getCurrentScope());
    }

    private String[] getIgnoresArray() {
        return this._ignores.toArray(new String[this._ignores.size()]);
    }

    /**
     * Appends to the context's list and then passes the whole list to every registered scope, so
     * earlier ignores are passed again each time.
     */
    public void addIgnore(String... ignores) {
        Collections.addAll(this._ignores, ignores);

        for (ClassPathScope scope : this._scopes) {
            scope.addIgnores(getIgnoresArray());
        }
    }

    public void setIncludeNamespace(boolean includeNamespace) {
        this._includeNamespace = includeNamespace;
    }

    public boolean includeNamespace() {
        return this._includeNamespace;
    }

    public void includeAll() {
        getCurrentScope().includeAll();
    }

    public void excludeAll() {
        getCurrentScope().excludeAll();
    }

    /**
     * The CRLF form is tried first and the LF form only if that fails, and at most one prefix is
     * removed. A null prefix form is skipped.
     */
    public String removeFilePrefix(String source) {
        if ((this._sourceFilePrefixCRLF != null) &&
                (source.startsWith(this._sourceFilePrefixCRLF))) {
            return source.substring(this._sourceFilePrefixCRLF.length());
        }
        if ((this._sourceFilePrefixLF != null) &&
                (source.startsWith(this._sourceFilePrefixLF))) {
            return source.substring(this._sourceFilePrefixLF.length());
        }

        return source;
    }

    /**
     * Stores the prefix as given and derives the other line-ending form by splitting and joining.
     * Example: "a\nb" also gives "a\r\nb". String.split drops trailing empty parts, so for a
     * prefix that ends in a line break the derived form lacks that final break.
     */
    public void setSourceFilePrefix(String text) {
        if (text.indexOf("\r\n") >= 0) {
            this._sourceFilePrefixCRLF = text;
            this._sourceFilePrefixLF = StringUtil.join(text.split("\r\n"), "\n");
        } else {
            this._sourceFilePrefixLF = text;
            this._sourceFilePrefixCRLF = StringUtil.join(text.split("\n"), "\r\n");
        }
    }

    /**
     * Returns null when no set has that name.
     */
    public SaveSet getSaveSet(String name) {
        return this._saveSets.get(name);
    }

    public boolean hasSaveSet(String name) {
        return this._saveSets.containsKey(name);
    }

    /**
     * Keyed by the set's name, so a set with the same name replaces the earlier one.
     */
    public SaveSet addSaveSet(SaveSet set) {
        this._saveSets.put(set.getName(), set);
        return set;
    }

    public SaveSet addSaveSet(String name) {
        return addSaveSet(createSaveSet(name));
    }

    /**
     * The set is bound to the current scope, which restore later makes current again.
     */
    public SaveSet createSaveSet(String name) {
        return new SaveSet(name, getCurrentScope());
    }

    /**
     * Removes the most recently pushed set and restores it; popping an empty stack raises ExState
     * instead.
     */
    public SaveSet popSaveSet() {
        if (this._saveStack.isEmpty()) {
            throw new ExState("Cannot pop when no saved sets have been pushed").raise();
        }
        SaveSet set = this._saveStack.remove(this._saveStack.size() - 1);
        restore(set);
        return set;
    }

    public SaveSet pushSaveSet() {
        // Named $push0, $push1 and so on by stack depth; these sets are not added to the named
        // map.
        SaveSet set = createSaveSet("$push" + this._saveStack.size());
        this._saveStack.add(set);
        return set;
    }

    /**
     * Ignores null. Otherwise the saved scope becomes current (registered if needed), everything
     * in it is excluded, and then only the saved files are included.
     */
    public void restore(SaveSet save) {
        if (save != null) {
            ClassPathScope scope = save.getScope();

            setCurrentScope(save.getScope());
            scope.excludeAll().include(save.getSourceFiles());
        }
    }

    public SourceFileList getAllSourceFiles(ClassPathScope scope) {
        return new SourceFileList(scope.getAllSourceFiles());
    }

    public SourceFileList getAllSourceFiles() {
        return getAllSourceFiles(getCurrentScope());
    }

    public SourceFileList getEnabledSourceFiles() {
        return getEnabledSourceFiles(true);
    }

    public SourceFileList getEnabledSourceFiles(boolean doSort) {
        return getEnabledSourceFiles(getCurrentScope(), doSort);
    }

    /**
     * The sorted list comes from the scope's topoSort and the unsorted list from all of its files;
     * either way only the enabled entries are returned.
     */
    public SourceFileList getEnabledSourceFiles(ClassPathScope scope, boolean doSort) {
        SourceFileList sources;
        if (doSort) {
            sources = topoSort(scope);
        } else {
            sources = getAllSourceFiles(scope);
        }
        return sources.getEnabled();
    }

    /**
     * Paths are made canonical so that different spellings of one file share a key, and the type
     * from the first registration is kept.
     */
    public void registerFile(String path, WatchFileType type) {
        path = PathUtil.getCanonicalPath(path);
        if (!this._watchFiles.containsKey(path)) {
            this._watchFiles.put(path, type);
        }
    }

    public Map<String, WatchFileType> getWatchFiles() {
        return this._watchFiles;
    }

    public BuildEnvironment getBuildEnvironment() {
        return this._buildEnvironment;
    }

    /**
     * Also replaces the configuration passed to the constructor with the environment's, so the
     * environment must not be null.
     */
    public void setBuildEnvironment(BuildEnvironment buildEnvironment) {
        this._buildEnvironment = buildEnvironment;
        this._config = this._buildEnvironment.getConfig();
    }

    public void setAppPage(AppJsonBuilder page) {
        this._appJsonBuilder = page;
    }

    public AppJsonBuilder getAppJsonBuilder() {
        return this._appJsonBuilder;
    }

    /**
     * Returns null for a null or empty name and for names that were never registered.
     */
    public ClassPathScope findScope(String name) {
        if (StringUtil.isNullOrEmpty(name)) {
            return null;
        }
        return this._scopeMap.get(name);
    }

    public Configuration getConfiguration() {
        return this._config;
    }

    public void setDefaultSetupConfig(ObjectLiteral config) {
        this._defaultSetupConfig = config;
    }

    public ObjectLiteral getDefaultSetupConfig() {
        return this._defaultSetupConfig;
    }

    public Preprocessor getPreprocessor() {
        return this._preprocessor;
    }

    /**
     * The Unicode escape setting is taken from the build environment only when one is set.
     */
    public SourceBuilder createSourceBuilder(boolean pretty, boolean stripComments) {
        SourceBuilder cp = new SourceBuilder();
        cp.setPretty(pretty);
        cp.setStripComments(stripComments);
        if (this._buildEnvironment != null) {
            cp.setUnicodeEscapes(this._buildEnvironment.getUnicodeEscapes());
        }
        return cp;
    }

    private Configuration _config;
    private ObjectLiteral _defaultSetupConfig;
    private JsLanguageLevel _inputLanguageLevel;
    private JsLanguageLevel _outputLanguageLevel;
    private String _dependenciesSetting;

    /**
     * Copies the environment's level on the first call and keeps it, so later changes in the
     * environment are not seen; with no environment it stays null unless set directly.
     */
    public JsLanguageLevel getInputLanguageLevel() {
        if (this._inputLanguageLevel==null && getBuildEnvironment() != null) {
            this._inputLanguageLevel = getBuildEnvironment().getInputLanguageLevel();
        }
        return this._inputLanguageLevel;
    }

    public void setInputLanguageLevel(JsLanguageLevel _inputLanguageLevel) {
        this._inputLanguageLevel = _inputLanguageLevel;
    }

    /**
     * Same lazy copy as the input level, taken from the environment's output level.
     */
    public JsLanguageLevel getOutputLanguageLevel() {
        if (this._outputLanguageLevel==null && getBuildEnvironment() != null) {
            this._outputLanguageLevel = getBuildEnvironment().getOutputLanguageLevel();
        }
        return this._outputLanguageLevel;
    }

    public void setOutputLanguageLevel(JsLanguageLevel _outputLanguageLevel) {
        this._outputLanguageLevel = _outputLanguageLevel;
    }

    /**
     * Returns null when no build environment is set.
     */
    public Collection<String> getExcludedClasses(){
        if (_buildEnvironment!=null){
            return _buildEnvironment.getAllExcludedClasses();
        }
        return null;
    }
    /**
     * Returns "auto" when no build environment is set.
     */
    public String getDependenciesSetting(){
        if (_buildEnvironment!=null){
            return _buildEnvironment.getDependenciesSetting();
        } else {
            return "auto";
        }
    }
}
