/*
 * Represents one config entry of a class; getNode returns the node the config stands for. That
 * node is its own value, unwrapped from a {$value: ...} wrapper, and merged over the same-named
 * base-class config when both are object literals. It also builds setter and getter names from the
 * config name.
 */
package com.sencha.tools.compiler.sources.types;

import com.sencha.tools.compiler.ast.AstUtil;
import com.sencha.tools.compiler.ast.js.BaseNode;
import com.sencha.tools.compiler.ast.js.ObjectLiteral;
import com.sencha.util.JsonObjectHelper;
import com.sencha.util.StringUtil;

import java.util.Map;
import java.util.Set;

public class ClassConfig extends ClassMember {

    private BaseNode _original;
    private BaseNode _merged;
    private ClassDefinition _base;

    public ClassConfig(ClassDefinition def, String name, BaseNode node) {
        super(def, name, node);
        setIsConfig(true);
    }

    @Override
    public BaseNode getNode() {
        
        // Computed once: if the literal has a $value key, that value stands for the config,
        // otherwise the source node does.
        if( _original == null){
                BaseNode source = getSourceNode();
                if(source instanceof ObjectLiteral){
                        Map<String,BaseNode> vals = AstUtil.getObjectProperties((ObjectLiteral) source);
                        if(vals.containsKey("$value")){
                                source = vals.get("$value");
                        }
                }
                _original = source;
        }
        if(_merged == null){
                _merged = _original;
                ClassDefinition myClass = getClassDefinition();
            ClassDefinition myClassBase = myClass.getBaseClass();
            // _base starts null, so a class with no base class skips merging and returns the
            // unwrapped node.
            if(_base != myClassBase){
                _base = myClassBase;
                ClassMember baseConfig = _base.getConfigs().get(getName());
                // The base side comes from its own getNode, which for a ClassConfig is already
                // merged, so values accumulate along the whole chain.
                if(baseConfig != null && baseConfig.isConfig() && _original instanceof ObjectLiteral && baseConfig.getNode() instanceof ObjectLiteral){
                        JsonObjectHelper helper = new JsonObjectHelper();
                        _merged = helper.override((ObjectLiteral) baseConfig.getNode(), (ObjectLiteral) _original);
                }
            }
        } 
        return _merged;
    }

    public String getSetterName() {
        return "set" + StringUtil.capitalize(getName());
    }

    public String getGetterName() {
        return "get" + StringUtil.capitalize(getName());
    }

    public void addGeneratedNames(Set<String> names) {
        names.add(getSetterName());
        names.add(getGetterName());
    }
}
