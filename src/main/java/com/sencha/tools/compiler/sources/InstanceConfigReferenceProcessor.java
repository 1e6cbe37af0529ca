/*
 * Finds the class that each object-literal instance config creates and records "Auto" references
 * on the source file for the classes that config pulls in. The class comes from an
 * xclass/xtype/ftype/ptype property or from a caller-supplied default. The config's properties are
 * then matched against the auto-dependencies declared by that class and all its base classes.
 * Matching properties are resolved to class names, which can recurse into nested configs; all
 * other local properties go to the ReferenceVisitor. Two stacks hold the traversal state:
 * _configStack tracks the configs currently open, and _loopDefs tracks the inheritance chain being
 * expanded.
 */
package com.sencha.tools.compiler.sources;

import com.sencha.exceptions.ExBuild;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.CompilerMessage;
import com.sencha.tools.compiler.ast.AstUtil;
import com.sencha.tools.compiler.ast.js.ArrayLiteral;
import com.sencha.tools.compiler.ast.js.BaseNode;
import com.sencha.tools.compiler.ast.js.KeywordLiteral;
import com.sencha.tools.compiler.ast.js.ObjectLiteral;
import com.sencha.tools.compiler.ast.js.ObjectProperty;
import com.sencha.tools.compiler.ast.js.StringLiteral;
import com.sencha.tools.compiler.sources.types.AutoDependency;
import com.sencha.tools.compiler.sources.types.ClassDefinition;
import com.sencha.util.CollectionUtil;
import com.sencha.util.ObjectUtil;
import com.sencha.util.Pair;
import com.sencha.util.StringUtil;
import com.sencha.util.functional.Action;
import com.sencha.util.functional.Func;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.slf4j.Logger;

class InstanceConfigReferenceProcessor {
	private static final Logger _logger = SenchaLogManager.getLogger();
	private ReferenceVisitor _visitor;
    /**
     * Maps each type-selecting property to the alias prefix put before its value: xtype 'grid'
     * gives "widget.grid", and xclass uses its value unchanged as a class name. Insertion order
     * sets precedence, so a config holding both xclass and xtype is typed by xclass.
     */
    private final static Map<String, String> _propNameMap = new LinkedHashMap<String, String>();
    /**
     * Pairs each of the same four property names with a reference type, in the same order as
     * _propNameMap.
     */
    private final static Map<String, ReferenceType> _refTypeMap = new LinkedHashMap<String, ReferenceType>();
    
    /**
     * Holds the configs now being processed, outermost at index 0. A config is pushed before its
     * auto-dependencies are processed and popped afterwards. The stack stops re-entry into the
     * same literal and supplies the root class name and the detected application name for nested
     * lookups.
     */
    private final Stack<InstanceConfig> _configStack = new Stack<InstanceConfig>();
    
    static {
		_propNameMap.put("xclass", "");
		_propNameMap.put("xtype", "widget.");
		_propNameMap.put("ftype", "feature.");
		_propNameMap.put("ptype", "plugin.");

		_refTypeMap.put("xclass", ReferenceType.XClassReference);
		_refTypeMap.put("xtype", ReferenceType.XTypeReference);
		_refTypeMap.put("ftype", ReferenceType.FTypeReference);
		_refTypeMap.put("ptype", ReferenceType.PTypeReference);
    }
    
    public InstanceConfigReferenceProcessor(ReferenceVisitor visitor) {
    	_visitor = visitor;
    }
    
    /**
     * Returns the full class name and the value node of the first type property present, in
     * _propNameMap order. Returns null if no such property exists or its value does not resolve to
     * a non-empty name, for example a variable instead of a string.
     */
    private Pair<String, BaseNode> detectClassName(InstanceConfig config, SourceFile file) {
    	Map<String, InstanceConfig.InstanceConfigMember> props = config.getValues();
    	String propName = null;
    	
    	for (String prop : _propNameMap.keySet()) {
    		if (props.containsKey(prop)) {
    			propName = prop;
    			break;
    		}
    	}
    	
    	InstanceConfig.InstanceConfigMember member = props.get(propName);
    	BaseNode propVal = member != null ? member.getNode() : null;
    	String rhs = AstUtil.resolveName(propVal);
    	if (!StringUtil.isNullOrEmpty(rhs)) {    		
    		String cname = StringUtil.formatString("%s%s", _propNameMap.get(propName), rhs);
    		return new Pair<String, BaseNode>(cname, propVal);
    	}

    	// Logs only when a type property was present but its value could not be resolved; a config
    	// with no type property stays silent.
    	if (!StringUtil.isNullOrEmpty(propName) && _logger.isDebugEnabled()) {
    		int lineNo = -1;
    		int position = -1;
    		
    		if (propVal != null) {
    			lineNo = propVal.getLine();
    			position = propVal.getPosition();
    		}
    		
        	Object[] debugProps = new Object[] { propName, file.getCanonicalPath(), lineNo, position };
        	_logger.debug("found property named '{}' at {} : {} : {}, but value was not convertable to a string", debugProps);
    	}
    	return null;
    }  
    
    /**
     * The chain of class definitions that getClassDefinitions is expanding right now, used to
     * detect a class that is, directly or indirectly, its own base class.
     */
    private Stack<ClassDefinition> _loopDefs = new Stack<ClassDefinition>();
    
    /**
     * Returns the class and every base class, with ancestors before the classes that extend them.
     * For C extends B extends A, the result is A, B, C. The LinkedHashSet drops repeats and keeps
     * each definition's first position.
     */
    private Collection<ClassDefinition> getClassDefinitions(final String className, ClassPathScopeSymbols symbols) {
        Set<ClassDefinition> definitions = new LinkedHashSet<ClassDefinition>();
        ClassDefinition def = symbols.getClassForName(className);
        
        // The class is already on the chain, so the inheritance loops. The message lists the whole
        // chain, one "name : path" per line joined by " -> ", ending with the repeated class. The
        // chain is cleared before throwing so that later calls start empty.
        if (_loopDefs.contains(def)) {
        	String message = CollectionUtil.wrap(_loopDefs).transform(new Func<ClassDefinition, String>() {
        		@Override
				public String map(ClassDefinition classDefinition) {
					return classDefinition.getClassName() + " : " + classDefinition.getSourceFile().getCanonicalPath();
				}        		
			}).append(new String[] { def.getClassName() + " : " + def.getSourceFile().getCanonicalPath() }).join(" -> \n");
        	message = " \n" + message;
        	_logger.error(message);
        	_loopDefs.clear();
        	throw new ExBuild(message);
        }
        
        // The definition is pushed before its bases are expanded and popped after, so only the
        // current path is on the stack. An unknown name pushes null, adds nothing and returns an
        // empty set.
        _loopDefs.push(def);
        
        if (def != null) {
            for (ClassDefinition base : def.getAllBaseClasses()) {
                definitions.addAll(getClassDefinitions(base.getClassName(), symbols));
            }
            definitions.add(def);
        }
        
        _loopDefs.pop();
        
        return definitions;
    }
    
    /**
     * Entry point with no auto-dependency context. Requirements for the detected class therefore
     * go through the visitor's ensureCurrentFileHasRequirement, not through
     * addImplicitRequirement.
     */
    public void processInstanceConfig(String defaultClassName, ObjectLiteral config, ObjectLiteral defaults, SourceFile file, boolean isClassBody, ClassPathScopeSymbols symbols) {
    	processInstanceConfig(defaultClassName, config, defaults, file, isClassBody, null, symbols);
    }

    /**
     * A type property in the config overrides defaultClassName, and its value node becomes the
     * blame node for the reference. If the result names no known class, every property value is
     * still visited, so references nested inside an untyped config are not lost.
     */
    private void processInstanceConfig(String defaultClassName, ObjectLiteral config, ObjectLiteral defaults, SourceFile file, boolean isClassBody, AutoDependency dep, ClassPathScopeSymbols symbols) {
	    InstanceConfig instConfig = new InstanceConfig(config, defaults);
	    Pair<String, BaseNode> pair = detectClassName(instConfig, file);
	    String instanceClassName = defaultClassName;
	    BaseNode blameNode = null;	    
	    
	    if (pair != null) {
	    	instanceClassName = pair.getLeft();
	    	blameNode = pair.getRight();
	    }
	    
	    if (!processInstanceConfigForClass(instanceClassName, config, defaults, file, isClassBody, dep, symbols, blameNode)) {
	        for (ObjectProperty prop : config.getElements()) {
	            _visitor.visit(prop.getRight());
	        }
	    }
    }
    
    /**
     * Passes a null blame node, so the reference points at the config literal itself.
     */
    private boolean processInstanceConfigForClass(String className, ObjectLiteral config, ObjectLiteral defaults, SourceFile file, boolean isClassBody, AutoDependency dep, ClassPathScopeSymbols symbols) {
    	return processInstanceConfigForClass(className, config, defaults, file, isClassBody, dep, symbols, null);
    }

    /**
     * Returns false when the name is empty or does not resolve to a known class. Otherwise it
     * records the requirement and processes the class's auto-dependencies, then returns true, so
     * the caller does not visit the properties a second time.
     */
    private boolean processInstanceConfigForClass(String className, ObjectLiteral config, ObjectLiteral defaults, SourceFile file, boolean isClassBody, AutoDependency dep, ClassPathScopeSymbols symbols, BaseNode blameNode) {   	    	
    	if (StringUtil.isNullOrEmpty(className)) {
            return false;
        }

    	String resolvedClassName = symbols.resolveClassName(className);
        ClassDefinition def = symbols.getClassForName(resolvedClassName);

        if (def == null) {
            return false;
        }

        // Inside an auto-dependency, the reference is kept under the name as written, for example
        // an alias. The resolved class name is used only in the log message, and the dependency's
        // reference target decides whether anything is added.
        if (dep != null) {
        	addImplicitRequirement(resolvedClassName, className, file,
        			ObjectUtil.defaultObject(blameNode, config), dep, isClassBody, symbols);
        } else {
            // Skips the requirement when the literal is the body of the very class it names, so a
            // class does not come to require itself.
            if (!(config.getClassDefinition() != null
                    && className.equals(config.getClassDefinition().getClassName()))) {
                _visitor.ensureCurrentFileHasRequirement(className, (SymbolCache) symbols, ObjectUtil.defaultObject(blameNode, config), ReferenceType.Auto);
            }
        }

        // If we've already deeply processed this config, stop to avoid an infinite loop
        for (InstanceConfig cfg : _configStack) {
            // Compares by identity, so only the same AST literal stops recursion; a different
            // literal with equal content is processed again. Returns true because the requirement
            // above has already been recorded.
            if (cfg.getOriginalValue() == config) {
                return true;
            }
        }

        InstanceConfig instConfig = new InstanceConfig(config, defaults, def);
        
        // Pushed so that nested calls see this config as an ancestor for the loop check and for
        // root and application-name lookups; popped once its dependencies are processed.
        _configStack.push(instConfig);
        
        // Get all the base classes and calculated the auto-dependencies
        Collection<ClassDefinition> defs = getClassDefinitions(resolvedClassName, symbols);

        // Keyed by config property name, with one list entry for each class in the hierarchy that
        // declares a dependency on that property.
        Map<String, List<AutoDependency>> autodeps = getAutoDependencies(defs, symbols);

        // Generate references from the configuration lines matching the collected
        // auto-dependencies
        processAutoDependencies(instConfig, autodeps, symbols, file, isClassBody);
        
        _configStack.pop();
        
        return true;    	
    }

    /**
     * Runs every auto-dependency matching each property. The current dependency is set on the
     * config only for the length of each call. A property with no dependency is visited only if it
     * is local, which keeps a value from being visited twice.
     */
    private void processAutoDependencies(InstanceConfig config, Map<String, List<AutoDependency>> autodeps,
            ClassPathScopeSymbols symbols, SourceFile file, boolean isClassBody) {
    	Map<String, InstanceConfig.InstanceConfigMember> props = config.getValues();
        for (Map.Entry<String, InstanceConfig.InstanceConfigMember> entry : props.entrySet()) {
        	String name = entry.getKey();
        	InstanceConfig.InstanceConfigMember member = entry.getValue();
        	BaseNode value = member.getNode();
            if (autodeps.containsKey(name)) {
                for (AutoDependency dep : autodeps.get(name)) {
                	config.setCurrentDependency(dep);
                    processAutoDependency(dep, config, symbols, file, isClassBody);
                    config.setCurrentDependency(null);
                }
            } else if (member.isLocal()){
                // Note: no need to _visit the property with an overridden name to avoid double
                // processing
                _visitor.visit(value);
            }
        }
    }
    
    /**
     * Finds the value for the dependency's property, falling back to its default property. It
     * skips falsy keyword values and adds direct or required references. It then acts on the node
     * type: strings name a class, objects are configs, arrays hold items, and true turns on the
     * default type.
     */
    private void processAutoDependency(AutoDependency dep, InstanceConfig instanceConfig,
            ClassPathScopeSymbols symbols, SourceFile file, boolean isClassBody) {
    	BaseNode prop = instanceConfig.getNode(dep.getPropertyName());
        
        // Unwraps the {$value: x} form, so { $value: 'foo', ... } is treated as 'foo'.
        if (prop != null && prop instanceof ObjectLiteral) {
        	Map<String, BaseNode> vals = AstUtil.getObjectProperties((ObjectLiteral)prop);
        	if (vals.containsKey("$value")) {
        		prop = vals.get("$value");
        	}
        }
        
        if (prop == null) {
        	// The default property is read only when the primary property is missing altogether.
        	if (!StringUtil.isNullOrEmpty(dep.getDefaultPropertyName())) {
	        	prop = instanceConfig.getNode(dep.getDefaultPropertyName());
        	}
	        if (prop != null && prop instanceof ObjectLiteral) {
	        	Map<String, BaseNode> vals = AstUtil.getObjectProperties((ObjectLiteral)prop);
	        	if (vals.containsKey("$value")) {
	        		prop = vals.get("$value");
	        	}
	        }        	
        }
        
        // either the property doesn't exist or the keyword literal is not an allowed value
        if (prop == null) {
        	return;
        }

        String propVal = AstUtil.resolveName(prop);
        // Returns when the value is a keyword literal or the name "undefined", and its resolved
        // text is empty, "false", "null" or "undefined". So store: null and plugins: false add
        // nothing, while plugins: true goes on to the default-type branch below.
        if (!(!((prop instanceof KeywordLiteral || "undefined".equals(propVal)))
	        || (!StringUtil.isNullOrEmpty(propVal)
	                && !("false".equals(propVal) || "null".equals(propVal) || "undefined".equals(propVal))))) {
        	return;
        }
       
        // A direct ref replaces all further resolution: exactly one reference is added, and the
        // value is never inspected.
        if (!StringUtil.isNullOrEmpty(dep.getDirectRef())) {
        	_logger.debug("Setting direct ref {} to file {}", dep.getDirectRef(), file.getCanonicalPath());
        	this.addImplicitRequirement(dep.getClassName(), dep.getDirectRef(), file, prop, dep, isClassBody, symbols);
        	return;
        }

        // The requires are added whenever the value is usable, and the type-based handling below
        // still runs after them.
        if (dep.getRequires() != null && dep.getRequires().size() > 0) {
            for (String ref : dep.getRequires()) {
            	_logger.debug("Adding direct ref {} to file {}", ref, file.getCanonicalPath());
                this.addImplicitRequirement(dep.getClassName(), ref, file, prop, dep, isClassBody, symbols);
            }
        }

        // A string names the target class by alias or by name. The class is required and then
        // processed with an empty literal, with the string as the blame node.
        if (prop instanceof StringLiteral) {
            String alias = AstUtil.resolveName(prop);

            String fullName = resolveReferenceName(alias, instanceConfig, dep, symbols);
            if (fullName != null) {
            	addImplicitRequirement(dep.getClassName(), fullName, file, prop, dep, isClassBody, symbols);
            	processInstanceConfigForClass(fullName, new ObjectLiteral(), null, file, isClassBody, dep, symbols, prop);
            }
        } 
        else if (prop instanceof ObjectLiteral) {
            final ObjectLiteral configObj = (ObjectLiteral) prop;

	        // Treats one object literal as an instance config. Its type comes from the
	        // dependency's type property, or from the dependency's default type when that property
	        // is absent. When the default is used, typeNode is null, so the reference carries no
	        // node. An unresolvable type is reported only when debug logging is on.
	        Action<ObjectLiteral> proc = new Action<ObjectLiteral>() {
	        	@Override
	        	public void process(ObjectLiteral config) {
	        		Map<String, BaseNode> configProps = AstUtil.getObjectProperties(config);
	        		String typeRef = dep.getTypeProperty();
	        		BaseNode typeNode = configProps.get(typeRef);
	        		String defaultTypeValue = dep.getDefaultType();
	        		String alias = defaultTypeValue;
	
	        		if (typeNode != null) {
	        			alias = AstUtil.resolveName(typeNode);
	        		}
	
	        		if (StringUtil.isNullOrEmpty(alias)) {
	        			if (_logger.isDebugEnabled()) {
	        				CompilerMessage.GenericWarn.log(config, "Could not resolve '" + typeRef + "' property from object literal");
	        			}
	        			return;
	        		}
	
	        		String resolvedName = resolveReferenceName(alias, instanceConfig, dep, symbols);
	
	        		if (resolvedName != null) {
	        			addImplicitRequirement(dep.getClassName(), resolvedName, file, typeNode, dep, isClassBody, symbols);
	        			// recurse into the real definition of this item
	        			processInstanceConfigForClass(resolvedName, config, null, file, isClassBody, dep, symbols);
	        		}
	
	        	}
	        };
	
	        // In a keyed object the keys are ignored. In { a: {type: 'x'}, b: 'y' }, the value
	        // under a is processed as a config and the value under b as a class name.
	        if (dep.isKeyedObject()) {
	            // collection of objects
	            for (ObjectProperty configProp : configObj.getElements()) {
	                BaseNode rhs = configProp.getRight();
	
	                if (rhs instanceof ObjectLiteral) {
	                    proc.process((ObjectLiteral) rhs);
	                }
	
	                // string value is a full type name for generic configs, just
	                // bring it in
	                else if (rhs instanceof StringLiteral) {
	                    String alias = AstUtil.resolveName(rhs);
	                    String fullName = resolveReferenceName(alias, instanceConfig, dep, symbols);
	                    if (fullName != null) {
	                        addImplicitRequirement(dep.getClassName(), fullName, file, rhs, dep, isClassBody, symbols);
	                    	processInstanceConfigForClass(fullName, new ObjectLiteral(), null, file, isClassBody, dep, symbols);
	                    }
	                }
	            }
	        } 
	        else {
	            proc.process(configObj);
	        }
        } 
        else if (prop instanceof ArrayLiteral) {
            ArrayLiteral array = (ArrayLiteral) prop;
            
	        for (BaseNode node : array.getElements()) {
	            if (node instanceof ObjectLiteral) {
	                // The dependency names properties of the enclosing config that supply a
	                // default item class and default item config, used for every object element of
	                // the array.
	                BaseNode defName = instanceConfig.getNode(dep.getDefaultTypeProperty());
	                BaseNode defConfig = instanceConfig.getNode(dep.getDefaultProperty());
	                ObjectLiteral defaultConfig = null;
	
	                // If the resolved default names no known class, it is retried as a widget
	                // alias, so a default of 'panel' becomes "widget.panel".
	                String defaultName = symbols.resolveClassName(AstUtil.resolveName(defName));
	                if (!StringUtil.isNullOrEmpty(defaultName) && !symbols.getAllClasses().containsKey(defaultName)) {
	                	defaultName = symbols.resolveClassName("widget." + AstUtil.resolveName(defName));
	                }
	
	                if (defConfig != null && defConfig instanceof ObjectLiteral) {
	                    defaultConfig = (ObjectLiteral) defConfig;
	                }
	
	                ObjectLiteral item = (ObjectLiteral) node;
	                // Goes through processInstanceConfig so that an item's own xtype or xclass
	                // overrides the default class.
	                processInstanceConfig(defaultName, item, defaultConfig, file, isClassBody, dep, symbols);
	            } 
	            else if (node instanceof StringLiteral) {
	                String reqName = AstUtil.resolveName(node);
	                
	                // Maps the string shorthands '-', '->', ' ' and '' to the widget aliases for a
	                // separator, a fill and a spacer.
	                if (reqName != null) {
	                	if ("-".equals(reqName)) {
	                		reqName = "widget.tbseparator";
	                	}
	                	else if ("->".equals(reqName)) {
	                		reqName = "widget.tbfill";
	                	}
	                	else if (" ".equals(reqName)) {
	                		reqName = "widget.tbspacer";
	                	}
	                	else if ("".equals(reqName)) {
	                		reqName = "widget.tbspacer";
	                	}
	                }
	                
	                String resolvedName = resolveReferenceName(reqName, instanceConfig, dep, symbols);
	                
	                if (resolvedName != null) {
	                	// No reference is added here directly; processInstanceConfigForClass adds
	                	// it through dep, subject to the dependency's reference target.
	                	processInstanceConfigForClass(resolvedName, new ObjectLiteral(), null, file, isClassBody, dep, symbols);	
	                }
	            }
	        }
        } else if (("true".equals(AstUtil.resolveName(prop)))) {
        	// turn on the default
        	String refName = dep.getDefaultType();
        	
        	// A value of true turns on the dependency's default type with an empty config; with no
        	// default type, nothing is added.
        	if (!StringUtil.isNullOrEmpty(refName)) {
        		ObjectLiteral cfg = new ObjectLiteral();
        		String fullName = resolveReferenceName(refName, instanceConfig, dep, symbols);
        		
        		if (fullName != null) {
        			addImplicitRequirement(dep.getClassName(), fullName, file, prop, dep, isClassBody, symbols);
        			processInstanceConfigForClass(fullName, cfg, null, file, isClassBody, dep, symbols);
        		}

        	}
        }
        else {
        	// no node to dig into to find more references, just process
        	_visitor.visit(prop);
        }    	
    }

    /**
     * Merges the dependency maps of the given classes, in the order given (ancestors first). Map
     * keys are unique, so each class adds at most one entry per property. A property declared by
     * both A and its subclass B gives the list [A's, B's].
     */
    private Map<String, List<AutoDependency>> getAutoDependencies(Collection<ClassDefinition> classDefs, ClassPathScopeSymbols symbols) {
        Map<String, List<AutoDependency>> deps = new HashMap<String, List<AutoDependency>>();

        for (ClassDefinition def : classDefs) {
        	
            for (Map.Entry<String, AutoDependency> entry : CollectionUtil.wrap(symbols.getAutoDependencies(def).entrySet()).reverse()) {
            	String key = entry.getKey();
            	AutoDependency autodep = entry.getValue();
                if (!deps.containsKey(key)) {
                    deps.put(key, new ArrayList<AutoDependency>());
                }
                deps.get(key).add(autodep);
            }
        }

        return deps;
    }


	/**
	 * Adds a reference only when the dependency's reference target allows the current context,
	 * class body or instance. The reference has type Auto, is located at node, takes its active
	 * flag from the visitor and is registered for the file in symbols. className is used only in
	 * the debug log.
	 */
	private void addImplicitRequirement(String className, String name, SourceFile file, BaseNode node,
            AutoDependency dep, boolean isClassBody, ClassPathScopeSymbols symbols) {
        if (file == null) {
        	_logger.error("file was null");
        	return;
        }
        
        boolean addReference = false;

        // add the reference if it's valid for the reference target
        if (isClassBody && dep.getReferenceTarget().isClassBodyReference()) {
        	addReference = true;
        }
        else if (!isClassBody && dep.getReferenceTarget().isInstanceReference()) {
    		addReference = true;
        }
        
        // the reference target doesn't apply here, don't add the reference
        if (!addReference) {
        	return;
        }

        if (_logger.isDebugEnabled()) {
        	_logger.debug("Adding implicit dependency from class {} on name {} to file {}", new Object[] { className, name, file.getCanonicalPath() });
        }
        Reference ref = new Reference(name, ReferenceType.Auto, file, node);
        ref.setActive(_visitor.getActive());

        symbols.addReference(file, ref);
    }

    /**
     * Returns the last dotted segment in lower case, so "Ext.app.Controller" gives "controller"; a
     * name with no dot is lower-cased whole.
     */
    private String getNamespaceFromSimpleClassName(String baseClassName) {
        return baseClassName.substring(baseClassName.lastIndexOf(".") + 1).toLowerCase();
    }

    /**
     * Returns the part before the first ".namespace." segment, or null if there is none. For
     * "MyApp.controller.Main" with "controller", it returns "MyApp". The surrounding dots keep a
     * leading segment or part of a word from matching.
     */
    private String getPrefixFromClassName(String baseClassName, String namespace) {
    	if (_logger.isTraceEnabled()) {
    		_logger.trace("checking {} for name .{}.", baseClassName, namespace);
    	}
    	
        String substr = StringUtil.formatString(".%s.", namespace);

        int idx = baseClassName.indexOf(substr);

        if (idx > -1) {
            return baseClassName.substring(0, idx);
        }

        return null;
    }

    /**
     * Resolves each candidate and returns the one defined class name they agree on. Returns null
     * when none is defined, or when two candidates resolve to different defined names, which is
     * logged as ambiguous. Because any disagreement returns null, the order in which the HashSet
     * is iterated does not change the result.
     */
    private String resolveReferenceName(String name, InstanceConfig instanceConfig, AutoDependency dep, ClassPathScopeSymbols symbols) {
        Set<String> names = getReferenceNames(name, instanceConfig, dep);
        String resolved = null;
        
        for (String n : names) {
            String resolvedName = symbols.resolveClassName(n);

            if (symbols.isNameDefined(resolvedName)) {
                if (resolved != null && !resolved.equals(resolvedName)) {
                	_logger.warn("Encountered multiple matches for name {} : {}, {}", new Object[] { name, resolved, resolvedName });
                	return null;
                }
                resolved = resolvedName;
            }
        }
        return resolved;
    }

    private Set<String> getReferenceNames(String name, InstanceConfig instanceConfig, AutoDependency dep) {

        Set<String> candidates = new HashSet<String>();
        candidates.add(name);

        String prefix = dep.getAliasPrefix() == null  ? dep.getPropertyName() : dep.getAliasPrefix();
        String rootName = this.getRootClassName(instanceConfig);
        String root = this.getAppName(instanceConfig, dep);

        if (StringUtil.isNullOrEmpty(root)) {
        	// When no application name is found, the first segment of the root class name is used,
        	// so "MyApp.view.Main" gives "MyApp".
        	root = rootName.contains(".") ? rootName.substring(0, rootName.indexOf(".")) : rootName;
        }
        
        if (!StringUtil.isNullOrEmpty(prefix)) {
            candidates.add(prefix + "." + name);
        }

        if (dep.isMvc()) {
            if (name.contains("@")) {
                String[] parts = name.split("@");
                String fullName = parts[1] + "." + parts[0];
                candidates.add(fullName);
            } else {

                String mvcPrefix = prefix;
                if (!StringUtil.isNullOrEmpty(dep.getMvcPrefix())) {
                    mvcPrefix = dep.getMvcPrefix();
                }

                candidates.add(root + "." + mvcPrefix + "." + name);
            }
        }

        if (dep.isProfile()) {
            // The namespace defaults to the config class's last segment in lower case; a string
            // namespace property other than "auto" replaces it.
            String namespace = getNamespaceFromSimpleClassName(instanceConfig.getClassName());

            BaseNode nsNode = instanceConfig.getNode("namespace");
            if (nsNode instanceof StringLiteral) {
                String nsVal = ((StringLiteral) nsNode).getValue();
                if (!"auto".equals(nsVal)) {
                    namespace = nsVal;
                }
            }

            String profilePrefix = prefix;
            if (!StringUtil.isNullOrEmpty(dep.getMvcPrefix())) {
                profilePrefix = dep.getMvcPrefix();
            }

            candidates.add(StringUtil.join(new String[]{root, profilePrefix, namespace, name}, "."));
        }

        // Collapses the doubled dots that empty segments leave, so "MyApp..Main" becomes
        // "MyApp.Main".
        HashSet<String> cleaned = new HashSet<String>();
        for (String candidate : candidates) {
        	cleaned.add(candidate.replace("..", "."));
        }
        
        return cleaned;
    }

    /**
     * Returns the class of the outermost config being processed, or the given config's class when
     * the stack is empty.
     */
    private String getRootClassName(InstanceConfig instanceConfig) {
        String rootClassName = null;
        
        if (instanceConfig != null) {
        	rootClassName = instanceConfig.getClassName();
        }

        if (!_configStack.isEmpty()) {
        	rootClassName = _configStack.get(0).getClassName();
        }

        return rootClassName;
    }

    /**
     * Tries each source in turn until one gives a name. First the config's detected application
     * name; then the "name" property when the config's class is an Ext.app.Controller; then
     * detected names on the stack, outermost first. Last, the root class name's prefix before the
     * dependency class's namespace: dependency class "X.y.Controller" with root
     * "MyApp.controller.Main" gives "MyApp".
     */
    private String getAppName(InstanceConfig instanceConfig, AutoDependency dep) {
        final String className = dep.getClassName();
        String appName = instanceConfig.getDetectedApplicatioName();
        String rootName = this.getRootClassName(instanceConfig);

        // special case for controllers
        if (StringUtil.isNullOrEmpty(appName) && instanceConfig.getClassDefinition() != null && instanceConfig.getClassDefinition().isInstanceOf("Ext.app.Controller")) {
            appName = AstUtil.resolveName(instanceConfig.getNode("name"));
        }

        if (StringUtil.isNullOrEmpty(appName)) {
            for (InstanceConfig cfg : _configStack) {
            	_logger.debug("checking config for type {} for app name", cfg.getClassName());
                appName = cfg.getDetectedApplicatioName();
                if (!StringUtil.isNullOrEmpty(appName)) {
                    break;
                }
            }
        }
        
        if (StringUtil.isNullOrEmpty(appName) && !_configStack.isEmpty()) {
        	appName = getPrefixFromClassName(rootName, getNamespaceFromSimpleClassName(className));
        }

        // Both prefix steps use the same root name. This one matters when the stack is empty,
        // because the step above runs only when the stack is non-empty.
        if (StringUtil.isNullOrEmpty(appName)) {
            appName = getPrefixFromClassName(getRootClassName(instanceConfig), getNamespaceFromSimpleClassName(className));
        }
        
        return appName;
    }
}
