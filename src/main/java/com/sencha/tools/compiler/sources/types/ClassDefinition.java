/*
 * Models one class declared in a JavaScript source file. The constructor's config node is parsed
 * by processConfig, either as an object literal or as the object literal returned by a factory
 * function. Each property goes into fields for extend, mixins, requires, uses, override, aliases,
 * xtypes, singleton, config blocks and members, and references are registered on the file's
 * SourceFileSymbols. Callers then link definitions into a graph through setBaseClass, addMixin and
 * setOverrideTarget, which keep back-links in both directions. Each link change clears the lazily
 * built caches that getMembers, getConfigs, getAllUnderrides and getAllBaseClasses fill by walking
 * mixins and the base class. Tags found in property comments call back into onAutoDependency,
 * which files the dependency under the property being parsed at that moment.
 */
package com.sencha.tools.compiler.sources.types;

import com.sencha.command.environment.BuildEnvironment;
import com.sencha.command.environment.FrameworkEnvironment;
import com.sencha.exceptions.ExParse;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.CompilerContext;
import com.sencha.tools.compiler.CompilerMessage;
import com.sencha.tools.compiler.ast.AstUtil;
import com.sencha.tools.compiler.ast.js.ArrayLiteral;
import com.sencha.tools.compiler.ast.js.BaseNode;
import com.sencha.tools.compiler.ast.js.Block;
import com.sencha.tools.compiler.ast.js.Comment;
import com.sencha.tools.compiler.ast.js.FunctionCall;
import com.sencha.tools.compiler.ast.js.FunctionNode;
import com.sencha.tools.compiler.ast.js.KeywordLiteral;
import com.sencha.tools.compiler.ast.js.ObjectLiteral;
import com.sencha.tools.compiler.ast.js.ObjectProperty;
import com.sencha.tools.compiler.ast.js.ParenthesizedExpression;
import com.sencha.tools.compiler.ast.js.PropertyGet;
import com.sencha.tools.compiler.ast.js.ReturnStatement;
import com.sencha.tools.compiler.ast.js.StringLiteral;
import com.sencha.tools.compiler.meta.Note;
import com.sencha.tools.compiler.meta.Tag;
import com.sencha.tools.compiler.sources.ClassPathScope;
import com.sencha.tools.compiler.sources.Dependency;
import com.sencha.tools.compiler.sources.Reference;
import com.sencha.tools.compiler.sources.ReferenceType;
import com.sencha.tools.compiler.sources.SourceFile;
import com.sencha.tools.compiler.sources.SourceFileSymbols;
import com.sencha.util.CollectionUtil;
import com.sencha.util.Converter;
import com.sencha.util.JsonUtil;
import com.sencha.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Implements Tag.Visitor so that notes found by processDirectives call back into onAutoDependency
 * while _currentPropertyName still names the property being parsed.
 */
public class ClassDefinition extends BaseTypeElement implements Tag.Visitor {
    private static final Logger _logger = SenchaLogManager.getLogger();

    // Cached result of requiresAsync(); null until computed.
    private Boolean _requiresAsync;

    /**
     * Read by getClassConfigs, where each key that matches a plain member turns that member into a
     * config; because getClassConfigs caches its result, a map set later only takes effect after
     * clearCaches runs.
     */
    public Map<String, AutoDependency> getScopeAutoDependencies() {
        return _scopeAutoDependencies;
    }

    public void setScopeAutoDependencies(Map<String, AutoDependency> scopeAutoDependencies) {
        this._scopeAutoDependencies = scopeAutoDependencies;
    }

    /**
     * The constructor always starts with ObjectLiteral, even for factory-function configs; the
     * other values come only from setType.
     */
    public static enum DefineType {
        ObjectLiteral,
        FunctionCall,
        Factory,
    }

    /**
     * Constructor without base class
     * @param clsName
     * @param config
     * @param symbols
     */
    public ClassDefinition(String clsName, BaseNode config, SourceFileSymbols symbols) {
        // Passing a null base class means only an "extend" property in the config can set
        // _extendName.
        this(clsName, config, symbols, null);
    }

    /**
     * Constructor with base class
     * @param clsName
     */
    public ClassDefinition(String clsName, BaseNode config, SourceFileSymbols symbols, String baseCls) {
        // _baseCls and _symbols must be assigned before processConfig runs, because
        // processObjLiteral reads _baseCls and addReference reaches the source file through
        // _symbols.
        super(clsName, config);
        _baseCls = baseCls;
        config.setClassDefinition(this);
        _type = DefineType.ObjectLiteral;
        _symbols = symbols;
        processConfig(config);
    }

    /**
     * Updates both sides of the mixin link; only this definition's caches are cleared, while
     * classes that extend or mix in this one keep theirs.
     */
    public ClassDefinition removeMixin(ClassDefinition mix) {
        _mixedInClasses.remove(mix);
        mix._mixedInBy.remove(this);
        clearCaches();
        return this;
    }

    /**
     * Appends to a LinkedHashSet, so insertion order is kept and decides the order
     * getAllBaseClasses reports mixins in; adding the same mixin twice has no effect.
     */
    public ClassDefinition addMixin(ClassDefinition mix) {
        _mixedInClasses.add(mix);
        mix._mixedInBy.add(this);
        clearCaches();
        return this;
    }

    public ClassDefinition getBaseClass() {
        return _baseClass;
    }

    /**
     * Detaches this class from the previous base's _extendedBy before attaching it to the new one,
     * so the back-links that replaceUsages walks stay in step with _baseClass.
     */
    public void setBaseClass(ClassDefinition baseClass) {
        if (_baseClass != null) {
            _baseClass._extendedBy.remove(this);
        }
        this._baseClass = baseClass;
        _baseClass._extendedBy.add(this);
        clearCaches();
    }

    /**
     * Drops every memoized hierarchy result so the next getter call recomputes it; _requiresAsync
     * and _frameworkAutoDependencies are not reset here.
     */
    private void clearCaches() {
        _actualConfigs = null;
        _fullMembers = null;
        _fullConfigs = null;
        _actualConfigs = null;
        _underrides = null;
        _allUnderrides = null;
        _allBases = null;
    }

    /**
     * Replace all usages of the given class
     * @param name
     * @param replacement
     */
    public void replaceUsages(String name, ClassDefinition replacement) {
        Set<ClassDefinition> subClassesToUpdate = new HashSet<ClassDefinition>();
        for (ClassDefinition def : _extendedBy) {
            if (name.equals(def.getBaseClassName())) {
                subClassesToUpdate.add(def);
            }
        }
        for (ClassDefinition def : subClassesToUpdate) {
            def.setBaseClass(replacement);
        }

        Set<ClassDefinition> mixinsToUpdate = new HashSet<ClassDefinition>();
        for (ClassDefinition def : _mixedInBy) {
            if (def._classMixins.contains(name)) {
                mixinsToUpdate.add(def);
            }
        }
        for (ClassDefinition def : mixinsToUpdate) {
            def.removeMixin(this);
            def.addMixin(replacement);
        }
    }

    public String getDetectedApplicationName() {
        return _detectedApplicationName;
    }

    public void setDetectedApplicationName(String detectedApplicationName) {
        this._detectedApplicationName = detectedApplicationName;
    }

    public DefineType getType() {
        return _type;
    }

    public void setType(DefineType type) {
        this._type = type;
    }

    public Set<ClassDefinition> getMixedInClasses() {
        return _mixedInClasses;
    }

    public void setMixedInClasses(Set<ClassDefinition> mixedInClasses) {
        this._mixedInClasses = mixedInClasses;
    }

    public String getExtendName() {
        return _extendName;
    }

    public void setExtendName(String extendName) {
        this._extendName = extendName;
    }

    public String getOverrideName() {
        return _overrideName;
    }

    public void setOverrideName(String overrideName) {
        this._overrideName = overrideName;
    }

    public boolean isSingleton() {
        return _isSingleton;
    }

    public void setSingleton(boolean isSingleton) {
        this._isSingleton = isSingleton;
    }

    public boolean isOverride() {
        return _isOverride;
    }

    /**
     * An override counts as automatic when its source file's symbols carry an "overrides" tag;
     * non-overrides always return false.
     */
    public boolean isAutoOverride() {
        if (!isOverride()) {
            return false;
        }

        SourceFileSymbols symbols = getSourceFile().getSymbols();
        return symbols.getTags().containsKey("overrides");
    }

    public void setOverride(boolean isOverride) {
        this._isOverride = isOverride;
    }

    /**
     * Return true if this class requires async loading.
     * This is the case if it is tagged as such, or if any base class, mixin, override target
     * or hard-required class requires async.
     */
    private boolean requiresAsync(Set<ClassDefinition> processed) {
        // Return cached value
        if (_requiresAsync != null) {
            return _requiresAsync;
        }

        // Since classes may require themselves, we have to assure that we do not recurse infinitely.
        // Return true if we are already in the process of trying to figure out if we are async
        if (! processed.contains(this)) {
            // Marks this class as on the path so that a cycle back to it takes the branch after
            // this block instead of recursing forever.
            processed.add(this);

            try {
                // Check to see if this class is tagged as requiring async
                if (hasTag("cmd.optimizer.requires.async")) {
                    return _requiresAsync = true;
                }

                // Check Ancestors via mixins and extend
                for (ClassDefinition base : getAllBaseClasses()) {
                    if (base.requiresAsync(processed)) {
                        return _requiresAsync = true;
                    }
                }

                // Check override target
                if (getOverrideTarget() != null && getOverrideTarget().requiresAsync()) {
                    return _requiresAsync = true;
                }

                // Look at requires and check each required class to see if it requires async
                SourceFile myFile = getSourceFile();
                // Only real requirement edges to other files count, and only hard-requirement
                // references to files that are not overrides; every class defined in such a file
                // is checked.
                for (Dependency dep : myFile.getSymbols().getScopeSymbols().getDependencies(myFile)) {
                    SourceFile depFile = dep.getTarget();
                    if (depFile == getSourceFile()) {
                        continue;
                    }

                    if (dep.getType() != Dependency.Type.Requirement) {
                        continue;
                    }

                    // We have a requirement
                    for (Reference ref : dep.getReferences()) {
                        if (ref.getReferenceType().isHardRequirement() && !depFile.getSymbols().isOverride()) {
                            // See if its async
                            for (ClassDefinition def : depFile.getSymbols().getClasses()) {
                                if (def.requiresAsync(processed)) {
                                    return _requiresAsync = true;
                                }
                            }

                        }
                    }
                }

                // Nothing found that requires async
                return _requiresAsync = false;
            }
            finally {
                // Removing on exit keeps processed limited to the active path, so a class reached
                // again through a sibling branch is re-entered, though its cached answer then
                // returns at once.
                processed.remove(this);
            }
        }

        // Already being processed: assume async
        if (_requiresAsync == null) {
            _requiresAsync = true;
        }
        return _requiresAsync;
    }

    /**
     * Entry point that seeds an empty path set and memoizes the answer on this instance.
     */
    public boolean requiresAsync() {
        if (_requiresAsync == null) {
            _requiresAsync = requiresAsync(new HashSet<>());
        }
        return _requiresAsync;
    }

    public boolean isNamedMixins() {
        return _namedMixins;
    }

    public void setNamedMixins(boolean namedMixins) {
        this._namedMixins = namedMixins;
    }

    /**
     * Returns the target's singleton flag. With no target found it returns false and logs
     * NoOverrideTarget, except when the file path is unknown or contains the "overrides" or
     * "locale" segment, where a missing target is expected.
     */
    public boolean isSingletonOverride() {
        if (!isOverride()) {
            return false;
        }

        ClassDefinition target = getOverrideTarget();
        if (target == null) {
            String canonicalPath = getSourceFile().getCanonicalPath();

            // We may not find a base class for overrides/locale overrides
            if (canonicalPath != null && (!canonicalPath.contains(PATH_SEGMENT_OVERRIDES) && !canonicalPath.contains(PATH_SEGMENT_LOCALE))) {
                CompilerMessage.NoOverrideTarget.log(_overrideNode);
            }
            return false;
        }

        return target.isSingleton();
    }

    /**
     * @return The class name defined
     */
    public String getClassName() {
        return getName();
    }

    /**
     * @return The name space of this class
     */
     public String getNamespace() {
        return getNamespace(getClassName());
    }

     /**
     * @return The short name of this class.
     */
    public String getShortName() {
        return getShortName(getClassName());
    }

    public Map<String, Boolean> getIgnoredNamespaces() {
        return _ignoredNamespaces;
    }

    public void ignoreNamespace(String namespace) {
        _ignoredNamespaces.put(namespace, true);
    }

    public ObjectLiteral getConfigObj() {
        return _configLiteral;
    }

    public String getProcessedConfig() {
        return _processedConfig;
    }

    public boolean isFunctionConfig() {
        return _isFunctionConfig;
    }



    public SourceFile getSourceFile() {
        // Can be null
        return _symbols.getSourceFile();
    }

    public void setVirtual(boolean isVirtual) {
        _isVirtual = isVirtual;
    }

    public boolean isVirtual() {
        return _isVirtual;
    }

    /**
     * Falls back to the string "Ext.Base" when neither the constructor nor an "extend" property
     * supplied a name.
     */
    public String getBaseClassName() {
        if (_extendName != null) {
            return _extendName;
        }
        return "Ext.Base";
    }

    /**
     * Get the name space from a given class name.
     * @param className to find the name space for
     * @return the namespace
     */
    public static String getNamespace(String className) {
        // Splits on literal dots and rejoins all but the last part: "Ext.panel.Panel" gives
        // "Ext.panel", and a name without dots gives an empty string.
        String[] packages = className.split("\\.");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < packages.length - 1; i++) {
            if (sb.length() > 0) {
                sb.append(".");
            }
            sb.append(packages[i]);
        }
        return sb.toString();
    }

    /**
     * Get the short name from a given fully qualified class name.
     * @param fullName of a class
     * @return the short name
     */
    public static String getShortName(String fullName) {
        // Takes the text after the last dot: "Ext.panel.Panel" gives "Panel", and a name without
        // dots is returned whole.
        String[] packages = fullName.split("\\.");
        return packages[packages.length - 1];
    }

    /**
     * The constructor's base class is applied first, so an "extend" property later in the literal
     * replaces _extendName, yet both names stay in _classRequires and as references. Property
     * names pick the handler; anything unrecognized becomes a member. _currentPropertyName is kept
     * current so tag callbacks know which property they belong to.
     */
    protected void processObjLiteral(ObjectLiteral obj) {
        _configLiteral = obj;

        if (_baseCls != null) {
            _extendName = _baseCls;
            addReference(_baseCls, ReferenceType.ClassExtend, null);
            _classRequires.add(_baseCls);
        }
        for (ObjectProperty prop : obj.getElements()) {
            BaseNode nameNode = prop.getLeft();
            _currentPropertyName = AstUtil.resolveName(nameNode);
            if ("extend".equals(_currentPropertyName)) {
                _extendName = AstUtil.resolveName(prop.getRight());
                addReference(_extendName, ReferenceType.ClassExtend, prop.getRight());
                _classRequires.add(_extendName);
            }
            else if ("mixins".equals(_currentPropertyName)) {
                initMixins(prop);
            }
            else if ("requires".equals(_currentPropertyName)) {
                initRequires(prop);
            }
            else if ("uses".equals(_currentPropertyName)) {
                initUses(prop);
            }
            else if ("override".equals(_currentPropertyName)) {
                _overrideNode = prop.getRight();
                // The override value must be a string literal; AstUtil.cast is relied on to reject
                // any other node.
                _overrideName = AstUtil.cast(_overrideNode, StringLiteral.class).getValue();
                _isOverride = true;
            }
            else if ("alternateClassName".equals(_currentPropertyName)) {
                initAlternates(prop);
            }
            else if ("alias".equals(_currentPropertyName)) {
                initAliases(prop);
            }

            else if ("xtype".equals(_currentPropertyName)) {
                initXTypes(prop);
            }

            else if ("privates".equals(_currentPropertyName)) {
                // Properties inside a "privates" object are registered as ordinary members; a
                // non-object value is ignored.
                BaseNode pRight = prop.getRight();
                if (pRight instanceof ObjectLiteral) {
                    ObjectLiteral configs = (ObjectLiteral)pRight;
                    for (ObjectProperty p : configs.getElements()) {
                        addMember(p);
                    }
                }
            }

            else if ("singleton".equals(_currentPropertyName)) {
                BaseNode node = prop.getRight();
                try {
                   // Any value that is not a string literal or a boolean keyword is treated as
                   // "false"; a string such as "yes" that Converter cannot turn into a Boolean is
                   // rethrown as ExParse with the escaped source.
                   String value = "false";
                   if (node instanceof StringLiteral) {
                       value = ((StringLiteral)node).getValue();
                   }
                   else if (node instanceof KeywordLiteral) {
                       KeywordLiteral lit = (KeywordLiteral)node;
                       if (lit.isBooleanLiteral()) {
                           value = lit.getValue();
                       }
                   }
                   _isSingleton = Converter.convert(value, Boolean.class);
                }
                catch(Exception e) {
                    throw new ExParse(e, "Unable to parse {0} to boolean", StringUtil.escapeForLogging(AstUtil.toSource(node)));
                }

            }

            else if (_configNames.contains(_currentPropertyName)) {
                // Each of the config block names in _configNames is flattened into _configs. A
                // name repeated across blocks keeps the last ClassConfig, and a block whose value
                // is not an object literal is skipped.
                BaseNode right = prop.getRight();
                if (right instanceof ObjectLiteral) {
                    ObjectLiteral configs = (ObjectLiteral)right;
                    for (ObjectProperty p : configs.getElements()) {
                        _currentPropertyName = AstUtil.resolveName(p.getLeft());
                        // Directives run with _currentPropertyName set to the inner config name,
                        // so an auto-dependency tag is filed under that config rather than under
                        // the block name.
                        processDirectives(p);
                        BaseNode value = p.getRight();
                        ClassConfig config = new ClassConfig(this, _currentPropertyName, value);
                        _configs.put(_currentPropertyName, config);
                        p.setMember(config);
                    }
                }
            }

            else {
                addMember(prop);
            }
        }
        // Cleared so a tag callback arriving after parsing is not filed under the last property.
        _currentPropertyName = null;
        // Aliases end up in alphabetical order, while _xtypes keeps source order, which is what
        // getXType relies on.
        Collections.sort(_classAliases);
    }

    /**
     * A function value becomes a ClassMethod and anything else a ClassProperty. A repeated name
     * replaces the earlier member, and the entry keeps its original position in the LinkedHashMap.
     */
    private void addMember(ObjectProperty prop) {
        BaseNode right = prop.getRight();
        String name = AstUtil.resolveName(prop.getLeft());
        _currentPropertyName = name;
        ClassMember element;
        if (right instanceof FunctionNode) {
            element = new ClassMethod(this, name, right);
        }
        else {
            element = new ClassProperty(this, name, right);
        }
        prop.setMember(element);
        _members.put(name, element);
        processDirectives(prop);
    }

    /**
     * Only comments that Tag.detect accepts are parsed into a Note; visiting the note dispatches
     * its tags back to this class's Tag.Visitor methods.
     */
    private void processDirectives(BaseNode node) {
        List<Comment> comments = node.getComments();
        if (comments != null) {

            for (Comment comment : comments) {
                String text = comment.getValue();
                if (Tag.detect(text)) {
                    Note note = comment.getNote();
                    note.visit(this);
                }
            }
        }
    }

    @Override
    public void onAutoDependency(Tag tag) {
        String json = tag.getType();
        if (json != null) {
            json = "{" + json + "}";
            AutoDependency dep = JsonUtil.fromJson(json, AutoDependency.class);
            dep.setPropertyName(_currentPropertyName);
            dep.setClassName(getClassName());

            if (!_detectedAutoDependencies.containsKey(_currentPropertyName)) {
                _detectedAutoDependencies.put(_currentPropertyName, dep);
            }
        }
    }

    /**
     * Loaded once from the framework environment reached through the source file's scope and
     * compiler context. If the context or environment is missing, or the loader returns null, an
     * empty map is cached instead. clearCaches does not reset it.
     */
    public Map<String, AutoDependency> getFrameworkAutoDependencies() {
        if (_frameworkAutoDependencies == null) {
            SourceFile sf = getSourceFile();
            ClassPathScope scope = sf.getScope();
            CompilerContext ctx = scope.getCompilerContext();
            BuildEnvironment env = null;
            if (ctx != null) {
                env = ctx.getBuildEnvironment();
            }
            if (env != null) {
                env = env.getFrameworkEnvironment();
            }
            if (env != null) {
                _frameworkAutoDependencies = (((FrameworkEnvironment)env).loadAutoDepedencies(getClassName()));
            }
            if (_frameworkAutoDependencies == null) {
                _frameworkAutoDependencies = new HashMap<String, AutoDependency>();
            }
        }
        return _frameworkAutoDependencies;
    }

    public Map<String, AutoDependency> getDetectedAutoDependencies() {
        return _detectedAutoDependencies;
    }

    /**
     * A non-object config is treated as a factory function. When no returning object literal is
     * found, processObjLiteral is not called.
     */
    private void processConfig(BaseNode config) {
        ObjectLiteral objLiteral = null;
        if (config instanceof ObjectLiteral) {
            objLiteral = (ObjectLiteral)config;
            processObjLiteral(objLiteral);
        }
        else {
            _isFunctionConfig = true;
            FunctionNode functionNode = getConfigFunctionNode(config);
            if (functionNode != null) {
                objLiteral = getFunctionReturnLiteral(functionNode);
                if (objLiteral != null) {
                    processObjLiteral(objLiteral);
                }
            }
        }
    }

    /**
     * addAlias and addXtype call each other, and the two guard sets end the recursion. Example:
     * addAlias("widget.grid") records the alias and calls addXtype("grid"), which records the
     * xtype and calls addAlias("widget.grid"), which is already in the set and stops. Aliases
     * without the "widget." prefix create no xtype.
     */
    private void addAlias(String alias) {
        if (_classAliasesSet.add(alias)) {
            _classAliases.add(alias);
            if (alias.startsWith("widget.")) {
                addXtype(alias.substring(7));
            }
        }
    }

    private void addXtype(String xtype) {
        if (_classXtypesSet.add(xtype)) {
            _xtypes.add(xtype);
            addAlias("widget." + xtype);
        }
    }

    /**
     * Set the aliases from parse result
     * @param alias
     */
    private void initAliases(ObjectProperty alias) {
        if (alias != null) {
            BaseNode als = alias.getRight();
            if (als instanceof ArrayLiteral) {
                for (BaseNode el : ((ArrayLiteral)als).getElements()) {
                    String aliasStr = AstUtil.cast(el, StringLiteral.class).getValue();
                    addAlias(aliasStr);
                }
            }
            else if (als instanceof StringLiteral) {
                String aliasStr = ((StringLiteral)als).getValue();
                addAlias(aliasStr);
            }
            else {
                // should never get here, means unexpected class node type
                CompilerMessage.UnexpectedNodeType.log(als, "Expected String or Array");
            }
        }
    }

    /**
     * Set the alternate classNames from parse result
     * @param alternates
     */
    private void initAlternates(ObjectProperty alternates) {
        // Unlike aliases, alternate names are neither deduplicated nor sorted.
        if (alternates != null) {
            BaseNode alt = alternates.getRight();
            if (alt instanceof ArrayLiteral) {
                for (BaseNode el : ((ArrayLiteral)alt).getElements()) {
                    _classAlternates.add(AstUtil.cast(el, StringLiteral.class).getValue());
                }
            }
            else if (alt instanceof StringLiteral) {
                _classAlternates.add(((StringLiteral)alt).getValue());
            }
            else {
                // should never get here, means unexpected class node type
                CompilerMessage.UnexpectedNodeType.log(alt, "Expected String or Array");
            }
        }
    }

    /**
     * Set the xtype from parse result
     * @param prop
     */
    private void initXTypes(ObjectProperty prop) {
        // Each xtype also yields a "widget."-prefixed alias through addXtype, so the xtype and
        // alias lists stay mutually consistent.
        BaseNode node = prop.getRight();
        if (node instanceof StringLiteral) {
            String xtypeStr = ((StringLiteral)node).getValue();
            addXtype(xtypeStr);
        }
        else if (node instanceof ArrayLiteral) {
            ArrayLiteral array = (ArrayLiteral)node;
            for (BaseNode n : array.getElements()) {
                String xtypeStr = AstUtil.cast(n, StringLiteral.class).getValue();
                addXtype(xtypeStr);
            }
        }
        else {
            // should never get here, means unexpected class node type
            CompilerMessage.UnexpectedNodeType.log(node, "Expected String or Array");
        }
    }

    /**
     * @return the name of the overridden class (if any)
     */
    public String getOverride() {
        return _overrideName;
    }

    public ClassDefinition getOverrideTarget() {
        return _overrideTarget;
    }

    public void setOverrideTarget(ClassDefinition target) {
        _overrideTarget = target;
    }

    /**
     * @return the first declaration of the xtype
     */
    public String getXType() {
        if (_xtypes.isEmpty()) {
            return null;
        }
        return _xtypes.get(0);
    }

    /**
     * Returns null without registering anything when the symbols have no source file; callers
     * check for that before using the reference.
     */
    private Reference addReference(String name, ReferenceType type, BaseNode node) {
        SourceFile sf = getSourceFile();
        if (sf != null) {
            Reference dr = new Reference(name, type, sf, node);
            _symbols.addReference(dr);
            return dr;
        }
        return null;
    }

    /**
     * Array elements that are not string literals are skipped silently. Each reference records the
     * element node and also the whole requires property through setReferenceNode.
     */
    public void initRequires(ObjectProperty requires) {
        if (requires != null) {
            BaseNode req = requires.getRight();
            if (req instanceof ArrayLiteral) {
                for (BaseNode el : ((ArrayLiteral)req).getElements()) {
                    if (el instanceof StringLiteral) {
                        String reqName = AstUtil.cast(el, StringLiteral.class).getValue();
                        _classRequires.add(reqName);

                        Reference ref = addReference(reqName, ReferenceType.ClassRequire, el);
                        if (ref != null) {
                            ref.setReferenceNode(requires);
                        }
                    }
                }
            }
            else if (req instanceof StringLiteral) {
                String reqName = ((StringLiteral)req).getValue();
                _classRequires.add(reqName);
                Reference ref = addReference(reqName, ReferenceType.ClassRequire, req);
                if (ref != null) {
                    ref.setReferenceNode(requires);
                }
            }
            else {
                // should never get here, means unexpected class node type
                CompilerMessage.UnexpectedNodeType.log(req, "Expected String or Array");
            }
        }
    }

    /**
     * Unlike initRequires, every array element goes through AstUtil.cast, so non-string elements
     * are not skipped.
     */
    public void initUses(ObjectProperty uses) {
        if (uses != null) {
            BaseNode useCls = uses.getRight();
            if (useCls instanceof ArrayLiteral) {
                for (BaseNode el : ((ArrayLiteral)useCls).getElements()) {
                    String useName = AstUtil.cast(el, StringLiteral.class).getValue();
                    _classUses.add(useName);

                    Reference ref = addReference(useName, ReferenceType.ClassUses, el);
                    if (ref != null) {
                        ref.setReferenceNode(uses);
                    }
                }
            }
            else if (useCls instanceof StringLiteral) {
                String useName = ((StringLiteral)useCls).getValue();
                _classUses.add(useName);

                Reference ref = addReference(useName, ReferenceType.ClassUses, useCls);
                if (ref != null) {
                    ref.setReferenceNode(uses);
                }
            }
            else {
                // should never get here, means unexpected class node type
                CompilerMessage.UnexpectedNodeType.log(useCls, "Expected String or Array");
            }
        }
    }

    /**
     * The array form accepts string literals or dotted PropertyGet names and skips anything else.
     * The object form sets _namedMixins, ignores the keys and uses each value's resolved name.
     * _classMixins is a LinkedHashSet, so a repeated name is kept once.
     */
    public void initMixins(ObjectProperty mixins) {
        if (mixins != null) {
            BaseNode mixin = mixins.getRight();
            if (mixin instanceof ArrayLiteral) {
                for (BaseNode el : ((ArrayLiteral)mixin).getElements()) {
                    String mname = null;
                    if (el instanceof StringLiteral) {
                        mname = ((StringLiteral)el).getValue();
                    }
                    else if (el instanceof PropertyGet) {
                        mname = AstUtil.resolveName(el);
                    }
                    if (mname != null) {
                        _classMixins.add(mname);
                        addReference(mname, ReferenceType.ClassMixin, el);
                    }
                }
            }
            else if (mixin instanceof ObjectLiteral) {
                _namedMixins = true;
                for (ObjectProperty el : ((ObjectLiteral)mixin).getElements()) {
                    String mname = AstUtil.resolveName(el.getRight());
                    _classMixins.add(mname);
                    addReference(mname, ReferenceType.ClassMixin, el.getRight());
                }
            }
            else {
                // should never get here, means unexpected class node type
                CompilerMessage.UnexpectedNodeType.log(mixin, "Expected Array or Object");
            }
        }
    }
    /**
     * @return the alternateClassNames
     */
    public List<String> getAlternateClassNames() {
        return _classAlternates;
    }

    /**
     * @return the aliases
     */
    public List<String> getAliases() {
        return _classAliases;
    }

    /**
     * @return the mixins
     */
    public Set<String> getMixins() {
        return _classMixins;
    }

    /**
     * @return the requires
     */
    public List<String> getRequires() {
        return _classRequires;
    }

    /**
     * @return the uses
     */
    public List<String> getUses() {
        return _classUses;
    }

    /**
     * Gives the same content as getLocalXTypes, copied into a fresh list.
     */
    public List<String> getShallowXTypes() {
        List<String> xtypes = new ArrayList<String>();
        if (_xtypes != null) {
            xtypes.addAll(getLocalXTypes());
        }
        return xtypes;
    }

    /**
     * A LinkedHashSet keeps the first occurrence of each xtype in the traversal order that the
     * private overload produces.
     */
    public List<String> getAllXTypes() {
        Set<String> allXtypes = new LinkedHashSet<String>();
        getAllXTypes(allXtypes);
        return new ArrayList<String>(allXtypes);
    }

    /**
     * Copies through a HashSet, which removes duplicates but does not keep declaration order.
     */
    public List<String> getLocalXTypes() {
        Set<String> localXtypes = new HashSet<String>();
        if (_xtypes != null) {
            localXtypes.addAll(_xtypes);
        }
        return new ArrayList<String>(localXtypes);
    }


    /**
     * Every hierarchy xtype is given the "widget." prefix unless it already has it; only this
     * class's own aliases are appended after them.
     */
    public List<String> getAllAliases() {
        List<String> xtypes = getAllXTypes();
        List<String> aliases = getAliases();
        List<String> all = new ArrayList<String>();
        for (String xtype : xtypes) {
            if (!xtype.startsWith("widget.")) {
                all.add("widget." + xtype);
            }
            else {
                all.add(xtype);
            }
        }
        for (String als : aliases) {
            all.add(als);
        }
        return all;
    }

    public List<String> getLocalAliases() {
        List<String> xtypes = getLocalXTypes();
        List<String> aliases = getAliases();
        List<String> all = new ArrayList<String>();
        for (String xtype : xtypes) {
            if (!xtype.startsWith("widget.")) {
                all.add("widget." + xtype);
            }
            else {
                all.add(xtype);
            }
        }
        for (String als : aliases) {
            all.add(als);
        }
        return all;
    }

    /**
     * Visits the base class chain first, then mixins in insertion order, then this class, so
     * ancestor xtypes come ahead of local ones.
     */
    private void getAllXTypes(Set<String> xtypes) {
        if (getBaseClass() != null) {
            getBaseClass().getAllXTypes(xtypes);
        }
        for (ClassDefinition def : _mixedInClasses) {
            def.getAllXTypes(xtypes);
        }
        if (_xtypes != null) {
            xtypes.addAll(_xtypes);
        }
    }

    /**
     * Matches on this class's name or, recursively, on any mixin or base class. Example: a class
     * mixing in "Ext.Mixin" answers true for "Ext.Mixin".
     */
    public boolean isInstanceOf(String className) {
        if (getClassName().equals(className)) {
            return true;
        }

        // See if any of my base classes match
        for (ClassDefinition base : this.getAllBaseClasses()) {
            if (base.isInstanceOf(className)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Replace the value returned by the function's trailing return statement
     * @param func
     * @param node
     * @return the function, or null if it does not end with a return statement
     */
    public static BaseNode setFunctionReturnLiteral(FunctionNode func, BaseNode node) {
        BaseNode last = ((Block)func.getBody()).getElements().get(((Block)func.getBody()).getElements().size() - 1);
        boolean hasRetLiteral = false;
        ReturnStatement retStatement = null;
        if (last instanceof ReturnStatement) {
            hasRetLiteral = true;
            retStatement = (ReturnStatement)last;
        }

        if (!hasRetLiteral) {
            return null;
        }
        else if (retStatement != null) {
            retStatement.setReturnValue(node);
        }
        return func;
    }

    /**
     * Recognizes (function(){...}()), function(){...}(), (function(){...})() and a bare function
     * node; any other shape returns null.
     */
    public static FunctionNode getConfigFunctionNode(BaseNode config) {
        FunctionNode ret = null;
        if (config instanceof ParenthesizedExpression) {
            ParenthesizedExpression parent = (ParenthesizedExpression)config;
            BaseNode expr = parent.getExpression();
            if (expr instanceof FunctionCall) {
                FunctionCall fcall = (FunctionCall)expr;
                BaseNode target = fcall.getTarget();
                if (target instanceof FunctionNode) {
                    ret = (FunctionNode)target;
                }
            }
        }
        else if (config instanceof FunctionCall) {
            FunctionCall fcall = (FunctionCall)config;
            BaseNode target = fcall.getTarget();
            if (target instanceof FunctionNode) {
                ret = (FunctionNode)target;
            }
            else if (target instanceof ParenthesizedExpression) {
                ParenthesizedExpression parent = (ParenthesizedExpression)target;
                BaseNode expr = parent.getExpression();
                if (expr instanceof FunctionNode) {
                    ret = (FunctionNode)expr;
                }
            }
        }
        else if (config instanceof FunctionNode){
            ret = (FunctionNode)config;
        }
        return ret;
    }

    /**
     * Only the last statement counts, and only a return whose value is an object literal; an
     * earlier return or a returned variable yields null.
     */
    public static ObjectLiteral getFunctionReturnLiteral(FunctionNode func) {
        ObjectLiteral ret = null;
        BaseNode last = ((Block)func.getBody()).getElements().get(((Block)func.getBody()).getElements().size() - 1);
        if (last instanceof ReturnStatement) {
            ReturnStatement retStatement = (ReturnStatement)last;
            BaseNode val = retStatement.getReturnValue();
            if (val instanceof ObjectLiteral) {
                ret = (ObjectLiteral)val;
            }
        }
        return ret;
    }

    /**
     * Find a member by name only in the local scope
     * @param name
     * @return Member, if found.
     */
    public ClassMember getLocalMember(String name) {
        ClassMember member = _overrides.get(name);
        if (member == null) {
            member = _members.get(name);
        }
        return member;
    }

    /**
     * Lookup order is local members, then the extended class chain, then the override target;
     * mixins are not searched here.
     */
    public ClassMember getMember(String name) {
        ClassMember member = getLocalMember(name);
        if (member == null) {
            if (getBaseClass() != null) {
                member = getBaseClass().getMember(name);
            }
        }
        if (member == null) {
            if (_overrideName != null) {
                member = getOverrideTarget().getMember(name);
            }
        }

        return member;
    }

    /**
     * Returns a fresh copy with _overrides written last, so they win on name clashes just as in
     * getLocalMember.
     */
    public Map<String, ClassMember> getLocalMembers() {
        Map<String, ClassMember> members = new HashMap<String, ClassMember>();
        members.putAll(_members);
        members.putAll(_overrides);
        return members;
    }

    /**
     * Return the config members
     * @return the config members
     */
    public synchronized Map<String, ClassMember> getClassConfigs() {
        if (_actualConfigs == null) {
            _actualConfigs = new HashMap<String, ClassMember>();
            _actualConfigs.putAll(_configs);

            Map<String, AutoDependency> deps = getScopeAutoDependencies();
            for (String name : deps.keySet()) {
                if (_members.containsKey(name)) {
                    ClassMember member = _members.get(name);
                    ClassConfig config = new ClassConfig(this, member.getName(), member.getNode());
                    _actualConfigs.put(name, config);
                }
            }
        }
        return _actualConfigs;
    }

    /**
     * Return the config members for this class and all of its known ancestors.
     * @return the config members for this class hierarchy
     */
    public synchronized Map<String, ClassMember> getConfigs() {
        if (_fullConfigs == null) {
            _fullConfigs = new HashMap<String, ClassMember>();
            for (ClassDefinition base : getAllBaseClasses()) {
                _fullConfigs.putAll(base.getConfigs());
            }

            _fullConfigs.putAll(getClassConfigs());

            for (Map.Entry<String, ClassMember> entry : _members.entrySet()) {
                String name = entry.getKey();
                if (_fullConfigs.containsKey(name) && !_actualConfigs.containsKey(name)) {
                    ClassMember member = entry.getValue();
                    ClassConfig config = new ClassConfig(this, member.getName(), member.getNode());
                    _actualConfigs.put(name, config);

                    _fullConfigs.put(name, config);
                }
            }

        }
        return _fullConfigs;
    }

    /**
     * @return Class Members
     */
    public Map<String, ClassMember> getClassMembers() {
        return _members;
    }

    /**
     * @return Members for this class and all members of it's known heirarchy
     */
    public synchronized Map<String, ClassMember> getMembers() {
        if (_fullMembers == null) {
            _fullMembers = new HashMap<String, ClassMember>();
            for (ClassDefinition base : getAllBaseClasses()) {
                _fullMembers.putAll(base.getMembers());
            }

            for (Map.Entry<String, ClassMember> entry : getClassMembers().entrySet()) {
                String key = entry.getKey();
                ClassMember value = entry.getValue();
                if (_fullMembers.containsKey(key)) {
                    value.setSuperMember(_fullMembers.get(key));
                }
                _fullMembers.put(key, value);
            }

            _fullMembers.putAll(getConfigs());
        }
        return _fullMembers;
    }

    /**
     * Mixins are listed in reverse insertion order with the extended class last. Example: mixins
     * [A, B] and extend C give [B, A, C]. Because callers merge with putAll in this order, earlier
     * mixins win over later ones and the extended class wins over all of them.
     */
    public synchronized List<ClassDefinition> getAllBaseClasses() {
        if (_allBases == null) {
            List<ClassDefinition> bases = new ArrayList<ClassDefinition>();
            for (ClassDefinition mixin : CollectionUtil.wrap(getMixedInClasses()).reverse()) {
                bases.add(mixin);
            }
            if (getBaseClass() != null) {
                bases.add(getBaseClass());
            }
            _allBases = bases;
        }
        return _allBases;
    }


    /**
     * Collects the names each own config generates and, for classes descending from "Ext.Mixin",
     * the keys of mixinConfig.on when both values are object literals.
     */
    public synchronized Set<String> getUnderrides() {
        if (_underrides == null) {
            // Collect the names generated by the configs
            Set<String> underrides = new HashSet<String>();
            for (ClassConfig config : _configs.values()) {
                config.addGeneratedNames(underrides);
            }

            // If this class is an Ext.Mixin, add the keys of its
            // mixinConfig 'on' hooks as underrides.
            ClassMember mixConfig = _members.get("mixinConfig");
            if (isInstanceOf("Ext.Mixin") && mixConfig != null) {
                BaseNode value = mixConfig.getNode();
                if (value instanceof ObjectLiteral) {
                    Map<String, BaseNode> props = AstUtil.getObjectProperties((ObjectLiteral)value);
                    BaseNode on = props.get("on");
                    if (on != null && on instanceof ObjectLiteral) {
                        Map<String, BaseNode> hooks = AstUtil.getObjectProperties((ObjectLiteral)on);
                        underrides.addAll(hooks.keySet());
                    }
                }
            }
            _underrides = underrides;
        }
        return _underrides;
    }

    /**
     * Union of every ancestor's underrides with this class's own, cached until clearCaches.
     */
    public synchronized Set<String> getAllUnderrides() {
        if (_allUnderrides == null) {
            _allUnderrides = new HashSet<String>();
            for (ClassDefinition base : getAllBaseClasses()) {
                _allUnderrides.addAll(base.getAllUnderrides());
            }
            _allUnderrides.addAll(getUnderrides());
        }
        return _allUnderrides;
    }

    /**
     * Sorted at the end of processObjLiteral; _classAliasesSet beside it blocks duplicates and
     * ends the addAlias and addXtype recursion.
     */
    private List<String> _classAliases = new ArrayList<String>();
    private Set<String> _classAliasesSet = new HashSet<String>();
    private Set<String> _classXtypesSet = new HashSet<String>();
    private List<String> _classAlternates = new ArrayList<String>();
    private Set<String> _classMixins = new LinkedHashSet<String>();
    private List<String> _classRequires = new ArrayList<String>();
    private List<String> _classUses = new ArrayList<String>();
    private String _processedConfig = "";
    private ObjectLiteral _configLiteral;
    private boolean _isVirtual = false;
    private boolean _isFunctionConfig = false;
    private ClassDefinition _overrideTarget;

    private static final String PATH_SEGMENT_OVERRIDES = "overrides";
    private static final String PATH_SEGMENT_LOCALE = "locale";

    private String _detectedApplicationName;
    private Map<String, AutoDependency> _frameworkAutoDependencies;
    private Map<String, AutoDependency> _detectedAutoDependencies = new LinkedHashMap<String, AutoDependency>();
    private Map<String, AutoDependency> _scopeAutoDependencies = new LinkedHashMap<String, AutoDependency>();
    /**
     * Names the property being parsed so onAutoDependency can key what it finds; null outside
     * parsing.
     */
    private String _currentPropertyName;

    private DefineType _type;
    private ClassDefinition _baseClass;
    /**
     * Insertion order decides the merge order in getAllBaseClasses and getAllXTypes.
     */
    private Set<ClassDefinition> _mixedInClasses = new LinkedHashSet<ClassDefinition>();
    private String _extendName;
    private String _overrideName;
    private BaseNode _overrideNode;
    private boolean _isSingleton;
    private boolean _isOverride;
    private SourceFileSymbols _symbols;
    private Map<String, Boolean> _ignoredNamespaces = new HashMap<String, Boolean>();
    private List<String> _xtypes = new ArrayList<String>();
    /**
     * Base class name passed to the constructor; applied before any "extend" property is read.
     */
    private String _baseCls;
    private Map<String, ClassMember> _members = new LinkedHashMap<String, ClassMember>();
    private Map<String, ClassMember> _overrides = new LinkedHashMap<String, ClassMember>();
    private Map<String, ClassConfig> _configs = new LinkedHashMap<String, ClassConfig>();
    /**
     * Property names whose object-literal values are flattened into _configs instead of becoming
     * members.
     */
    private List<String> _configNames = new ArrayList<String>() {{
        add("config");
        add("cachedConfig");
        add("renderConfig");
        add("beforeRenderConfig");
    }};

    /**
     * Lazy caches, each null until its getter builds it and reset by clearCaches when links
     * change.
     */
    private Map<String, ClassMember> _fullMembers = null;
    private Map<String, ClassMember> _fullConfigs = null;
    private Map<String, ClassMember> _actualConfigs = null;
    private List<ClassDefinition> _allBases = null;
    private Set<String> _underrides;
    private Set<String> _allUnderrides;

    /**
     * Back-links kept by setBaseClass, addMixin and removeMixin so replaceUsages can find
     * dependents without a global search.
     */
    private Set<ClassDefinition> _extendedBy = new LinkedHashSet<>();
    private Set<ClassDefinition> _mixedInBy = new LinkedHashSet<>();
    private boolean _namedMixins = false;
}
