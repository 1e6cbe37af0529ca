/*
 * Collects and links the symbols of one class-path scope's source files: defined names, aliases,
 * tags, class and file overrides, references and, last, the file-to-file dependencies built from
 * those references. Each cache holds a list of parent caches, and the merged getters (`getAll*`,
 * `getOverrides`, `getReferences`, `getDependencies`) combine parent results first and local
 * results after. `processSymbols` runs the phases in the order they need: gather parsed
 * references, register names, add configured external references, link bases, mixins and
 * overrides, load auto dependencies, visit each AST for references, add auto-override references,
 * then resolve dependencies. Several merged maps are built on first read and kept, so names must
 * be registered before the first lookup.
 */
package com.sencha.tools.compiler.sources;

import com.sencha.command.compile.SourceFileList;
import com.sencha.exceptions.ExBuild;
import com.sencha.exceptions.ExNotFound;
import com.sencha.exceptions.ExParse;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.CompilerMessage;
import com.sencha.tools.compiler.ast.js.BaseNode;
import com.sencha.tools.compiler.ast.js.RootNode;
import com.sencha.tools.compiler.sources.types.AutoDependency;
import com.sencha.tools.compiler.sources.types.ClassDefinition;
import com.sencha.tools.compiler.sources.types.ClassMember;
import com.sencha.util.PathUtil;
import com.sencha.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

/**
 * One instance serves one scope; the symbols of its parent caches are visible through every merged
 * lookup below.
 */
public class SymbolCache implements ClassPathScopeSymbols
{
	private  static final Logger _logger = SenchaLogManager.getLogger();
	/**
	 * Replaced by the constructor argument. Its order sets merge order: parents are merged before
	 * local data, so with the `HashMap.putAll` merges below, local entries win on a key clash.
	 */
	private List<SymbolCache>  _parentCaches = new ArrayList<SymbolCache> ();
	private SourceFileList _sourceFiles;
    private ClassPathScope _scope;


    // The set of actual references (does not take into account parent scopes)
    private Map<SourceFile, List<Reference>> _references =
                                   new LinkedHashMap<SourceFile, List<Reference>>();
    // The set of computed dependencies (does not take into account parent scopes)
	private Map<SourceFile, List<Dependency>> _dependencies =
								   new LinkedHashMap<SourceFile, List<Dependency>>();
	// List of class/sourcefile overrides
    private Map<SourceFile, Set<SourceFile>> _overrides =
                                   new LinkedHashMap<SourceFile, Set<SourceFile>>();
    /**
     * Maps a target class to the classes overriding it, in insertion order, for this cache only.
     * `getOverrides(ClassDefinition)` adds the parents' entries.
     */
    private Map<ClassDefinition, Set<ClassDefinition>> _classOverrides =
            new LinkedHashMap<ClassDefinition, Set<ClassDefinition>>();

    /**
     * Swapped for a fresh buffer when `resolveDependencies` is called with `clearDeps`.
     */
    private DependencyBuffer _depBuffer = new DependencyBuffer();
    /**
     * Memo for `getAutoDependencies`, one map per class. Entries are computed once and kept.
     */
    private Map<ClassDefinition, Map<String, AutoDependency>> _autoDepMap =
                       new HashMap<ClassDefinition, Map<String, AutoDependency>>();

    /**
     * Names registered from this cache's own files only. The defines map carries a class
     * definition where one exists. Explicit defines carry only the file.
     */
    private DefinedNameMap _globalDefines = new DefinedNameMap();
   	private DefinedNameMap _globalTags = new DefinedNameMap();
   	private DefinedNameMap _globalAliases = new DefinedNameMap();

    // computed lazily
    private DefinedNameMap _allGlobalDefines;
    /**
     * Built on first read by the `getAll*` getters. Only `_allGlobalDefines` is kept in step by
     * `addDefine` once it exists.
     */
    private DefinedNameMap _allGlobalAliases;
    private DefinedNameMap _allGlobalTags;

	/**
	 * Per-target merged override sets, filled by the two `getOverrides` methods. Once a target's
	 * set is stored it is returned as is on later calls.
	 */
	private Map<SourceFile, Set<SourceFile>> _allFileOverrides;
	private Map<ClassDefinition, Set<ClassDefinition>> _allClassOverrides;


	/**
	 * Maps alias or alternate name to primary class name. It is built on the first
	 * `resolveClassName` call and then reused.
	 */
	private Map<String, String> _nameResolveMap;

	/**
	 * Both segments are matched as plain substrings of paths in `ignoreLocalePackageOverride`.
	 */
	private static final String PATH_SEGMENT_OVERRIDES = "overrides";
	private static final String PATH_SEGMENT_LOCALE = "locale";

	/**
	 * The parents list is stored as passed, and later merges read it directly.
	 */
	public SymbolCache(SourceFileList files, ClassPathScope scope,
			List<SymbolCache> parents)
	{
	    _scope = scope;
	    _sourceFiles = files;
	    _parentCaches = parents;
	}

	@Override
	public ClassPathScope getScope() {
	    return _scope;
	}

	public List<SymbolCache> getParentSymbolCaches() {
	    return _parentCaches;
	}

	@Override
	public Collection<SourceFile> getSourceFiles() {
	    return _sourceFiles ;
	}

	@Override
	public Preprocessor getPreprocessor() {
		return getScope().getPreprocessor();
	}

	/**
	 * Used for explicit defines, which map a name to a file with no class definition behind it.
	 */
	protected void addDefine(final String className, final SourceFile sf) {
		addDefine(className, sf, null);
	}

	/**
	 * If the merged defines map has already been built, the name is added there too, so lookups
	 * see it without a rebuild.
	 */
	protected void addDefine(final String className, final SourceFile currFile,
			                                      final ClassDefinition def ) {
	    if (_logger.isTraceEnabled()) {
    		_logger.trace("adding defined name => {}", className);
    	}

		_globalDefines.addDefinedName(className, currFile, def);
		if (_allGlobalDefines != null) {
		    _allGlobalDefines.addDefinedName(className, currFile, def);
		}
	}

	protected void addTagFile(final String tag, final SourceFile file) {
		if (_logger.isTraceEnabled()) {
		    _logger.trace("adding tag => {} : {}", tag,
							file.getCanonicalPath());
		}
		_globalTags.addDefinedName(tag, file);
	}

	protected void addAlias(final String alias,
			                 final ClassDefinition def)
	{

	    if (_logger.isTraceEnabled()) {
    		_logger.trace("adding alias => {} : {}", alias, def.getClassName());
    	}

    	_globalAliases.addDefinedName(alias, def);
	}

	/**
	 * For each parent cache that already resolves `name` to a class, that class's `replaceUsages`
	 * is given the new definition. The parent lookup goes through the parent's own alias and
	 * alternate-name map.
	 */
	private void checkForReplacements(final String name,
			                                          final ClassDefinition def)
	{
	    for (SymbolCache scope: getParentSymbolCaches()) {
	        ClassDefinition current = scope.getClassForName(name);
	        if (current != null) {
	            current.replaceUsages(name, def);
	        }
	    }
	}

	/**
	 * Must run before any name lookup. Each class registers its primary name, its alternate names
	 * and its aliases. Alternate names and aliases are also pushed to parents through
	 * `checkForReplacements`.
	 */
	public void accumulateSymbols() {

	    _logger.debug("Caching symbol declarations");
		for (SourceFile sf : getSourceFiles()) {
		    if (_logger.isDebugEnabled()) {
				_logger.info("accumulating symbols for file {}",
						sf.getCanonicalPath());
			}
			SourceFileSymbols symbols = sf.getSymbols();

			// definedNames & alternate classnames
			for (ClassDefinition def : symbols.getClasses()) {
				String className = def.getClassName();
				addDefine(className, sf, def);
				for (String alt : def.getAlternateClassNames()) {
					addDefine(alt, sf, def);
					checkForReplacements(alt, def);
				}
				for (String als : def.getAliases()) {
				    addAlias(als, def);
				    checkForReplacements(als, def);
				}
			}

			for (String define : symbols.getExplicitDefines()) {
				addDefine(define, sf);
			}

			// tags
			for (String tag : symbols.getTags().keySet()) {
				addTagFile(tag, sf);
			}
		}
	}

	/**
	 * Resolves the override target in order: a class of that name gives its file; else the first
	 * file defining the name; else a path relative to the overriding file's directory,
	 * canonicalised and looked up in the scope. For example, target `Grid.js` in directory
	 * `/a/overrides` gives `/a/overrides/Grid.js`. If nothing matches, the target file is left
	 * unset.
	 */
	private void setOverrideTargetFile(final SourceFile sf) {
	    SourceFile file = null;
	    String override = sf.getSymbols().getOverrideTarget();
	    if (!StringUtil.isNullOrEmpty(override)) {
	        ClassDefinition cls = getClassForName(override);
	        if (cls != null) {
	            file = cls.getSourceFile();
	        } else {
	            List<SourceFile> targets = getFilesForDefinedName(override);
	            if (targets != null && targets.size() > 0) {
	                file = targets.get(0);
	            } else {
	                // relative path?
	                String parent = sf.getDirectory();
	                String path = PathUtil.join(parent, override);
	                path = PathUtil.getCanonicalPath(path);
	                file = getScope().lookupSourceFile(new File(path));
	            }
	        }
	    }
	    if (file != null) {
	        sf.getSymbols().setOverrideTargetFile(file);
	    }
	}

	/**
	 * Needs `accumulateSymbols` to have run, since every step resolves names. Per file it records
	 * file overrides. Per class it links the base class, adds tag references for classes without a
	 * base, and links mixins and the override target.
	 */
	public void linkClassGraph()
	{
	    _logger.debug("Linking class inheritance graph");
		for (SourceFile sf : getSourceFiles()) {
			String targetName = sf.getSymbols().getOverrideTarget();
			if (!StringUtil.isNullOrEmpty(targetName)) {
				setOverrideTargetFile(sf);
				// A target that is only a relative path defines no name, so this loop adds nothing
				// for it. Only the target file set above records it.
				for (SourceFile target : getFilesForDefinedName(targetName)) {
					addOverride(target, sf);
				}
			}
			for (ClassDefinition cls : sf.getSymbols().getClasses()) {

				String className = cls.getClassName();
				if (_logger.isTraceEnabled()) {
					_logger.trace("processing graph for class : {}", className );
				}

				// assign base class
				if (cls.getExtendName() != null) {
				    // The extend name is first mapped through aliases and alternate names. A name
				    // defined only as a file, with no class, passes without error and leaves the
				    // base unset. A name not defined at all is logged and raises `ExNotFound`.
				    String baseName = resolveClassName(cls.getExtendName());
					ClassDefinition base = getClassForName(baseName);
					if (base == null) {
					    if (!getDefinitionMap().containsKey(resolveClassName(baseName))) {
					        _logger.error(
					                "Failed to resolve dependency {} for file {}",
									baseName, className) ;
					        throw new ExNotFound(
					            "Unknown definition for dependency : {0}", baseName).raise();
					    }
					} else {
						cls.setBaseClass(base);
					}
				}
				else {
				    // Without a base class, reference each class-definition tag
				    // the file doesn't declare.  But only for non-framework files.
				    SourceFile sourceFile = cls.getSourceFile();
				    SourceFileSymbols symbols = sourceFile.getSymbols();
				    Map<String, Boolean> tags = symbols.getTags();
				    // The scope's tag setting is split into tag names. For each tag the file does
				    // not carry itself, a `ClassSystem` reference `@tag` is added, which later
				    // resolves to every file carrying that tag. For example, setting `core` on a
				    // non-core file without a `core` tag adds `@core`.
				    String[] tagsForClasses = StringUtil.split(
				                     _scope.getTagsForClassDefs());
				    for (String tag : tagsForClasses) {
				        if (tags != null && !tags.containsKey(tag)
				                         && !sourceFile.isCoreFile()) {
				            addReference(sf,
				                new Reference("@" + tag,
				                    ReferenceType.ClassSystem,
				                    sourceFile, cls.getNode()));
				        }
				    }
				}

				// Link to mixins
				cls.getMixedInClasses().clear();
				// The mixin list was cleared just above, so a second linking run rebuilds it
				// rather than appending twice. Mixin names that resolve to no class are skipped
				// silently.
				for (String mixin : cls.getMixins()) {
				    // may be null for unknown mixins
					ClassDefinition mix = getClassForName(mixin);
					if (mix != null) {
					    cls.addMixin(mix);
					}
				}

				// link qualified override name & add global file override
                if (cls.getOverrideName() != null) {
                    // When the named target class exists, the link is recorded on the class and in
                    // both the class-level and file-level override maps.
                    ClassDefinition def = getClassForName(cls.getOverrideName());
                    if (def != null) {
                        cls.setOverrideTarget(def);
                        addOverride(def, cls);
                    }
                }
			}
		}
	}

	/**
	 * Records the class pair, then the pair of their source files. The `LinkedHashSet` drops
	 * duplicate overrides and keeps first-seen order.
	 */
	public void addOverride(final ClassDefinition target,
	        final ClassDefinition override) {
	    Set<ClassDefinition> overrides = _classOverrides.get(target);
        if (overrides == null) {
            overrides = new LinkedHashSet<ClassDefinition>();
            _classOverrides.put(target, overrides);
        }
        overrides.add(override);
        addOverride(target.getSourceFile(), override.getSourceFile());
	}

	public void addOverride(final SourceFile target,
							final SourceFile override)
	{
		Set<SourceFile> overrides = _overrides.get(target);
		if (overrides == null) {
			overrides = new LinkedHashSet<SourceFile>();
			_overrides.put(target, overrides);
		}
		overrides.add(override);
	}

	/**
	 * Synchronized and memoised per target. Parents' overrides are added first, then local ones.
	 * The set returned is the cached instance itself, so changing it changes later results.
	 */
	@Override
	public synchronized Set<ClassDefinition> getOverrides(final ClassDefinition target) {
	    if (_allClassOverrides == null) {
	        _allClassOverrides = new HashMap<ClassDefinition, Set<ClassDefinition>>();
	    }
	    Set<ClassDefinition> overrides = _allClassOverrides.get(target);
	    if (overrides == null) {
	        overrides = new LinkedHashSet<ClassDefinition>();
	        for (SymbolCache parent : getParentSymbolCaches()) {
                overrides.addAll(parent.getOverrides(target));
            }
	        if (_classOverrides.containsKey(target)) {
	            overrides.addAll(_classOverrides.get(target));
	        }
	        _allClassOverrides.put(target, overrides);
	    }
	    return overrides;
	}

	/**
	 * Same scheme as the class-level version, over files: parents first, then local, cached per
	 * target, and the cached set is returned.
	 */
	@Override
	public synchronized Set<SourceFile> getOverrides(final SourceFile target)
	{
		if (_allFileOverrides == null) {
			_allFileOverrides = new HashMap<SourceFile, Set<SourceFile>>();
		}
		Set<SourceFile> overrides = _allFileOverrides.get(target);
		if (overrides == null) {
			overrides = new LinkedHashSet<SourceFile>();
			for (SymbolCache parent : getParentSymbolCaches()) {
				overrides.addAll(parent.getOverrides(target));
			}
			if (_overrides.containsKey(target)) {
				overrides.addAll(_overrides.get(target));
			}
			_allFileOverrides.put(target, overrides);
		}
		return overrides;
	}

	/**
	 * Copies the references found while parsing each file into `_references`, creating an entry
	 * for every file. Each call appends, so a second call would add the same references again.
	 */
	public void accumulateReferences() {
	    for (SourceFile sf : getSourceFiles()) {
            List<Reference> refs = _references.get(sf);
            if (refs == null) {
                refs = new ArrayList<Reference>();
                _references.put(sf, refs);
            }
            refs.addAll(sf.getSymbols().getReferences());
	    }
	}

	/**
	 * Stores on each class of the file its merged auto dependencies, including those of its
	 * overrides.
	 */
	private void setScopeAutoDependencies(final SourceFile sf) {
	    for (ClassDefinition def : sf.getSymbols().getClasses()) {
	        def.setScopeAutoDependencies(getAutoDependencies(def));
	    }
	}

	/**
	 * Relies on overrides already being linked, because `getAutoDependencies` reads `getOverrides`
	 * and both cache their results.
	 */
	private void loadScopeAutodependencies() {
	    for (SourceFile sf : getSourceFiles()) {
	        setScopeAutoDependencies(sf);
	    }
	}

    /**
     * A single visitor is reused for all files, with its current file set before each visit. Any
     * exception is wrapped in `ExParse` naming the file, so processing stops at the first failing
     * file.
     */
    public void detectAssignments()
    {
        _logger.debug("Collecting assignments");
		AssignmentVisitor assignments = new AssignmentVisitor();
	    assignments.setContext(this);
		for (SourceFile sf : getSourceFiles()) {
		    try {
    			assignments.setCurrentFile(sf);
    			RootNode root = sf.getAstRoot();
    			assignments.visit(root);
		    }
		    catch (Exception e) {
		        throw new ExParse(e,
		            "Failed processing assignments for {0}",
		            sf.getCanonicalPath()).raise();
              }
		}
    }

    /**
     * Same pattern as `detectAssignments`, using a `ReferenceVisitor` whose context is this cache.
     */
    public void detectReferences() {
		_logger.debug("Collecting references");
		ReferenceVisitor references = new ReferenceVisitor();
	    references.setContext(this);
		for (SourceFile sf : getSourceFiles()) {
		    try {
    			references.setCurrentFile(sf);
    			RootNode root = sf.getAstRoot();
    			references.visit(root);
		    }
		    catch (Exception e) {
		        throw new ExParse(e,
		            "Failed processing references for {0}",
		            sf.getCanonicalPath()).raise();
		    }
		}
    }

	/**
	 * Order matters. Names must be registered before `processExternalReferences` first calls
	 * `resolveClassName`, which freezes the resolve map and the merged alias map.
	 * `linkAutoOverrides` reads the override target files set in `linkClassGraph`.
	 * `resolveDependencies` reads every reference added by the earlier steps.
	 */
	public void processSymbols()
	{
	    _logger.debug("Analyzing all symbol declarations");

	    accumulateReferences();
		accumulateSymbols();
		processExternalReferences();
		linkClassGraph();
        loadScopeAutodependencies();
		detectReferences();
		linkAutoOverrides();
		resolveDependencies();
	}

	/**
	 * Create references to external files where they are expressed in config
	 */
	public final void processExternalReferences() {
	    // Each spec is matched to files either by path or by defined name. The reference is
	    // attached to those matched files, not to the referencing file. A spec matching nothing is
	    // warned about and skipped.
	    ClassPathScope scope = getScope();
		Collection<ClassPathScope.ExternalReferenceSpec> refs =
								scope.getExternalReferences();
		if (_logger.isDebugEnabled()) {
		    _logger.debug("adding external references for scope {}",
		    		scope.getIdentifier());
		}
	    for (ClassPathScope.ExternalReferenceSpec ref : refs) {
	        List<SourceFile> files = new ArrayList<SourceFile>();
	        if (ref.isFile()) {
	            SourceFile sf = scope.lookupSourceFile(ref.getFile());
	            if (sf != null) {
	                files.add(sf);
	            }
	        } else {
	            files.addAll(getFilesForDefinedName(ref.getSrcName()));
	        }
	        if (files.isEmpty()) {
	            _logger.warn("unable to locate files for external reference : {}",
					ref.getSrcName());
	            _logger.warn("scope is {}", getScope().getIdentifier());
	            continue;
	        }
            for (SourceFile sf : files) {
                if (_logger.isDebugEnabled()) {
                    _logger.debug("adding reference : {} => {}",
                    sf.getCanonicalPath(), ref.getRefName());
                }
                // Add the reference directly to the target file.
                ReferenceType type = ref.isUses() ? ReferenceType.ExternalUses :
                    ReferenceType.ExternalRequirement;
                // The trimmed name is written back into the spec, so the `.js` test and the
                // reference both use the trimmed form. A name ending in `.js` is treated as a file
                // path, not a class name.
                ref.setRefName(ref.getRefName().trim());
                Reference r = new Reference(ref.getRefName(), type, sf);
                if (ref.getRefName().endsWith(".js")) {
                	r.setIsFileReference(true);
                }
                r.setAllowNoMatchingFiles(ref.isAllowNoMatchingFiles());
                r.setExternal(true);
                addReference(sf, r);
            }
	    }
	}

	/**
	 * For each auto-override file with a resolved target, a file reference is added in reverse:
	 * the target file requires the override file, so the override comes in wherever the target
	 * does. The warning for a missing target is only written when debug logging is on.
	 */
	public void linkAutoOverrides() {
	    for (SourceFile sf : getSourceFiles()) {
	        SourceFileSymbols symbols = sf.getSymbols();
	        if (symbols.isAutoOverride()) {
	            SourceFile target = symbols.getOverrideTargetFile();
	            if (target != null) {
	                _logger.debug(
	                   "Detected auto override of {} from {}",
	                        target.getCanonicalPath(), sf.getCanonicalPath());
	                Reference ref = new  Reference(sf.getCanonicalPath(),
	                    ReferenceType.AutoOverrideRequirement, target);
	                ref.setIsFileReference(true);
	                addReference(target, ref);
	            } else if (_logger.isDebugEnabled()) {
	                _logger.warn("Detected auto override {}, but no target {} not found",
	                        sf.getCanonicalPath(), symbols.getOverrideTarget());
	            }
	        }
	    }
	}

    /**
     * Built once, merging each parent's full merged map before the local defines.
     */
    @Override
    public DefinedNameMap getAllGlobalDefines() {
        if (_allGlobalDefines == null) {
            _allGlobalDefines = new DefinedNameMap();
            for (SymbolCache parent : getParentSymbolCaches()) {
                _allGlobalDefines.merge(parent.getAllGlobalDefines());
            }
            _allGlobalDefines.merge(_globalDefines);
        }
        return _allGlobalDefines;
    }

    @Override
    public DefinedNameMap getAllGlobalAliases() {
        if (_allGlobalAliases == null) {
            _allGlobalAliases = new DefinedNameMap();
            for (SymbolCache parent : getParentSymbolCaches()) {
                _allGlobalAliases.merge(parent.getAllGlobalAliases());
            }
            _allGlobalAliases.merge(_globalAliases);
        }
        return _allGlobalAliases;
    }

    @Override
    public DefinedNameMap getAllGlobalTags() {
        if (_allGlobalTags == null) {
            _allGlobalTags = new DefinedNameMap();
            for (SymbolCache parent : getParentSymbolCaches()) {
                _allGlobalTags.merge(parent.getAllGlobalTags());
            }
            _allGlobalTags.merge(_globalTags);
        }
        return _allGlobalTags;
    }

    @Override
    public Map<String, ClassDefinition> getAllClasses() {
        return getAllGlobalDefines().getClassMap();
    }

    /**
     * Rebuilt on every call with no caching. `getAllClasses` already includes the parents'
     * classes, so the parent maps mostly add entries that are written again below.
     */
    @Override
    public Map<String, String> getAlternateClassNames() {
        Map<String, String> altMap = new HashMap<String, String>();
        for (SymbolCache parent : getParentSymbolCaches()) {
            altMap.putAll(parent.getAlternateClassNames());
        }
        for (ClassDefinition def : getAllClasses().values()) {
            for (String altName : def.getAlternateClassNames()) {
                altMap.put(altName, def.getClassName());
            }
        }
        return altMap;
    }

    /**
     * Walks the classes held in the merged alias map and maps each of their aliases to the class
     * name. It is rebuilt on every call.
     */
    @Override
    public Map<String, String> getAliases() {
    	Map<String, String> alsMap = new HashMap<String, String>();
    	for (SymbolCache parent : getParentSymbolCaches()) {
    		alsMap.putAll(parent.getAliases());
    	}
    	for (ClassDefinition def : getAllGlobalAliases().getClassMap().values()) {
    	    for (String alias : def.getAliases()) {
    	        alsMap.put(alias, def.getClassName());
    	    }
    	}
    	return alsMap;
    }

    /**
     * Alternate names are put after aliases, so if a string is both, the alternate-name mapping
     * wins. For example, an alias `widget.panel` might map to `Ext.panel.Panel`.
     */
    private Map<String, String> getResolveMap() {
    	if (_nameResolveMap == null) {
    		_nameResolveMap = new HashMap<String, String>();
    		for (SymbolCache parent: getParentSymbolCaches()) {
    			_nameResolveMap.putAll(parent.getResolveMap());
    		}
    		_nameResolveMap.putAll(getAliases());
    		_nameResolveMap.putAll(getAlternateClassNames());
    	}
    	return _nameResolveMap;
    }

    /**
     * A single lookup step: a result that is itself a key is not followed further. Unknown names
     * come back unchanged.
     */
    @Override
    public String resolveClassName(final String name) {
    	Map<String, String> map = getResolveMap();
    	if (map.containsKey(name)) {
    		return map.get(name);
    	}
    	return name;
    }

    /**
     * A null or empty name yields null. A name defined only by an explicit define, with no class
     * definition, also yields null.
     */
    @Override
	public ClassDefinition getClassForName(final String clsName)
	{
    	String cName = resolveClassName(clsName);
		if (!StringUtil.isNullOrEmpty(cName)) {
			return getAllClasses().get(cName);
		}
		if (_logger.isDebugEnabled()) {
			_logger.debug("Failed to lookup class for name {}", clsName);
		}
		return null;
	}

	@Override
    public List<ClassDefinition> getOverridesForMixin(final String mixin) {
	    List<ClassDefinition> overrides = new ArrayList<ClassDefinition> ();
	    String resolvedMixinName = resolveClassName(mixin);
        for (ClassDefinition def : getAllClasses().values()) {
            if (!StringUtil.isNullOrEmpty(def.getOverrideName())) {
                String overrideName = resolveClassName(def.getOverrideName());
                if (resolvedMixinName.equals(overrideName)) {
                    overrides.add(def);
                }
            }
        }
        return overrides;
	}

	@Override
	public List<SourceFile> getFilesForDefinedName(final String name) {
	    boolean fullGlob = false;
	    String name2 = name;
	    if ("*".equals(name2)) {
	        fullGlob = true;
	        name2 = "Ext.*";
	    }

		List<SourceFile> files = new ArrayList<SourceFile>();
		name2 = resolveClassName(name2);
		ClassDefinition cls = getClassForName(name2);
		if (cls != null) {
		    files.add(cls.getSourceFile());
		} else if (name2.startsWith("@")) {
			name2 = name2.substring(1);
			if (getTagMap().containsKey(name2)) {
				files.addAll(getTagMap().get(name2));
			}
		} else if (name2.endsWith("*")) {
			name2 = name2.substring(0, name2.length() - 1 );
			for (Map.Entry<String, DefinedNameMap> entry :
			      getAllGlobalDefines().flatten().entrySet())
			{
			    String key = entry.getKey();
				if (key.startsWith(name2)) {
					DefinedNameMap names = entry.getValue();
					ClassDefinition def = names.getClassDefinition();
					if (def != null && def.isVirtual()) {
					    continue;
					}
					files.addAll(names.getSourceFiles());
				}
			}
		} else if (getDefinitionMap().containsKey(name2)) {
			files.addAll(getDefinitionMap().get(name2));
		}
		return files;
	}

	@Override
    public Set<String> getDefinedNames() {
	    return getDefinitionMap().keySet();
	}

	/**
	 * The `DefinedNameMap` is derived from the merged defines, so it includes names defined only
	 * by file.
	 */
	public synchronized Map<String, List<SourceFile>> getDefinitionMap() {
	    return getAllGlobalDefines().getSourceFileMap();
	}

	public synchronized Map<String, List<SourceFile>> getTagMap() {
	        return getAllGlobalTags().getSourceFileMap();
	}

    @Override
    public List<String> getShallowXTypesForClass(String classname) {
        // `getClassForName` resolves again, which changes nothing, since resolution is a single
        // lookup step.
        classname = resolveClassName(classname);
        ClassDefinition def = getClassForName(classname);
        List<String> xtypes = new ArrayList<String>();
        if (def != null) {
            xtypes.addAll(def.getShallowXTypes());
        }
        return xtypes;
    }

    @Override
    public List<String> getXTypesForClass(String classname) {
        classname = resolveClassName(classname);
        ClassDefinition def = getClassForName(classname);
        List<String> xtypes = new ArrayList<String>();
        if (def != null) {
            xtypes.addAll(def.getAllXTypes());
        }
        return xtypes;
    }

    @Override
    public void resolveDependencies() {
        resolveDependencies(false);
    }

    @Override
    public void resolveDependencies(final boolean clearDeps) {
        resolveDependencies(clearDeps, getScope());
    }

    /**
     * @param refScope  The scope of files to be referenced
     */
    @Override
    public void resolveDependencies(final boolean clearDeps, final ClassPathScope refScope) {
        // Without `clearDeps`, a second run appends a second set of dependencies for the same
        // files.
        if (clearDeps) {
            _dependencies.clear();
            _depBuffer = new DependencyBuffer();
        }
        // Mode handling below: `usages`, then explicit requirements, then `auto`, then all other
        // values as strict, where `warn` also logs.
        String dependencyMode = getScope().getDependenciesSetting();
        for (Map.Entry<SourceFile, List<Reference>> entry : _references.entrySet()) { // for each source file
            SourceFile sourceFile = entry.getKey();
            List<Reference> references = entry.getValue();

            // Groups the references by target file in first-seen order, so each target yields one
            // `Dependency` holding all the references to it.
            Map<SourceFile, List<Reference>> refsByTarget = new LinkedHashMap<SourceFile, List<Reference>>();
            for (Reference ref : references) { // for each reference in sourceFile
                // A nameless reference is reported and skipped rather than failing the build.
                if (StringUtil.isNullOrEmpty(ref.getReferenceName())) {
                    CompilerMessage.UnknownNameLookup.log(ref.getNode());
                    continue;
                }
                List<SourceFile> files = new ArrayList<SourceFile>();
    			// Relative paths are resolved against the directory of the reference's own source
    			// file, then looked up in `refScope`.
    			if (ref.isFileReference()) {                         //  if id is a file name
    			    String filename = ref.getReferenceName();
    			    if (!PathUtil.isAbsolute(filename)) {
    			        filename = PathUtil.getAbsolutePath(new File(ref.getSourceFile().getDirectory(), filename));
    			    }
    			    SourceFile targetSourceFile = refScope.getSourceFile(filename);
    			    if (targetSourceFile != null) {
    			        files.add(targetSourceFile);
    			    }
    			} else {
    			    // If id is a class name, resolve it
    			    String refName = resolveClassName(ref.getReferenceName());
    			    files.addAll(getFilesForDefinedName(refName));
    			}
                // A reference that must match but matches nothing throws `ExBuild`, after logging
                // a uses error or a requirement error. The exception is a requirement from an
                // override file in a locale scope, which is dropped with no log. When no match is
                // allowed, only the warning for its kind is logged.
                if (files.isEmpty()) {                               // if no files are found, report it and fail unless allowed
                    if (!ref.allowNoMatchingFiles()) {

                        Boolean throwException = true;
                        if (ref.isUses()) {
                            CompilerMessage.UnmetUsesError.log(ref.getNode(),
                                ref.getReferenceName());
                        } else {

                        	if (ignoreLocalePackageOverride(sourceFile, ref)) {
                        		throwException = false;
                        	} else {
                        		CompilerMessage.UnmetRequirementError.log(ref.getNode(),
                        				ref.getReferenceName());
                        	}

                        }

                        if (throwException) {
                        	throw new ExBuild("Failed to find any files for "
                                    + ref).raise();
                        }

                    } else if (ref.isUses()) {
                        if (ref.isExternal()) {
                            CompilerMessage.UnmetExternalUsesWarn.log(ref.getNode(),
                                ref.getReferenceName());
                        } else {
                            CompilerMessage.UnmetUsesWarn.log(ref.getNode(),
                                ref.getReferenceName());
                        }
                    } else {
                        if (ref.isExternal()) {
                            CompilerMessage.UnmetExternalRequirementWarn.log(ref.getNode(),
                                ref.getReferenceName());
                        } else {
                            CompilerMessage.UnmetRequirementWarn.log(ref.getNode(),
                                ref.getReferenceName());
                        }
                    }
                }
                for (SourceFile sf : files) {
                    List<Reference> refs = refsByTarget.get(sf);
                    if (refs == null) {
                        refs = new ArrayList<Reference> ();
                        refsByTarget.put(sf, refs);
                    }
                    refs.add(ref);
                }
            }

            ClassPathScope sfScope = sourceFile.getScope();
            Set<BaseNode> logged = new HashSet<BaseNode>();
            // A file marked for the optimizer keeps dependencies only on other optimizer files;
            // all its other targets are dropped.
            final boolean isOptimizerFile = sourceFile.getSymbols().isOptimizerFile();
            for (Map.Entry<SourceFile, List<Reference>> refEntry : refsByTarget.entrySet()) {
                SourceFile sf = refEntry.getKey();


                if(isOptimizerFile){

                  if(!sf.getSymbols().isOptimizerFile() ){
                      _logger.debug("Skipping ref to file {} for file {}", sf, sourceFile);
                      continue;
                  }else{
                      _logger.debug("Optimizer file {} had reference to file {}", sourceFile, sf);

                  }

                }



                // Generate references to files in directly required scopes,
                // or in the source file's scope
                ClassPathScope s = sf.getScope();
                // Only targets in a directly required scope, or in the referencing file's own
                // scope, become dependencies. A file never depends on itself, compared by
                // canonical path.
                if (s.isDirectlyRequired() || s == sfScope) {
                    if (!sourceFile.getCanonicalPath().equals(sf.getCanonicalPath()))
                    {
                        Dependency d = new Dependency(sourceFile, sf);
                        List<Reference> refs = refEntry.getValue();
                        for (Reference ref : refs) {
                            // References whose node carries the `cmd-ignore-reference` tag are
                            // left out. A reference with no node counts as untagged. If no
                            // references remain, no dependency is added.
                            BaseNode node = ref.getNode();
                            boolean hasTag = node == null ? false :
                                    ref.getNode().hasTag("cmd-ignore-reference");

                            if (!hasTag) {
                                d.addReference(ref);
                            }
                        }
                        if (d.getReferences().size() > 0) {
                            addDependency(sourceFile, d);
                            // usages
                            if ("usages".equals(dependencyMode)) {
                                // In `usages` mode, a dependency with no usage is made
                                // non-transitive and reported as required but not used.
                                if (!d.hasUsage()) {
                                    d.setTransitive(false);
                                    logIf(CompilerMessage.RequiredButNotUsed, d, logged);
                                }
                            }
                            // explicit
                            else if (d.isExplicit()) {
                                // An explicit requirement stays transitive. It is only reported
                                // when it has neither a usage nor a glob reference.
                                if (!d.hasUsage() && !d.hasGlobReference()) {
                                    logIf(CompilerMessage.RequiredButNotUsed, d, logged);
                                }
                            }
                            // auto
                            else if ("auto".equals(dependencyMode)) {
                                // nothing
                            }
                            // strict
                            else {
                                // Strict handling: the dependency is made non-transitive. For
                                // example, mode `warn` with an implicit reference also logs
                                // `ReferencedButNotRequired`.
                                d.setTransitive(false);
                                if ( "warn".equals(dependencyMode)) {
                                    logIf(CompilerMessage.ReferencedButNotRequired, d, logged);
                                }
                            }
                        }
                    }
                } else {
                    _logger.debug("Skipping ref to file {} for file {}", sf, sourceFile);
                }
            }
        }
    }

    /**
     * True only when all three hold: the referencing file's path contains `overrides`, the scope
     * base path contains `locale`, and the name, after alias resolution, is not defined. For
     * example, a file under `/pkg/locale/overrides/` in a scope based at `/pkg/locale` skips an
     * undefined requirement.
     */
    private boolean ignoreLocalePackageOverride(SourceFile sourceFile, Reference ref) {
    	return (
    			sourceFile.getCanonicalPath().contains(PATH_SEGMENT_OVERRIDES) &&
    			getScope().getBasePath().contains(PATH_SEGMENT_LOCALE) &&
    			!isNameDefined(ref.getReferenceName())
    	);
    }

    /**
     * Reports through the dependency's first reference only. The `logged` set is shared by every
     * message for one source file, so once a node has been logged, later messages for that node
     * are suppressed too.
     */
    private void logIf(CompilerMessage msg, Dependency d, Set<BaseNode> logged) {
        if (msg.isEnabled()) {
            // only log each node once
            Reference r = d.getReferences().get(0);
            BaseNode node = r.getNode();

            if (!logged.contains(node)) {
                msg.log(node, r.getReferenceName());
                logged.add(node);
            }
        }

  }

    /**
     * Appends without checking for duplicates, creating the file's list on first use.
     */
    @Override
	public void addReference(final SourceFile sourceFile,
			                  final Reference reference)
	{
	    List<Reference> refs = _references.get(sourceFile);
		if (refs == null) {
		    refs = new ArrayList<Reference> ();
		    _references.put(sourceFile, refs);
		}
		refs.add(reference);
	}

	/**
	 * Appends to the file's local list, creating it on first use. Parent caches are not touched.
	 */
	@Override
	public void addDependency(final SourceFile sourceFile,
	                          final Dependency dependency)
	{
	    List<Dependency> deps = _dependencies.get(sourceFile);
		if (deps == null) {
		    deps = new ArrayList<Dependency>();
		    _dependencies.put(sourceFile, deps);
		}

		deps.add(dependency);
	}

    /**
     * Builds a fresh list on each call: each parent's references first, then this cache's.
     */
    @Override
	public List<Reference> getReferences(final SourceFile sourceFile)
	{
		List<Reference> refs = new ArrayList<Reference>();
		for (SymbolCache symbols : getParentSymbolCaches()) {
			refs.addAll(symbols.getReferences(sourceFile));
		}
		if (_references.containsKey(sourceFile)) {
			refs.addAll(_references.get(sourceFile));
		}
		return refs;
	}

	/**
	 * Fresh list, parents first, recursively through the whole parent chain.
	 */
	@Override
	public Collection<Dependency> getDependencies(final SourceFile sourceFile)
	{
	    List<Dependency> deps = new  ArrayList<Dependency> ();
	    for (SymbolCache symbols : getParentSymbolCaches()) {
            deps.addAll(symbols.getDependencies(sourceFile));
        }
	    if (_dependencies.containsKey(sourceFile)) {
	        deps.addAll(_dependencies.get(sourceFile));
	    }
	    return deps;
	}

	/**
	 * Filters the merged list by exact type. The two wrappers below select requirements and uses.
	 */
	@Override
	public Collection<Dependency> getDependencies(final SourceFile sourceFile,
	        final Dependency.Type type)
	{
	    List<Dependency> deps = new  ArrayList<Dependency> ();
		for (Dependency d : getDependencies(sourceFile)) {
			if (d.getType() == type) {
				deps.add(d);
			}
		}
		return deps;
	}

	@Override
	public Collection<Dependency> getRequirements(final SourceFile sourceFile) {
	    return getDependencies(sourceFile, Dependency.Type.Requirement);
	}

	@Override
	public Collection<Dependency> getUses(final SourceFile sourceFile) {
	    return getDependencies(sourceFile, Dependency.Type.Uses);
	}

	@Override
	public boolean isNameDefined(final String name) {
		return isNameDefined(name, true);
	}

	/**
	 * Null or empty names are never defined. The name is trimmed and, when `includeAliases` is
	 * true, resolved before checking the definition map, which includes file-only defines.
	 */
	@Override
	public boolean isNameDefined(final String name, final boolean includeAliases) {
		if (!StringUtil.isNullOrEmpty(name)) {
			String classname = name.trim();
			if (includeAliases) classname = resolveClassName(classname);

			return getDefinitionMap().containsKey(classname);
		}
		return false;
	}

	/**
	 * Collects the member named `name` from every base class, every override and the class itself,
	 * recursing through each. Bases reached by more than one path are visited again, but the set
	 * keeps each member once.
	 */
	@Override
	public Set<ClassMember> getDefinedMembers(final ClassDefinition def,
			final String name)
	{
		Set<ClassMember> members = new HashSet<ClassMember>();
		for (ClassDefinition base : def.getAllBaseClasses()) {
			members.addAll(getDefinedMembers(base, name));
		}
		Set<ClassDefinition> overrides = getOverrides(def);
		for (ClassDefinition override : overrides) {
			members.addAll(getDefinedMembers(override, name));
		}
		ClassMember member = def.getMembers().get(name);
		if (member != null) {
			members.add(member);
		}
		return members;
	}

    @Override
    public DependencyBuffer getDependencyBuffer() {
        return _depBuffer;
    }

    /**
     * Memoised per class. Framework entries go in first, then detected ones, then each override's
     * merged map, and later puts win. For example, a key present in both framework and detected
     * maps keeps the detected value unless an override supplies it too.
     */
    @Override
    public Map<String, AutoDependency> getAutoDependencies(ClassDefinition def) {
        Map<String, AutoDependency> map = _autoDepMap.get(def);
        if (map == null) {
            map = new LinkedHashMap<String, AutoDependency>();
            map.putAll(def.getFrameworkAutoDependencies());
            map.putAll(def.getDetectedAutoDependencies());
            for (ClassDefinition override : getOverrides(def)) {
                map.putAll(getAutoDependencies(override));
            }
            _autoDepMap.put(def, map);
        }
        return map;
    }
}
