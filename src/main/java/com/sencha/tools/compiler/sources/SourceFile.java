/*
 * Represents one source file of a classpath scope. It produces the JavaScript for that file by
 * running the scope's translator on the input file, then preprocesses and parses the result. The
 * parsed tree and the SymbolData derived from it are created lazily and cached until
 * invalidate(true) clears both. Identity and ordering use the canonical path of the translated
 * file. A few package-level flags (sort id, processed, direct-loaded, enabled) are kept alongside
 * for the code that orders and emits files.
 */
package com.sencha.tools.compiler.sources;

import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.ast.AstUtil;
import com.sencha.tools.compiler.ast.js.BaseNode;
import com.sencha.tools.compiler.ast.js.Comment;
import com.sencha.tools.compiler.ast.js.RootNode;
import com.sencha.tools.compiler.sources.translators.BaseTranslator;
import com.sencha.util.FileUtil;
import com.sencha.util.PathUtil;
import com.sencha.util.StringUtil;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

public class SourceFile implements Comparable {
    private static final Logger _logger = SenchaLogManager.getLogger();
    
    public SourceFile(File file, ClassPathEntry entry, BaseTranslator translator) {
        this(file, entry, entry.getScope(), translator);
    }

    public SourceFile(File file, ClassPathEntry entry, ClassPathScope scope, BaseTranslator translator) {
        this._scope = scope;
        _translator = translator;
        _inputFile = file;
        _classPathEntry = entry;
        // _file is the translator's JavaScript output path for the input file, which can differ
        // from the input file itself. _canonicalPath and getName both describe that output path.
        _file = new File(_translator.getJsFilePath(PathUtil.getCanonicalPath(file)));
        _canonicalPath = PathUtil.getCanonicalPath(_file);
    }

    public File getFile() {
        return _file;
    }

    public String getCanonicalPath() {
        return _canonicalPath;
    }

    private String _canonicalPath;
    private File _inputFile;
    private File _file;
    private ClassPathEntry _classPathEntry;
    private ClassPathScope _scope;
    
    public ClassPathScope getScope() {
        return _scope;
    }
    

    public ClassPathEntry getClassPathEntry() {
        return _classPathEntry;
    }
    
    public BaseTranslator getTranslator() {
    	return _translator;
    }


    /**
     * Runs the translation on every call, then reads the output. If no output file exists, _exists
     * is set false and a single newline is returned, so parsing still gets valid empty source.
     */
    private String createRawSource() {
        _translator.convertToJs(PathUtil.getCanonicalPath(_inputFile));
        if (_file.exists()){
            _exists  = true;
            return FileUtil.readUnicodeFile(_file);
        }
        _exists = false;
        return StringUtil.NewLine;
    }

    public String getPreprocessedSource() {
        Preprocessor proc = getScope().getPreprocessor();
        return proc.preprocessJsSource(createRawSource());
    }

    private RootNode createAstRoot() {
        return AstUtil.parse(getPreprocessedSource(), getCanonicalPath(), AstUtil.getDefaultEnvirons(),
                getScope().getInputLanguageLevel());
    }

    public RootNode getAstRoot() {
        // The tree is parsed once and reused. setAstRoot(null) forces a fresh translate,
        // preprocess and parse on the next call.
        if (_astRoot == null) {
            RootNode root = createAstRoot();
            setAstRoot(root);
        }
        return _astRoot;
    }

    public void setAstRoot(RootNode root) {
        _astRoot = root;
    }

    public List<Comment> getCommentsForNode(BaseNode node) {
        return node.getComments();
    }


    public SourceFileSymbols getSymbols() {
        // The loading flag guards against re-entry: a call made while SymbolData is being
        // constructed returns null instead of starting a second construction. The finally block
        // clears the flag even when construction throws.
        if (_symbols == null && !_symbolsLoading) {
            _symbolsLoading = true;
            try {
                _symbols = new SymbolData(this);
            } finally {
                _symbolsLoading = false;
            }
        }
        return _symbols;
    }
    
    private boolean _symbolsLoading = false;
    private RootNode _astRoot;
    private SourceFileSymbols _symbols;

    public boolean isOverride() {
        // A file whose override target is itself is not treated as an override.
        return (getOverrideTarget()!= null && getOverrideTarget() != this); 
    }
    
    public SourceFile getOverrideTarget() {
        return getSymbols().getOverrideTargetFile();
    }

    public String getRelativePathFromClassPathEntry() {
        return PathUtil.getRelativePath(_classPathEntry.getPath(), PathUtil.getCanonicalPath(_file));
    }

    @Override
    public String toString() {
        return getCanonicalPath();
    }

    private String _directory;
    public String getDirectory() {
        if (_directory == null) {
            _directory =  PathUtil.getParentPath(getCanonicalPath());
        }
        return _directory;
    }

    public boolean isCoreFile() {
    	Map<String, Boolean> tags = getSymbols().getTags();
    	// Files with no tags are never core. Otherwise the scope's core-file tag string is split,
    	// and any single match is enough.
    	if (tags == null || tags.isEmpty()) return false;
    	    	
    	for (String tag : StringUtil.split(_scope.getTagsForCoreFiles())) {
    		if (tags.containsKey(tag)) return true;
    	}
    	
    	return false;
    }

    public void invalidate() {
        invalidate(false);
    }
  
    public void invalidateAllSources() {
        invalidate(true);
    }
    
    /**
     * Only a true argument drops the cached tree and symbols. With false nothing is cleared.
     */
    public void invalidate(boolean clearSources) {

        if (clearSources) {
            setAstRoot(null);
            _symbols = null;
        }       
    }


    public String getName() {
        return _file.getName();
    }
    
    private BaseTranslator _translator;
    /**
     * Package-level setters return this so they can be chained.
     */
    SourceFile setSortId(long id) {
        this._sortId = id;
        return this;
    }

    private long _sortId;

    long getSortId() {
        return _sortId;
    }
    
    SourceFile setProcessed(boolean processed) {
        this._processed = processed;
        return this;
    }

    private boolean _processed;

    boolean getProcessed() {
        return _processed;
    }
    
    private boolean _directLoaded = false;
    public boolean isDirectLoaded() {
        return _directLoaded;
    }

    public void setDirectLoaded(boolean directLoaded) {
        this._directLoaded = directLoaded;
    }
    
    private boolean _exists = true;
    public boolean exists(){
        return _exists;
    }

    private boolean _enabled = true;
    
    public void setEnabled(boolean enable){
        _enabled = enable;
    }
    
    public boolean getEnabled(){
        return _enabled;
    }

    /**
     * Orders files by the canonical path of their translated output.
     */
    public int compareTo(Object o) {
        return getCanonicalPath().compareTo(((SourceFile) o).getCanonicalPath());
    }
}
