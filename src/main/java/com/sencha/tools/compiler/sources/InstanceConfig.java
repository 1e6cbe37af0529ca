/*
 * Builds, for one object literal used as an instance config, a map from name to value that merges
 * the members of its class with the literal's own properties. The constructor stores the literal,
 * the optional defaults and the optional class definition, then calls mapConfigProperties once.
 * After that the map is only read; the current-dependency field is the one value that callers set
 * and read later. Class members are entered first, then each property from defaults overridden by
 * config takes the entry of the same name and is flagged local. An application name comes from the
 * class or, if that is empty, from its override targets or base classes.
 */
package com.sencha.tools.compiler.sources;

import com.sencha.tools.compiler.ast.AstUtil;
import com.sencha.tools.compiler.ast.js.BaseNode;
import com.sencha.tools.compiler.ast.js.KeywordLiteral;
import com.sencha.tools.compiler.ast.js.ObjectLiteral;
import com.sencha.tools.compiler.sources.types.AutoDependency;
import com.sencha.tools.compiler.sources.types.ClassDefinition;
import com.sencha.tools.compiler.sources.types.ClassMember;
import com.sencha.util.JsonObjectHelper;
import com.sencha.util.StringUtil;

import java.util.LinkedHashMap;
import java.util.Map;

public class InstanceConfig  {
    private String _detectedAppName;
    private ObjectLiteral _config;
    private ObjectLiteral _defaults;
    private ClassDefinition _classDef;
    /**
     * A LinkedHashMap keeps insertion order: class members first, then config-only names. A config
     * name that matches a member overwrites that entry but keeps the member's position.
     */
    private Map<String,InstanceConfigMember> _values = new LinkedHashMap<String,InstanceConfigMember>();
    private AutoDependency _currentDependency;
    
    public InstanceConfig(ObjectLiteral obj, ObjectLiteral defaults) {
        this(obj,defaults,null);
    }
    public InstanceConfig(ObjectLiteral obj, ClassDefinition prototype){
        this(obj,null,prototype);
    }
    /**
     * The application name taken here is only a starting point; detectApplicationName walks up the
     * hierarchy only while it is still null or empty.
     */
    public InstanceConfig(ObjectLiteral obj, ObjectLiteral defaults, ClassDefinition prototype) {
        _config = obj;
        _defaults = defaults;
        _classDef = prototype;
        if ( _classDef != null){
        	_detectedAppName = _classDef.getDetectedApplicationName();
        }
        mapConfigProperties();
    }
    private void mapConfigProperties(){
        
        
        Map<String,BaseNode> defaults = AstUtil.getObjectProperties(_defaults); 
        Map<String,BaseNode> config = AstUtil.getObjectProperties(_config); 
        JsonObjectHelper helper = new JsonObjectHelper();
        // override takes the defaults first and the config second; the loop below walks the map it
        // returns.
        defaults = helper.override(defaults,config);
        
        ClassDefinition classDef = getClassDefinition();
        Map<String,ClassMember> members = null; 
        if (classDef != null ){
            detectApplicationName(classDef);
            members = classDef.getMembers();
        } else {
            // With no class definition the member map is empty, so isStrict stays false and every
            // config property goes in as a plain local value.
            members = new LinkedHashMap<String,ClassMember>();
        }
        // Strict mode is on only when $configStrict is a boolean keyword literal with the code
        // checked below. Any other node, or no such member, leaves isStrict false.
        ClassMember strict = members.get("$configStrict");
        boolean isStrict = false;
        if (strict != null) {
            BaseNode strictNode = strict.getNode();
            if (strictNode instanceof KeywordLiteral) {
                KeywordLiteral literal = (KeywordLiteral) strictNode;
                if (literal.isBooleanLiteral()) {
                    // 45 is the keyword code of the literal true
                    isStrict = literal.getCode() == 45;
                }
            }
        }
        // Class members go in without the local flag, so isLocalValue returns false for names that
        // the config does not set.
        for ( Map.Entry<String, ClassMember> entry : members.entrySet()){
            String name = entry.getKey();
            ClassMember member = entry.getValue();
            InstanceConfigMember icm = new InstanceConfigMember();
            icm.setName(name);
            icm.setMember(member);
            icm.setNode(member.getNode());
            _values.put(name,icm);
        }
        
        for ( Map.Entry<String,BaseNode> entry : defaults.entrySet()){
            String name = entry.getKey();
            BaseNode instNode = entry.getValue();
            ClassMember member = members.get(name);
            BaseNode value = instNode;
            
            if (member != null){
            
                // In strict mode a member that is not a config keeps the raw instance node.
                // Otherwise, when both nodes are object literals, they are merged with the
                // instance passed second. For example, class {a:1} and instance {b:2} give
                // override(classNode, instNode).
                if ( !member.isConfig() && isStrict){
                    //do nothing
                } else {
                    BaseNode classNode = member.getNode();
                    if ( (instNode instanceof ObjectLiteral) && (classNode instanceof ObjectLiteral)){
                        value = helper.override((ObjectLiteral)classNode, (ObjectLiteral)instNode);

                    }
                }
            } 
            // Each config property gets a new entry marked local. It replaces any class entry of
            // the same name, so the entry loses that member's ClassMember reference.
            InstanceConfigMember icm = new InstanceConfigMember();
            icm.setName(name);
            icm.setNode(value);
            icm.setLocal(true);
            _values.put(name,icm);
        }
    }
    /**
     * Stops at the first non-empty name or at the end of the chain. An override class moves to its
     * target and any other class moves to its base class.
     */
    private void detectApplicationName(ClassDefinition def){
        while (true){
            if (StringUtil.isNullOrEmpty(_detectedAppName)){
                _detectedAppName = def.getDetectedApplicationName();
            }
            if ( def.isOverride()){
                def = def.getOverrideTarget();
            } else {
                def = def.getBaseClass();
            }
            if ( def == null || ! StringUtil.isNullOrEmpty(_detectedAppName)){
                break;
            }
        }
    }
    public Map<String,InstanceConfigMember> getValues(){
        return _values;
    }
    public InstanceConfigMember getValue(String name){
        return _values.get(name);
    }
    public BaseNode getNode(String name){
        InstanceConfigMember member = getValue(name);
        if (member != null){
            return member.getNode(); 
        }
        return null;
    }
    public ObjectLiteral getOriginalValue(){
        return _config;
    }
    public ClassDefinition getClassDefinition(){
        return _classDef;
    }
    public String getDetectedApplicatioName(){
        return _detectedAppName;
    }
    /**
     * Throws NullPointerException for a name with no entry, whereas getNode returns null in that
     * case.
     */
    public boolean isLocalValue(String name){
        return _values.get(name).isLocal();
    }
    public String getClassName(){
        if ( _classDef == null ){
            return null;
        }
        return _classDef.getClassName();
    }
    public AutoDependency getCurrentDependency() {
        return _currentDependency;
    }
    public void setCurrentDependency(AutoDependency currentDependency) {
        _currentDependency = currentDependency;
    }
    /**
     * Holds one merged entry. The member is set only on entries that come from the class, and the
     * local flag only on entries that come from the config.
     */
    public static class InstanceConfigMember {
        private boolean _isLocal;
        private ClassMember _member;
        private String _name;
        private BaseNode _node;
        public boolean isLocal() {
            return _isLocal;
        }
        public void setLocal(boolean isLocal) {
            _isLocal = isLocal;
        }
        public ClassMember getMember() {
            return _member;
        }
        public void setMember(ClassMember member) {
            _member = member;
        }
        public String getName() {
            return _name;
        }
        public void setName(String name) {
            _name = name;
        }
        public BaseNode getNode() {
            return _node;
        }
        public void setNode(BaseNode node) {
            _node = node;
        }
    }
}
