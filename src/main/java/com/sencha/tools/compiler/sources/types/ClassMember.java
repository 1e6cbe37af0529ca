/*
 * Base for members declared in a class body. It ties a member's name and node to its owning class
 * and to the superclass member it overrides. It also carries flags marking a member as an override
 * or a config, and ClassConfig sets the config flag when it is constructed.
 */
package com.sencha.tools.compiler.sources.types;

import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.ast.js.BaseNode;

import org.slf4j.Logger;

public class ClassMember extends BaseTypeElement {
    private static final Logger _logger = SenchaLogManager.getLogger();
    private ClassDefinition _classDef;
    private ClassMember _superMember;
    private boolean _isOverride;
    private boolean _isConfig;

    public ClassMember(ClassDefinition def, String name, BaseNode node) {
        super(name, node);
        _classDef = def;
    }

    public ClassDefinition getClassDefinition() {
        return _classDef;
    }

    /**
     * Refuses to link a member to itself, logging an error and keeping any earlier super member;
     * the longer log line is built only when debug logging is on.
     */
    public void setSuperMember(ClassMember member){
        if(member == this){
            _logger.error("setting super member to 'this' : {}.{}", getClassDefinition().getName(), getName());
        }else{

            if(_logger.isDebugEnabled()){
                String myClass = getClassDefinition().getClassName();
                String superClass = member.getClassDefinition().getClassName();
                _logger.info("setting super {}.{} on {}.{}", superClass, member.getName(), myClass, getName());
            }
            _superMember = member;
        }
    }

    public ClassMember getSuperMember(){
        return _superMember;
    }

    public void setOverride(boolean enable){
        _isOverride = enable;
    }

    public boolean isOverride(){
        return _isOverride;
    }

    public void setIsConfig(boolean isConfig){
        _isConfig = isConfig;
    }

    public boolean isConfig(){
        return _isConfig;
    }

    /**
     * Joins the owning class name and the member name with a dot, so class Foo and member bar give
     * Foo.bar.
     */
    public String getFullMemberName(){
        return getClassDefinition().getClassName()+"."+getName();
    }
}
