/*
 * Replaces Ext.define calls with a rewritten form whose source comes from a pluggable
 * DefineRewriterPlugin. Other function calls go to the base visitor. A qualifying define call has
 * its arguments checked first. It is then tested for namespace conflicts against the scope's
 * global define map. Last, the plugin's source text is parsed and installed as the call's
 * optimized node. The flags are fields read on every call, so set them before visiting:
 * includeMetadata and addLocalXTypes go to the plugin, and isV5 decides whether conflicts are
 * logged.
 */
package com.sencha.tools.compiler.sources;

import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.CompilerMessage;
import com.sencha.tools.compiler.ast.AstUtil;
import com.sencha.tools.compiler.ast.js.BaseNode;
import com.sencha.tools.compiler.ast.js.BaseNodeVisitor;
import com.sencha.tools.compiler.ast.js.FunctionCall;
import com.sencha.tools.compiler.ast.js.FunctionNode;
import com.sencha.tools.compiler.ast.js.StringLiteral;
import com.sencha.tools.compiler.sources.types.BaseTypeElement;
import com.sencha.tools.compiler.sources.types.ClassDefinition;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Visitor which rewrites Ext.define calls using the source produced by a plugin.
 *
 */
public final class DefineRewriter extends BaseNodeVisitor<ClassPathScopeSymbols>{
	
    private static final Logger _logger = SenchaLogManager.getLogger();
	private boolean _addLocalXTypes = false;
	private boolean _cleanGeneratedSource = false;
	private boolean _includeMetadata = false;
	private boolean _isV5;

	private DefineRewriterPlugin _plugin;
	
	public DefineRewriter(DefineRewriterPlugin plugin) {
		setPlugin(plugin);
	}
	
	public DefineRewriter() {
		this(new StringBuilderPluginImpl());
	}

	/**
	 * An Ext.define call is never passed to the base visitor, so only the rewrite is applied to
	 * it. A define tagged noOptimize.define is left as written.
	 */
	@Override
	public void onFunctionCall(FunctionCall n) {
		ClassPathScopeSymbols scope = getContext();
		
        String name = AstUtil.resolveName(n.getTarget());
        BaseTypeElement element = new BaseTypeElement("baseDefine", n);

        if ("Ext.define".equals(name)) {
            if (! element.hasTag("noOptimize.define")) {
                BaseNode newDefine = processDefineCall(n, scope);
                
                // A null result means the call was rejected, skipped for a conflict, or declined
                // by the plugin, so the original call stays in place.
                if (newDefine != null) {
                    n.setOptimized(newDefine);
                }
            }
        } else {
        	super.onFunctionCall(n);
        }
		
	}

	/**
	 * A null plugin is swapped for the default StringBuilderPluginImpl. Both constructors go
	 * through here, so _plugin is never null.
	 */
	public void setPlugin(DefineRewriterPlugin plugin) {
		if (plugin == null) {
			plugin = new StringBuilderPluginImpl();
		}
		_plugin = plugin;		
	}	
	
	protected DefineRewriterPlugin getPlugin() {
		return _plugin;
	}
	
    /**
     * A leaf requires a branch when both are the same file, or when the branch is the target of
     * one of the leaf's requirement dependencies in the current scope. Files are compared by
     * identity.
     */
    private boolean isRequired(SourceFile branch, SourceFile leaf, ClassPathScopeSymbols scope) {    
        if (branch == leaf) {
            return true;
        }
        
        for (Dependency d : scope.getDependencyBuffer().getRequirementDependencies(leaf, scope.getScope())) {
            if (d.getTarget() == branch) {
                return true;
            }
        }

        return false;
    }
	
    /**
     * Maps both define-map nodes to the source files of their class definitions, so both nodes are
     * expected to carry a class definition.
     */
    private boolean leafRequiresBranch(DefinedNameMap branch, DefinedNameMap leaf, ClassPathScopeSymbols scope) {
        SourceFile sLeafClass = leaf.getClassDefinition().getSourceFile();
        SourceFile sBranchClass = branch.getClassDefinition().getSourceFile();

        return isRequired(sBranchClass, sLeafClass, scope);
    }
    
    /**
     * Returns true when the class name or any alternate name clashes with another class used as a
     * namespace, in either direction. Scanning does not stop at the first conflict, so in V5 mode
     * every clash is logged. The result is the same whether logging is on or off.
     */
    private boolean shouldSkipClass(FunctionCall fn, String name, ClassPathScopeSymbols scope) {
        ClassDefinition def = scope.getClassForName(name);
        Set<String> myNames = new HashSet<String>();
        myNames.add(def.getClassName());
        
        for (String alt : def.getAlternateClassNames()) {
            myNames.add(alt);
        }
        
        boolean conflict = false;
        DefinedNameMap leaf = null;
        DefinedNameMap branch = null;
        DefinedNameMap defines = scope.getAllGlobalDefines();
        
        for (String myName : myNames) {
            DefinedNameMap node = defines.findByName(myName);
            DefinedNameMap parent = node.getParent();
            leaf = node;
            
            // Walks up every ancestor. Take "A.B.C" as an example. Class "A.B" is accepted only if
            // it is the immediate parent and C's file requires it. Class "A" is always a conflict,
            // because it is not the immediate parent.
            while (parent != null) {
                branch = parent;
                
                if (parent.getClassDefinition() != null) {
                    boolean isImmediateChild = node.getParent() == parent;
                    boolean leafRequiresBranch = leafRequiresBranch(branch, leaf, scope);
                    
                    if (!isImmediateChild || !leafRequiresBranch) {
                        conflict = true;
                        
                        if (_isV5) {
                            CompilerMessage.NamespaceConflictWithDefine.log(fn, "Class %s is using %s as namespace", leaf.getFullName(), branch.getFullName());    
                        }
                    }
                }
                
                parent = parent.getParent();
            }
            
            // Checks classes recorded under this name's node, other than the class itself. An
            // entry conflicts when its key has no dot, or when that class's file does not require
            // this class's file.
            for (Map.Entry<String, ClassDefinition> entry : node.getClassMap().entrySet()) {
                String key = entry.getKey();
                ClassDefinition cls = entry.getValue();
                
                if (def != cls) {
                    String prefix = myName + ".";
                    boolean isImmediateChild = key.contains(".");
                    boolean leafRequiresBranch = isRequired(def.getSourceFile(), cls.getSourceFile(), scope);

                    if (!isImmediateChild || !leafRequiresBranch) {
                        conflict = true;
                        
                        if (_isV5) {
                            CompilerMessage.NamespaceConflictWithDefine.log(fn, "Class %s is used as namespace by %s", myName, entry.getValue().getClassName());    
                        }
                    }
                }                
            }
        }
        
        if (conflict) {
        	return true;
        }
        return false;
    }
    
	
    /**
     * Returns null when there are more than three arguments (this case is also logged), or when
     * the class name is not a string literal. The second argument is taken as the config.
     */
    protected BaseNode processDefineCall(FunctionCall fn, ClassPathScopeSymbols scope) {
        List<BaseNode> args = fn.getArguments();

        if (args.size() > 3) {
            CompilerMessage.UnsupportedExtDefineFormat.log(fn, "Too many arguments for Ext.define");
            return null;
        }

        if (! (args.get(0) instanceof StringLiteral)) {
            return null;
        }
        
        StringLiteral className = (StringLiteral) args.get(0);
        String name = AstUtil.resolveName(className);
        
        if (shouldSkipClass(fn, name, scope)) {
        	return null;
        }        
        
        BaseNode config = args.get(1);
        BaseNode result = null;
        FunctionNode onCreated = null;

        // A third argument is the onCreated callback and is expected to be a function node.
        if (args.size() == 3) {
            onCreated = (FunctionNode) args.get(2);
        }
        
        result = getProcessedDefineNode(className, config, onCreated, scope);

        return result;
    }
    

    /**
     * The plugin builds replacement source from the name, config and callback, using the current
     * flag values. A null result means no rewrite.
     */
    private BaseNode getProcessedDefineNode(
		StringLiteral className, 
		BaseNode config, 
		FunctionNode onCreated, 
		ClassPathScopeSymbols scope
	) {

    	String rootStr = getPlugin().process(className, config, onCreated, scope, _includeMetadata, _addLocalXTypes);
		if(rootStr == null) {
			return null;
		}
        // The generated text is parsed, and its first top-level element becomes the replacement.
        // The text must therefore parse into at least one element.
        BaseNode rootNode = AstUtil.parse(rootStr).getElements().get(0);
        
        return rootNode;
    }

	public boolean isAddLocalXTypes() {
		return _addLocalXTypes;
	}

	public void setAddLocalXTypes(boolean addLocalXTypes) {
		this._addLocalXTypes = addLocalXTypes;
	}

	public boolean isCleanGeneratedSource() {
		return _cleanGeneratedSource;
	}

	public void setCleanGeneratedSource(boolean cleanGeneratedSource) {
		this._cleanGeneratedSource = cleanGeneratedSource;
	}
	
	public boolean getIncludeMetadata() {
		return _includeMetadata;
	}

	public void setIncludeMetadata(boolean includeMetadata) {
		this._includeMetadata = includeMetadata;
	}
	
	public boolean isV5() {
		return _isV5;
	}
	
	/**
	 * Only controls whether namespace conflicts are logged. Conflicting classes are skipped either
	 * way.
	 */
	public void setV5(boolean isV5) {
		_isV5 = isV5;
	}	
	
	
}
