/*
 * Splits a class body into the directive properties the class system reads (extend, mixins,
 * statics, alias and others) and an object literal of the remaining members. The body is either an
 * object literal or a function whose returned literal is used, in which case isFunctionConfig
 * reports true. The constructor does all the sorting, so the getters have their results right
 * after construction. The class definition is looked up through the scope symbols only when a
 * caller first needs it.
 */
package com.sencha.tools.compiler.sources.types;

import com.sencha.tools.compiler.ast.AstUtil;
import com.sencha.tools.compiler.ast.js.BaseNode;
import com.sencha.tools.compiler.ast.js.FunctionNode;
import com.sencha.tools.compiler.ast.js.Name;
import com.sencha.tools.compiler.ast.js.ObjectLiteral;
import com.sencha.tools.compiler.ast.js.ObjectProperty;
import com.sencha.tools.compiler.ast.js.StringLiteral;
import com.sencha.tools.compiler.sources.ClassPathScopeSymbols;

import java.util.ArrayList;
import java.util.List;

public final class ClassDefinitionHelper {
	private ObjectLiteral            _originalDefinition;
	private ObjectProperty           _extend;
	private ObjectProperty           _mixinsDef;
	private ObjectProperty           _statics;
	private ObjectProperty           _inheritableStatics;
	private ObjectProperty           _alternates;
	private ObjectProperty           _alias;
	private ObjectProperty           _singleton;
	private ObjectProperty           _onClassExtended;
	private boolean                  _isFunctionConfig;

	private ObjectLiteral            _members;
	private ClassDefinition          _classDef;
	private String                   _className;
	private BaseNode                 _config;
	private ClassPathScopeSymbols    _symbols;

	public ClassDefinitionHelper(String clsName, BaseNode config, ClassPathScopeSymbols scope){
		_className = clsName;
		_config = config;
		_symbols = scope;
		processObjLiteral(detectConfigObj(_config));
	}



	/**
	 * Builds a new literal holding the original property nodes, in order, minus every property
	 * whose key matches a filter; for {extend, alias, foo} with filters extend and alias it holds
	 * only foo. Keys that are not a Name are read as string literals.
	 */
	public ObjectLiteral getFilteredConfig(String... filters){
		List<ObjectProperty> filteredProps = new ArrayList<>();
		for(ObjectProperty prop : getOriginalDefinition().getElements()){
			BaseNode left = prop.getLeft();
			String propName;
			if(left instanceof Name){
				propName = ((Name)left).getValue();
			}else{
				propName = AstUtil.cast(left, StringLiteral.class).getValue();
			}
			boolean skip = false;
			for(String name : filters){
				if(propName.equals(name)){
					skip = true;
					break;
				}
			}
			if(!skip){
				filteredProps.add(prop);
			}
		}
		ObjectLiteral obj = new ObjectLiteral();
		obj.setElements(filteredProps);
		return obj;
	}

	/**
	 * Records each directive property and rebuilds the members literal from scratch. statics,
	 * inheritableStatics, alternateClassName and singleton go into both places, while extend,
	 * mixins and alias are kept only as directives. xtype goes into neither. Directive fields are
	 * not cleared first, so a second call replaces only the directives the new literal contains.
	 */
	public void processObjLiteral(ObjectLiteral obj){
		setOriginalDefinition(obj);
		_members = new ObjectLiteral();
		List<ObjectProperty>instMembers = new ArrayList<>();
		for(ObjectProperty prop : obj.getElements()){
			BaseNode nameNode = prop.getLeft();
			String name = AstUtil.resolveName(nameNode);
			if("extend".equals(name)){
				_extend = prop;
			}else if("mixins".equals(name)){
				_mixinsDef = prop;
			}else if("statics".equals(name)){
				_statics = prop;
				instMembers.add(prop);
			}else if("inheritableStatics".equals(name)){
				_inheritableStatics = prop;
				instMembers.add(prop);
			}else if("alternateClassName".equals(name)){
				_alternates = prop;
				instMembers.add(prop);
			}else if("alias".equals(name)){
				_alias = prop;
			}else if("singleton".equals(name)){
				_singleton = prop;
				instMembers.add(prop);
			}else if("xtype".equals(name)){
				// xtype is left out of the instance members
			}else{
				instMembers.add(prop);
			}
		}
		getMembers().setElements(instMembers);
	}


	/**
	 * Returns null when the config is neither an object literal nor something
	 * getConfigFunctionNode resolves to a function.
	 */
	private ObjectLiteral detectConfigObj(BaseNode config) {
		ObjectLiteral objLiteral = null;
		if(config instanceof ObjectLiteral){
			objLiteral = (ObjectLiteral) config;
			processObjLiteral(objLiteral);
		}else{
			FunctionNode functionNode = ClassDefinition.getConfigFunctionNode(config);
			if (functionNode != null) {
				objLiteral = ClassDefinition.getFunctionReturnLiteral(functionNode);
				processObjLiteral(objLiteral);
				_isFunctionConfig = true;
			}
		}
		return objLiteral;
	}


	/**
	 * Falls back to the class definition's config object when no literal was recorded.
	 */
	public ObjectLiteral getOriginalDefinition() {
		if(_originalDefinition != null){
			return _originalDefinition;
		}
		return getClassDefinition().getConfigObj();
	}


	public void setOriginalDefinition(ObjectLiteral originalDefinition) {
		_originalDefinition = originalDefinition;
	}


	public ObjectProperty getExtend() {
		return _extend;
	}

	public ObjectProperty getStatics() {
		return _statics;
	}

	public ObjectProperty getInheritableStatics() {
		return _inheritableStatics;
	}

	public ObjectProperty getAlternates() {
		return _alternates;
	}

	public ObjectProperty getAlias() {
		return _alias;
	}

	public ObjectProperty getMixinsDef() {
		return _mixinsDef;
	}

	public ObjectProperty getSingleton() {
		return _singleton;
	}

	public ObjectProperty getOnClassExtended() {
		return _onClassExtended;
	}

	public ObjectLiteral getMembers(){
		return _members;
	}

	/**
	 * Resolved on first use and cached; a null result is not cached, so the lookup runs again on
	 * the next call.
	 */
	public ClassDefinition getClassDefinition() {
		if(_classDef == null){
			_classDef = _symbols.getClassForName(getClassName());
		}
		return _classDef;
	}



	public String getClassName() {
		return _className;
	}



	public boolean isFunctionConfig() {
		return _isFunctionConfig;
	}


	/**
	 * False when the class name does not resolve to a definition.
	 */
	public boolean requiresAsync() {
		if(getClassDefinition() != null){
			return getClassDefinition().requiresAsync();
		}
		return false;
	}
}
