package com.sencha.tools.compiler.sources;

import com.sencha.command.compile.SourceFileList;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.sources.translators.BaseTranslator;
import com.sencha.tools.compiler.sources.translators.JsTranslator;
import com.sencha.tools.compiler.sources.translators.SourceFileTranslatorFactory;
import com.sencha.util.CollectionUtil;
import com.sencha.util.FileUtil;
import com.sencha.util.PathUtil;
import com.sencha.util.filters.Filter;
import com.sencha.util.filters.FilterChain;
import com.sencha.util.filters.SubstringFilter;
import com.sencha.util.functional.Func;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.slf4j.Logger;

/**
 * Source files found under one directory of a scope, loaded lazily on first use and shared with
 * earlier entries so a path seen in an earlier entry keeps its earlier SourceFile instance.
 */
public class ClassPathEntry {
	private static final Logger _logger = SenchaLogManager.getLogger();
	
	private String _path;
	private String _basePath;
	private ClassPathScope _scope;
	private Set<String> _tags = new HashSet<String>();
	private Set<String> _ignores = new HashSet<String>();
	private Filter<String> _filter;
	
	private boolean _initialized;
	private Map<String, SourceFile> _sourceFileMap;
	private SourceFileTranslatorFactory _translatorFactory;
	
	
	public ClassPathEntry(ClassPathScope scope, String path, String basePath, String... tags) {
		_initialized = false;
		// A TreeMap keeps getSourceFiles in path order, so the same directory yields the same file
		// order on every run.
		_sourceFileMap = new TreeMap<String, SourceFile>();
		_translatorFactory = new SourceFileTranslatorFactory(this);
		
		_scope = scope;
		_path = path;
		_basePath = basePath;
		
		Collections.addAll(_tags, tags);
		// Runs after the fields are set because addIgnores calls fullInvalidate; the entry is not
		// initialized yet, so nothing is cleared.
		addIgnores(scope.getIgnores());
	}

	
	public ClassPathScope getScope() { return _scope; }

	public String getPath() {
		// A relative path is resolved against _basePath, so a path of "src" with base "/app" gives
		// the canonical "/app/src".
		if (PathUtil.isAbsolute(_path)) return PathUtil.getCanonicalPath(_path);
		return PathUtil.getCanonicalPath(new File(_basePath, _path));
	}

	
	public void addTags(String... tags) {
		Collections.addAll(_tags, tags);
	}

	public void addTags(Collection<String> tags) {
		_tags.addAll(tags);
	}

	public Collection<String> getTags() {
		return _tags;
	}
	
	public void addIgnores(String... ignores) {
		for(String ignore : ignores) {
			// Only a new ignore invalidates, so adding an ignore that is already present keeps the
			// loaded files.
			if (!_ignores.contains(ignore)) {
				if (_logger.isDebugEnabled()) _logger.warn("adding ignore {}", ignore);
				_ignores.add(ignore);
				
				// a new ignore means the cached files must be reloaded with the new filters
				fullInvalidate();
			}
		}
	}

	public final void addIgnores(Collection<String> ignores) {
		// Passing an empty collection adds nothing and does not invalidate.
		addIgnores(ignores.toArray(new String[ignores.size()]));
	}

	public Collection<String> getIgnores() {
		return _ignores;
	}
	
	public List<File> getScripts() {
		return CollectionUtil.wrap(getSourceFiles()).transform(new Func<SourceFile, File>() {
			@Override public File map(SourceFile sourceFile) {
				return sourceFile.getFile();
			}
		});
	}
	
	public List<SourceFile> getSourceFiles() {
		initialize();
		
		SourceFileList list = new SourceFileList();
		for(SourceFile sf : _sourceFileMap.values()) 
			if (sf.exists()) list.add(sf);
		return list;
	}
	
	public boolean initialized() { return _initialized; }
	
	public void initialize() {
		if (!_initialized) {

			// Earlier entries must be loaded first so checkForSourceFile can find files they
			// already own instead of making a duplicate SourceFile here.
			for(ClassPathEntry entry : getAllEntries()) entry.initialize();
			
			_logger.info("Loading classpath entry {}", getPath());
			
			// Excludes any file name containing one of the ignore substrings; with no ignores
			// every file passes this stage.
			Filter ignoreFilter = new SubstringFilter(_ignores.toArray(new String[_ignores.size()])).setInclusive(false);
			Filter filter = ignoreFilter;
			
			if (getFilter() != null) {
				// When an extra filter is set, a file must pass both the ignore filter and that
				// filter.
				filter = new FilterChain(ignoreFilter, getFilter()).setInclusive(true);
			}
			
			Collection<File> files = FileUtil.getAllFiles(getPath(), Filter.getFileNameFilter(filter));
			files = CollectionUtil.wrap(files).transform(new Func<File, File>() {
				@Override public File map(File i) {
					return PathUtil.getCanonicalFile(i);
				}
				
			});
			for(File file : files) {
				loadSourceFile(PathUtil.getCanonicalPath(file), true);
			}
			
			// Set only after loading ends, so a failure part way leaves the entry uninitialized
			// and the next call scans again.
			_initialized = true;
		}
	}
	
	/**
	 * Parents are added before the scope's own entries, recursively, so the highest scope comes
	 * first.
	 */
	private List<ClassPathEntry> getScopeEntries(ClassPathScope scope) {
		List<ClassPathEntry> entries = new ArrayList<ClassPathEntry>();
		
		// add any entries from parent scopes
		for(ClassPathScope parent : scope.getParentScopes()) {
			entries.addAll(getScopeEntries(parent));
		}
		// then the current entries
		entries.addAll(scope.getPathEntries());
		return entries;
	}
	
	/**
	 * Returns the list of preceding classpath entries.
	 * Previous entries of higher-scope are listed first
	 */
	private List<ClassPathEntry> getAllEntries() {
		List<ClassPathEntry> entries = new ArrayList<ClassPathEntry>();
		
		// add any entries from parent scopes
		for(ClassPathScope parent : _scope.getParentScopes()) {
			entries.addAll(getScopeEntries(parent));
		}
		
		// then the current entries
		int idx = _scope.getPathEntries().indexOf(this);
		for(int curr=0; curr<idx; curr++) {
			ClassPathEntry entry = _scope.getPathEntries().get(curr);
			entries.add(entry);
		}
		
		return entries;
	}
	

	/**
	 * Check to see if a file has previously been loaded and returned from another scope.
	 * This will occur if an upper scope contains the same file path and later frameworks ignore 
	 * the same path.  Without this method in place, the ignores would force a new SourceFile
	 * instance for the same file merely because it is in a different framework. 
	 */
	public SourceFile checkForSourceFile(String path) {
		// The first earlier entry that has the path wins, in the order from getAllEntries.
		for(ClassPathEntry entry : getAllEntries()) {
			if (entry.hasSourceFile(path)) {
				return entry.getSourceFile(path);
			}
		}
		return null;
	}
	
	public SourceFile getSourceFile(String path) {
		return getSourceFile(path, false);
	}


	private SourceFile loadSourceFile(String path, boolean loadIfMissing) {
		path = PathUtil.getCanonicalPath(path);
		
		// let's look first to see if it has
		// previously been loaded in a previous scope
		SourceFile sf = checkForSourceFile(path);
		if (sf != null) return sf;
		
		//try to look up here
		if (!_sourceFileMap.containsKey(path) && !loadIfMissing) {
			return sf;
		}
		
		// not found, must be created
		BaseTranslator translator = _translatorFactory.getTranslator(path);
		
		
		// A path with no translator, or one that its translator does not accept, returns null.
		if (translator != null && translator.isSourceFile(path)) {
			// Only JS files keep their existing SourceFile; for any other translator a path
			// already in the map is created again.
			if (_sourceFileMap.containsKey(path) && translator instanceof JsTranslator) {
				// we'll just reuse the original SourceFile
				
				sf = _sourceFileMap.get(path);
				
			} else {

				// create the source file using the appropriate translator
				sf = translator.createSourceFile(path);
				
				// store in the source file map in case
				// the symbols are parsed and a reference is
				// made before the linking is complete
				_sourceFileMap.put(path, sf);
				// Also stored under the file's canonical path, in case that differs from the path
				// it was looked up with.
				_sourceFileMap.put(sf.getCanonicalPath(), sf);
			}
			
		}
		
		
		return sf;
	}

	public boolean hasSourceFile(String path) {
		path = PathUtil.getCanonicalPath(path);
		// Triggers a full load of this entry, so a lookup can read from the file tree.
		initialize();
		return _sourceFileMap.containsKey(path);
	}

	public SourceFile getSourceFile(String path, boolean loadIfMissing) {
		return loadSourceFile(path, loadIfMissing);
	}

	public void invalidate() {
		// Keeps the loaded map; initialize then scans again and reuses JS SourceFiles already in
		// the map.
		_initialized = false;
	}
	
	public void fullInvalidate() {
		if (_initialized) {
			_logger.debug("Config changed, invalidating class path entry {}", getPath());
			// The map is cleared only once loaded; before that it may hold files loaded on demand,
			// which are kept.
			_sourceFileMap.clear();
		}
		invalidate();
	}
	
	public Filter<String> getFilter() {
		return _filter;
	}
	
	public void setFilter(Filter<String> filter) {
		_filter = filter;
	}
	
}
