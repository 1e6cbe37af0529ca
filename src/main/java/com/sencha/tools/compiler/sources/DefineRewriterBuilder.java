/*
 * Pulls the parts of a rewritten Ext.define out of a ClassDefinitionHelper and the class-path
 * scope: names, aliases, alternates, mixins, xtypes, member and static names, and the config
 * source. The fields are set once in the constructor, and each build method reads them on its own,
 * so the methods can be called in any order. One call changes the AST: buildConfig on a function
 * config updates that function's return literal. The list-returning methods give null instead of
 * an empty list, but buildInheritableStatics gives an empty string when it has nothing.
 */
package com.sencha.tools.compiler.sources;

import com.sencha.tools.compiler.ast.AstUtil;
import com.sencha.tools.compiler.ast.js.ArrayLiteral;
import com.sencha.tools.compiler.ast.js.BaseNode;
import com.sencha.tools.compiler.ast.js.FunctionNode;
import com.sencha.tools.compiler.ast.js.ObjectLiteral;
import com.sencha.tools.compiler.ast.js.ObjectProperty;
import com.sencha.tools.compiler.ast.js.StringLiteral;
import com.sencha.tools.compiler.sources.types.ClassDefinition;
import com.sencha.tools.compiler.sources.types.ClassDefinitionHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Helper which builds the pieces of a rewritten Ext.define from a class definition.
 *
 */
public class DefineRewriterBuilder {
	
	private final boolean _addLocalXTypes;
	private final ClassPathScopeSymbols _scope;
	private final ClassDefinitionHelper _def;

	public DefineRewriterBuilder(ClassDefinitionHelper def, ClassPathScopeSymbols cache, boolean includeMetadata, boolean addLocalXTypes) {
		_addLocalXTypes = addLocalXTypes;
		_scope = cache;
		_def = def;
	}
	
	/**
	 * Copies the class definition's aliases, or returns null when there are none.
	 */
	public List<String> buildAliases() {
		StringBuilder str = new StringBuilder();
		
		ClassDefinitionHelper def = getDef();
        
		List<String> ret = new ArrayList<String>();

        for (String als : def.getClassDefinition().getAliases()) {
        	ret.add(als);
        }
        
        return ret.isEmpty() ? null : ret;
	}

	/**
	 * alternateClassName may be a single string literal or an array of string literals. Any other
	 * value form is ignored, which yields null.
	 */
	public List<String> buildAlternates() {
		StringBuilder str = new StringBuilder();
		
			ClassDefinitionHelper def = getDef();
			
			List<String> ret = new ArrayList<String>();
			if (def.getAlternates() != null) {
				BaseNode alternates = def.getAlternates().getRight();
	
				if (alternates instanceof StringLiteral) {
					String altClass = ((StringLiteral) alternates).getValue();
					ret.add(altClass);
				} else if (alternates instanceof ArrayLiteral) {
					for (BaseNode alt : ((ArrayLiteral) alternates).getElements()) {
						String altClass = AstUtil.cast(alt, StringLiteral.class).getValue();
						ret.add(altClass);
					}
				}
			}
			return ret.isEmpty() ? null : ret;
	}

	/**
	 * An object config is emitted as the source of the members literal. A function config first
	 * has its returned literal replaced by the members, and then the whole function is emitted, so
	 * the config node passed in is changed.
	 */
	public String buildConfig(BaseNode config) {
		ClassDefinitionHelper def = getDef();
        boolean isFunctionConfig = def.isFunctionConfig();

		if (!isFunctionConfig) {
			return AstUtil.toSource(def.getMembers());
		}
		
		updateReturnLiteral(config);
		
		return AstUtil.toSource(config);
	}

    /**
     * Keys treated as class directives rather than members. They are excluded from every member
     * and static name list.
     */
    private static final String[] _directiveList = { 
		"requires", "uses", "extend", "mixins", 
		"alias", "singleton", "override" ,
		"alternateClassName", //this is relative to alternates
		"debugHooks", "xtype"
	};
    private static final Set<String> _directives = new HashSet<String>(Arrays.asList(_directiveList));
    
    /**
     * Bit flags for members that may need special handling as enumerables. Each has its own bit,
     * so several can be combined.
     */
    private final static Map<String, Integer> _enumerablesMap = new HashMap<String, Integer>() {{
    		put("constructor", 1);
            put("toString", 2);
            put("valueOf", 4);
            put("toLocaleString", 8);
    }};
	
	/**
	 * ORs the flag of each member whose key source text matches an entry. For example, members
	 * constructor and valueOf give 1 | 4 = 5, and other keys add nothing.
	 */
	public int buildEnumerableMembers() {
		int enumerableMembers = 0;
		ClassDefinitionHelper def = getDef();
        ObjectLiteral members = def.getMembers();

        for (ObjectProperty prop : members.getElements()) {
            String leftName = AstUtil.toSource(prop.getLeft());
            Integer mask = _enumerablesMap.get(leftName);
            if (mask != null) {
                enumerableMembers |= mask;
            }
        }
        
        return enumerableMembers;
	}

	/**
	 * Emits the right-hand side of inheritableStatics, or "" when the property is absent.
	 */
	public String buildInheritableStatics() {
		ClassDefinitionHelper def = getDef();
		
        if (def.getInheritableStatics() == null) {
            return "";
        }
        return AstUtil.toSource(def.getInheritableStatics().getRight());
	}

	public List<String> buildMemberNames() {
		return buildMemberNames(MemberType.MEMBERS);
	}

	public List<String> buildMethodsNames() {
		return buildMemberNames(MemberType.METHODS);
	}

	public List<String> buildStaticMemberNames() {
		return buildStaticMemberNames(MemberType.STATICMEMBERS);
	}

	public List<String> buildStaticMethodNames() {
		return buildStaticMemberNames(MemberType.STATICMETHODS);
	}

	/**
	 * Handles only the object form of mixins, giving one map per entry with keys "name" and
	 * "value". The array form is handled by buildMixinLiterals, so for a given class at most one
	 * of the two returns a list.
	 */
	public List<Map<String, String>> buildMixins() {
		StringBuilder str = new StringBuilder();
		
		ClassDefinitionHelper def = getDef();
		
		List<Map<String, String>> ret = new ArrayList<Map<String,String>>();		
		
        if (def.getMixinsDef() != null) {
            BaseNode mixes = def.getMixinsDef().getRight();

            if (mixes instanceof ObjectLiteral) {
                for (ObjectProperty prop : ((ObjectLiteral) mixes).getElements()) {
                    String name = AstUtil.resolveName(prop.getLeft());
                    String target = AstUtil.resolveName(prop.getRight());
                    
                    Map<String, String> map = new HashMap<String, String>(); 
                    map.put("name", name);
                    map.put("value", target);
                    ret.add(map);
                }
            }
        }
        return ret.isEmpty() ? null : ret;
	}
	
	/**
	 * Handles only the array form of mixins, resolving each element to a name.
	 */
	public List<String> buildMixinLiterals() {

		ClassDefinitionHelper def = getDef();

		List<String> ret = new ArrayList<String>();

		if (def.getMixinsDef() != null) {
			BaseNode mixes = def.getMixinsDef().getRight();

			if (mixes instanceof ArrayLiteral) {
				for (BaseNode mix : ((ArrayLiteral) mixes).getElements()) {

					String name = AstUtil.resolveName(mix);
					ret.add(name);
				}
			}
		}
		return ret.isEmpty() ? null : ret;

	}

	/**
	 * Sorts the list returned by the scope in place before returning it.
	 */
	public List<String> buildXTypes() {

		List<String> ret = getCache().getShallowXTypesForClass(getDef().getClassName());
		Collections.sort(ret);		
		return ret.isEmpty() ? null : ret;
	}
	
	/**
	 * Falls back to the class's own xtypes only when the scope knows none for the class and local
	 * xtypes are enabled. They are appended to the list the scope returned.
	 */
	public List<String> buildXTypesChain() {
		
		List<String> ret = getCache().getXTypesForClass(getDef().getClassName());
        
        if (ret.isEmpty() && isAddLocalXTypes()) {
            ret.addAll(getDef().getClassDefinition().getAllXTypes());
        }
        
        return ret.isEmpty() ? null : ret;
	}
	
	
	private enum MemberType {
		MEMBERS,
		METHODS,
		STATICMEMBERS,
		STATICMETHODS
	};	
	
	/**
	 * Skips directive keys. MEMBERS keeps non-function values and METHODS keeps functions. For
	 * example, in {extend:'X', foo:1, bar:function(){}}, MEMBERS gives foo and METHODS gives bar,
	 * each quoted by normalizeIdent.
	 */
	private List<String> buildMemberNames(MemberType memberType) {
		List<String> ret = new ArrayList<String>();
		ClassDefinitionHelper def = getDef();
		
        for (ObjectProperty prop : def.getMembers().getElements()) {
			BaseNode left = prop.getLeft();
			BaseNode right = prop.getRight();

			if(isDirective(left)) {
				continue;
			}
			if(memberType == MemberType.MEMBERS && (right instanceof FunctionNode)) {
				continue;
			}
			if(memberType == MemberType.METHODS && !(right instanceof FunctionNode)) {
				continue;
			}

            ret.add(normalizeIdent(left));
		}
        return ret.isEmpty() ? null : ret;
	}
	
   /**
     * Builds the names list: namespace and quoted short name pairs for the
     * class name followed by each alternate class name.
     */
	public List<String> buildNames() {
		List<String> ret = new ArrayList<String>();

		ClassDefinitionHelper def = getDef();
		
		addName(def.getClassName(), ret);
		
		List<String> alternates = new ArrayList<String>();

        if (def.getAlternates() != null) {
            BaseNode altNode = def.getAlternates().getRight();

            if (altNode instanceof ArrayLiteral) {
                for (BaseNode alt : ((ArrayLiteral) altNode).getElements()) {
                	String name =  AstUtil.cast(alt, StringLiteral.class).getValue();

                	alternates.add(name);
                }
            } else if (altNode instanceof StringLiteral) {
                String name = ((StringLiteral) altNode).getValue();

                alternates.add(name);
            }
        }

        if (!alternates.isEmpty()) {
        	for (String altName : alternates) {
        		 addName(altName, ret);
        	}
           
        }

        return ret.isEmpty() ? null : ret;
	}	

	public boolean buildIsSingleton() {
		return getDef().getClassDefinition().isSingleton();
	}

    /**
     * Appends two entries per name: the namespace, then the short name in single quotes. When the
     * namespace is empty, "0" is written in its place.
     */
    private void addName(String fullName, List<String> names) {
        String nameSpace = ClassDefinition.getNamespace(fullName);
        String className = ClassDefinition.getShortName(fullName);
        
        if (nameSpace.isEmpty()) {
            nameSpace = "0";
        }
        names.add(nameSpace);

        names.add("'" + className + "'");
        
    }	
	
	/**
	 * Uses the same directive and function filtering as buildMemberNames, applied to the statics
	 * property. Its value is expected to be an object literal.
	 */
	private List<String> buildStaticMemberNames(MemberType memberType) {
		List<String> ret = new ArrayList<String>();
		
		ClassDefinitionHelper def = getDef();
        ObjectProperty statics = def.getStatics();
        
        if (statics != null) {        	
	        ObjectLiteral sRight = (ObjectLiteral) statics.getRight();
	
			for (ObjectProperty staticProp : sRight.getElements()) {
				BaseNode left = staticProp.getLeft();
				BaseNode right = staticProp.getRight();
				
				if(isDirective(left)) {
					continue;
				}
				if(memberType == MemberType.STATICMEMBERS && (right instanceof FunctionNode)) {
					continue;
				}
				if(memberType == MemberType.STATICMETHODS && !(right instanceof FunctionNode)) {
					continue;
				}

				ret.add(normalizeIdent(left));
			}
        }
		return ret.isEmpty() ? null : ret;

	}
	private ClassPathScopeSymbols getCache() {
		return _scope;
	}
	private ClassDefinitionHelper getDef() {
		return _def;
	}
	
	private boolean isDirective(BaseNode node) {
		return isDirective(node.toSource(0));
	}	
	
	public static boolean isDirective(String name) {
		return _directives.contains(name);
	}
	
	/**
	 * A bare identifier key foo becomes 'foo'. A string-literal key is emitted as its own source,
	 * so no second set of quotes is added.
	 */
	private String normalizeIdent(BaseNode ident) {
		String ret;
		
		if(!(ident instanceof StringLiteral)) {
			ret = "'" + ident.toSource(0) + "'";
		} else {
			ret = ident.toSource(0);
		}
		
		return ret;
	}
	
    /**
     * Locates the config function and sets its return literal to the members object. This changes
     * the config node in place.
     */
    private void updateReturnLiteral(BaseNode node) {
        ClassDefinitionHelper def = getDef();
    	ClassDefinition cache = def.getClassDefinition();
    	FunctionNode fn = ClassDefinition.getConfigFunctionNode(node);
        ClassDefinition.setFunctionReturnLiteral(fn, def.getMembers());
    }	

	private boolean isAddLocalXTypes() {
		return _addLocalXTypes;
	}

}
