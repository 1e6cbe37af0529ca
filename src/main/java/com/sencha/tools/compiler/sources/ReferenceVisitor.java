/*
 * Finds the classes a JavaScript file depends on and records each one as a Reference on the
 * current file in the SymbolCache. Calls to Ext.create, Ext.widget, Ext.setup and Ext.application,
 * new expressions, property-get chains such as Foo.Bar and bare names are resolved against the
 * defined symbols and passed to ensureCurrentFileHasRequirement. Object literals used as configs
 * or class bodies go to an InstanceConfigReferenceProcessor, and Ext.define calls go to the base
 * visitor. _currentName tracks how far a property chain has been matched in the defined-name tree,
 * and _isActive marks references as active or lazy depending on whether the code runs at load time
 * or inside a deferred function.
 */
package com.sencha.tools.compiler.sources;

import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.CompilerMessage;
import com.sencha.tools.compiler.ast.AstUtil;
import com.sencha.tools.compiler.ast.js.BaseNode;
import com.sencha.tools.compiler.ast.js.FunctionCall;
import com.sencha.tools.compiler.ast.js.FunctionNode;
import com.sencha.tools.compiler.ast.js.Name;
import com.sencha.tools.compiler.ast.js.NewExpression;
import com.sencha.tools.compiler.ast.js.ObjectLiteral;
import com.sencha.tools.compiler.ast.js.ParenthesizedExpression;
import com.sencha.tools.compiler.ast.js.PropertyGet;
import com.sencha.tools.compiler.ast.js.StringLiteral;
import com.sencha.util.Configuration;
import com.sencha.util.StringUtil;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * This visitor locates references to other classes within the current file. Core
 * to this functionality is the Symbol table which contains all classes and
 * other globals as referenced by the application. When a dependency could be
 * broken from the current file, a Reference is added. These references are then
 * used to auto-magically add any Ext.require as needed.
 * 
 * The ability to generically find references breaks down a bit when looking for
 * specific types of references (classNames, classAliases, etc.). Those
 * Subclasses need to process special properties (like Ext.define, etc) which
 * will assign classnames or aliases. However they will not need to handle
 * property get (like Foo.Bar), as it will have been handled in this root
 * visitor. The subclasses can then focus on finding a specific type of content.
 */
public class ReferenceVisitor extends BaseDefineVisitor<SymbolCache> {
	private static final Logger _logger = SenchaLogManager.getLogger();
	/**
	 * Receives every object literal this visitor treats as an instance config or class body; it is
	 * built with this visitor passed in.
	 */
	private InstanceConfigReferenceProcessor _instanceProcessor = new InstanceConfigReferenceProcessor(
			this);

	public ReferenceVisitor() {
		super();
	}

	@Override
	protected boolean processDefineObject(ObjectLiteral obj,
			StringLiteral className, SymbolCache symbols) {
		// The previous value is saved and restored so that a define nested inside another class
		// body leaves the outer flag unchanged.
		boolean classDefWas = _isClassDef;
		_isClassDef = true;
		processObjectAutoDependencies(obj, null,
				AstUtil.resolveName(className), true, symbols);
		_isClassDef = classDefWas;
		return false;
	}

	public void onFunctionCall(FunctionCall node) {
		boolean doWalk = true;
		SymbolCache symbols = getContext();
		String name = AstUtil.resolveName(node.getTarget());
        
        // This is fetched for every call, but only Ext.setup and Ext.application receive it, as
        // the defaults for their config object.
        ObjectLiteral defaultConfig = (symbols.getScope().getCompilerContext()).getDefaultSetupConfig();
		if ("Ext.create".equals(name)) {
			doWalk = processInstantiationFunctionCall(node, symbols,
					ReferenceType.ExtCreateCall);
		} else if ("Ext.widget".equals(name)) {
			doWalk = processInstantiationFunctionCall(node, symbols,
					ReferenceType.ExtWidgetCall);
		} else if ("Ext.setup".equals(name)) {
			doWalk = processInstantiationFunctionCall(node, symbols,
					ReferenceType.ExtSetupCall, "Ext.app.Application", defaultConfig);
		} else if ("Ext.application".equals(name)) {
			doWalk = processInstantiationFunctionCall(node, symbols,
					ReferenceType.ExtApplicationCall, "Ext.app.Application", defaultConfig);
		} else if ("Ext.define".equals(name)) {
			// The base visitor handles Ext.define and calls back into processDefineObject for the
			// class body, so this visitor returns without walking the call itself.
			super.onFunctionCall(node);
			return;
		}
		// doWalk is false when the config object has already been given to the instance processor,
		// so its contents are not visited a second time.
		if (doWalk) {
			walk(node);
		}
	}

	private boolean processInstantiationFunctionCall(FunctionCall node,
			SymbolCache symbols, ReferenceType refType) {
		return processInstantiationFunctionCall(node, symbols, refType, null);
	}

	private boolean processInstantiationFunctionCall(FunctionCall node,
			SymbolCache symbols, ReferenceType refType, String baseClass) {
		return processInstantiationFunctionCall(node, symbols, refType,
				baseClass, null);
	}

	/**
	 * Works out the instantiated class name from the first argument and its config object, records
	 * the requirement, and returns whether the caller still has to walk the call node.
	 */
	private boolean processInstantiationFunctionCall(FunctionCall node,
			SymbolCache symbols, ReferenceType refType, String baseClass, ObjectLiteral defaults) {
		String clsName = null;
		ObjectLiteral instanceConfig = null;
		List<BaseNode> args = node.getArguments();
		BaseNode arg1 = args.get(0);
		BaseNode refNode = arg1;
		if (arg1 instanceof StringLiteral) {
			// this is a string
			clsName = ((StringLiteral) arg1).getValue();
			// A bare string may be an alias rather than a class name. For Ext.widget('panel'), if
			// "panel" is not defined, the lookup is retried as "widget.panel" and that resolved
			// name is used when it is defined.
			clsName = symbols.resolveClassName(clsName);
			if (!symbols.isNameDefined(clsName)) {
				String widgetName = symbols.resolveClassName("widget." + clsName);
				if (symbols.isNameDefined(widgetName)) {
					clsName = widgetName;
				}
			}
			// With a single string argument an empty config stands in, so the class's defaults are
			// still processed. A second argument that is not an object literal leaves
			// instanceConfig null, and the call is walked instead.
			if (args.size() > 1) {
				BaseNode arg2 = args.get(1);
				if (arg2 instanceof ObjectLiteral) {
					instanceConfig = (ObjectLiteral) arg2;
				}
			} else {
				instanceConfig = new ObjectLiteral();
			}
		} else if (arg1 instanceof ObjectLiteral) {
			// this is the instance config
			instanceConfig = (ObjectLiteral) arg1;
			// For an application or setup config the class name comes from its "extend" property,
			// and that property node becomes the node the reference points to.
			if (refType == ReferenceType.ExtSetupCall
					|| refType == ReferenceType.ExtApplicationCall) {
				// this is an application definition
				Map<String, BaseNode> props = AstUtil
						.getObjectProperties(instanceConfig);
				if (StringUtil.isNullOrEmpty(clsName)
						&& props.containsKey("extend")) {
					refNode = props.get("extend");
					clsName = AstUtil.resolveName(refNode);
				}
			}
		} else {
			//
			// either this is a requires, which isn't really the same as an
			// instantiation class name, or it is an alias
			//
			clsName = AstUtil.resolveName(refNode);
		}
		// Ext.setup and Ext.application with no extend fall back to Ext.app.Application.
		if (StringUtil.isNullOrEmpty(clsName)
				&& !StringUtil.isNullOrEmpty(baseClass)) {
			clsName = baseClass;
		}
		if (!StringUtil.isNullOrEmpty(clsName)) {
			_logger.debug("Detected Instantiation function call {}", refType);
			ensureCurrentFileHasRequirement(clsName, symbols, refNode, refType);
		}
		// Returning false tells onFunctionCall that the arguments were handled here.
		if (instanceConfig != null) {
			processObjectAutoDependencies(instanceConfig, defaults, clsName, symbols);
			return false;
		} else {
			return true;
		}
	}

	@Override
	public void onObjectLiteral(ObjectLiteral literal) {
		String fileName = getCurrentFile().getName();
		Configuration config = getContext().getScope().getCompilerContext()
				.getConfiguration();
		String frameworkName = config.has("framework.name") ? config.get(
				"framework.name").toString() : "";
		// Ext-more.js in the touch framework is handled only by the base visitor. In every other
		// file, each object literal is scanned for config-driven dependencies with no known class
		// name.
		if (fileName.endsWith("Ext-more.js") && "touch".equals(frameworkName)) {
			// this shouldn't be processed as anything other than a define
			super.onObjectLiteral(literal);
		} else {
			processObjectAutoDependencies(literal, null, null, getContext());
		}
	}

	@Override
	public void onNewExpression(NewExpression newexp) {
		SymbolCache symbols = getContext();
		BaseNode target = newexp.getTarget();
		String name = AstUtil.resolveName(target);
		// Only targets that name a defined symbol are recorded as DirectInstantiation. Others go
		// to the base visitor.
		if (symbols.isNameDefined(name)) {
			ensureCurrentFileHasRequirement(name, symbols, newexp,
					ReferenceType.DirectInstantiation);
			List<BaseNode> args = newexp.getArguments();
			// One object argument is processed as the config, and zero arguments use an empty
			// config so the class defaults still apply. With two or more arguments, each one is
			// visited on its own.
			if (args.size() == 1) {
				BaseNode arg = args.get(0);
				if (arg instanceof ObjectLiteral) {
					processObjectAutoDependencies((ObjectLiteral) arg, null, name, symbols);
				}
			} else if (args.size() == 0) {
				processObjectAutoDependencies(new ObjectLiteral(), null, name, symbols);
			} else {
				for (BaseNode arg : args) {
					visit(arg);
				}
			}
		} else {
			super.onNewExpression(newexp);
		}
	}

	/**
	 * The node of the global defined-name tree reached so far while resolving the current
	 * property-get chain, or null when the chain has left the tree.
	 */
	private DefinedNameMap _currentName;

	/**
	 * Walks from the deepest matched node up through its parents and records a static reference
	 * for each node that has source files and is a defined name, skipping "Ext" itself. For
	 * Foo.Bar.Baz matched down to Bar, both Foo.Bar and Foo are checked.
	 */
	private void findResolvedName(DefinedNameMap parent, SymbolCache symbols,
			BaseNode node) {
		while (parent != null) {
			if (parent.getSourceFiles().size() > 0) {
				String fullName = parent.getFullName();
				if (!"Ext".equals(parent.getFullName())
						&& symbols.isNameDefined(fullName, false))
					ensureCurrentFileHasRequirement(fullName, symbols, node,
							ReferenceType.StaticReference);
			}
			parent = parent.getParent();
		}

	}

	/**
	 * Moves one level deeper when the right-hand identifier is a child of the current node. An
	 * unknown identifier leaves the position where it was, so Foo.Bar.unknown still resolves to
	 * Foo.Bar. A right side that is not a Name ends the match.
	 */
	private void checkPropGetRHS(PropertyGet prop) {
		if (prop.getRight() instanceof Name) {
			String right = ((Name) prop.getRight()).getIdentifier();
			if (_currentName != null && _currentName.containsKey(right)) {
				_currentName = _currentName.get(right);
			}

		} else {
			_currentName = null;
		}

	}

	/**
	 * Starts a chain at the leftmost identifier by looking it up among all global defines. An
	 * unknown identifier yields null.
	 */
	private void checkPropGetLHS(PropertyGet prop) {
		if (prop.getLeft() instanceof Name) {
			SymbolCache symbols = getContext();
			_currentName = symbols.getAllGlobalDefines().get(
					((Name) prop.getLeft()).getIdentifier());
		}
	}

	/**
	 * For Foo.Bar.Baz the tree is (Foo.Bar).Baz. The outer node walks into the inner one, which
	 * sets the start at Foo and steps to Bar. Back at the outer node, the match steps to Baz. Only
	 * the outermost node records references and restores the previous _currentName, so nested
	 * chains inside arguments do not disturb an enclosing one.
	 */
	public void onPropertyGet(PropertyGet prop) {
        DefinedNameMap was = this._currentName;
		boolean isRoot = !(prop.getParent() instanceof PropertyGet); // skip the
																		// LHS
																		// of
																		// subordinate
																		// p.get
																		// nodes
		boolean isLeaf = prop.getLeft() instanceof Name;
		if (isLeaf) {
			checkPropGetLHS(prop); 
					// catch the top-most left-handed propGet sequence for the
					// depth to skip
		} else {
			walk(prop);
		}
		checkPropGetRHS(prop);
		if (isRoot) {
			findResolvedName(_currentName, getContext(), prop);
			_currentName = was;
		}
	}

	public void onName(Name prop) {
		checkNameReference(prop.getIdentifier(), getContext(), prop);
	}

	private boolean _isActive = true;
	private boolean _isClassDef = false;

	/**
	 * Decides whether references inside a function are active (run at load time) or lazy. A
	 * function body starts as lazy unless _isOnCreated is set. A function invoked on the spot,
	 * directly or through parentheses as in (function(){...})(), keeps the enclosing state
	 * instead. Both flags are restored after the body is walked.
	 */
	public void onFunctionNode(FunctionNode func) {
		boolean activeWas = _isActive;
		boolean active = false;
		boolean onCreatedWas = _isOnCreated;
		boolean onCreated = false;
		if (_isOnCreated) {
			active = true;
		}
		boolean isImmediatelyInvoked = false;
		BaseNode parent = func.getParent();
		if (parent != null) {
			if (parent instanceof FunctionCall
					&& ((FunctionCall) parent).getTarget() == func) {
				isImmediatelyInvoked = true;
			} else if (parent instanceof ParenthesizedExpression) {
				BaseNode paren = parent;
				parent = parent.getParent();
				if (parent != null && parent instanceof FunctionCall
						&& ((FunctionCall) parent).getTarget() == paren) {
					isImmediatelyInvoked = true;
				}
			}
		}
		if (isImmediatelyInvoked) {
			active = activeWas;
		}
		_isActive = active;
		// Nested functions inside the body do not inherit _isOnCreated.
		_isOnCreated = onCreated;
		this.walk(func);
		_isActive = activeWas;
		_isOnCreated = onCreatedWas;
	}

	/**
	 * Records a static reference when the identifier is a defined name. It returns true only when
	 * no reference was recorded.
	 */
	private boolean checkNameReference(String name, SymbolCache symbols,
			BaseNode node) {
		boolean addReference = false;
		if (!StringUtil.isNullOrEmpty(name) && symbols.isNameDefined(name, false)) {
			ensureCurrentFileHasRequirement(name, symbols, node, ReferenceType.StaticReference);
			addReference = false;
		} else {
			addReference = true;
		}
		return addReference;
	}

	private boolean skipReferencesForFile(SourceFile sf, SymbolCache scope) {
		// A file counts as core when its symbol tags include one of the scope's core-file tags.
		return sf.isCoreFile();
	}

	/**
	 * This is the single place where references are added. Names that cannot be resolved are
	 * logged as DynamicReferenceNotFound, and no reference is added when the target or the current
	 * file is a core file. The reference is stored under the unresolved refname, and its active
	 * flag is taken from _isActive.
	 */
	protected void ensureCurrentFileHasRequirement(String refname,
			SymbolCache symbols, BaseNode node, ReferenceType type) {
		String className = symbols.resolveClassName(refname);
		if (!symbols.isNameDefined(className)) {
			CompilerMessage.DynamicReferenceNotFound.log(node, className);
			return;
		} else {
			// A name defined by any core file is never required. The method returns on the first
			// core file it finds.
			for (SourceFile sf : symbols.getFilesForDefinedName(className)) {
				if (skipReferencesForFile(sf, symbols))
					return;
			}
		}
		SourceFile sf = getCurrentFile();
		if (skipReferencesForFile(sf, symbols))
			return;
		// A static reference to a name that the current file defines itself is not a dependency.
		if (type == ReferenceType.StaticReference
				&& symbols.getFilesForDefinedName(refname).contains(sf)) {
			return;
		}
		if (_logger.isDebugEnabled()) {
			String message;
			if (_isActive) {
				message = "Detected active instantiation reference to {} in file {}";
			} else {
				message = "Detected lazy instantiation reference to {} in file {}";
			}
			_logger.debug(message, refname, sf.getCanonicalPath());
		}
		Reference ref = new Reference(refname, type, sf, node);
		ref.setActive(_isActive);
		if (_logger.isDebugEnabled()) {
			_logger.debug("Adding dynamic requirement on {} to {} as a {}",
					new Object[] { className, sf.getName(), ref.getReferenceType().name() });
		}
		symbols.addReference(sf, ref);
	}

	private void processObjectAutoDependencies(ObjectLiteral obj,
			ObjectLiteral defaults, String clsName, SymbolCache symbols) {
		processObjectAutoDependencies(obj, defaults, clsName, false, symbols);
	}

	/**
	 * isClassDef is true only when the call comes from processDefineObject. Every other path
	 * passes false.
	 */
	private void processObjectAutoDependencies(ObjectLiteral obj,
			ObjectLiteral defaults, String clsName, boolean isClassDef, ClassPathScopeSymbols symbols) {
		_instanceProcessor.processInstanceConfig(clsName, obj, defaults, 
				getCurrentFile(), isClassDef, symbols);
	}

	/**
	 * Returns true outside deferred functions, meaning references found at this point are active.
	 */
	public boolean getActive() {
		return _isActive;
	}
}
