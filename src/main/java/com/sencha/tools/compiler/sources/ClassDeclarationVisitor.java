package com.sencha.tools.compiler.sources;

import com.sencha.core.functional.Action;
import com.sencha.core.functional.Action2;
import com.sencha.tools.compiler.ast.AstUtil;
import com.sencha.tools.compiler.ast.js.ArrayLiteral;
import com.sencha.tools.compiler.ast.js.BaseNode;
import com.sencha.tools.compiler.ast.js.FunctionCall;
import com.sencha.tools.compiler.ast.js.FunctionNode;
import com.sencha.tools.compiler.ast.js.KeywordLiteral;
import com.sencha.tools.compiler.ast.js.ObjectLiteral;
import com.sencha.tools.compiler.ast.js.ObjectProperty;
import com.sencha.tools.compiler.ast.js.PropertyGet;
import com.sencha.tools.compiler.ast.js.ReturnStatement;
import com.sencha.tools.compiler.ast.js.StringLiteral;

import java.util.HashMap;
import java.util.Map;

/**
 * This visitor is intended to be used to inspect the key elements of an
 * Ext.define call when processing declarations of classes in their definition
 * context (rather than analysis of usage which has a different scope). This
 * class handles all directives appropriate to classes.
 * <p>
 * Inside of the class body, the method {@link #processMember} will be called
 * as each member of the class that is not a directive is declared.
 * <p>
 * In addition to the "processXXX" methods called on config and member
 * declaration, there are "processDeprecatedXXX" methods to handle the
 * "deprecated" directive.
 * <p>
 * Certain visit methods are also provided for use to control scoping and
 * capturing information about the current directive.
 *
 * @param <T> the scope type passed to {@link #processDefineObject}
 */
public class ClassDeclarationVisitor <T> extends BaseDefineVisitor<T> {

    /**
     * One constant for each config flavor directive: config, cachedConfig, eventedConfig,
     * renderConfig, beforeRenderConfig and proxyConfig.
     */
    public static enum ConfigType {
        CONFIG,
        CACHED,
        EVENTED,
        RENDER,
        BEFORE_RENDER,
        PROXY
    }

    /**
     * Non-null only while a directive handler is running inside processDefineObject, or while a
     * nested "statics" key in "privates" is being processed.
     */
    public BaseNode getCurrentDirective () {
        return _directive;
    }

    public int getCurrentDirectiveLine () {
        // Valid only while a directive handler is running; outside that window _directive is null
        // and getLineNumber throws a NullPointerException.
        return getLineNumber(_directive);
    }

    public FunctionCall getCurrentFunctionCall() {
        return _currentFunction;
    }

    /**
     * @return the version key of the current block when within the
     * "deprecated" handling.
     */
    public String getDeprecatedVersion () {
        return _deprecatedVersion;
    }

    /**
     * @return the node with the deprecated version when in a "deprecated" directive.
     */
    public BaseNode getDeprecatedVersionNode () {
        return _deprecatedVersionNode;
    }

    public static int getLineNumber(BaseNode node) {
        // Adds one to the line the node reports, as a one-based line number.
        return node.getLine() + 1;
    }

    public boolean isInheritable () {
        // True only while members of an "inheritableStatics" directive are being processed.
        return getInheritableDirective() != null;
    }

    public BaseNode getInheritableDirective () {
        return _inheritable;
    }

    public boolean isPrivate () {
        return getPrivateDirective() != null;
    }

    public BaseNode getPrivateDirective () {
        return _private;
    }

    public boolean isSingleton () {
        return getSingletonDirective() != null;
    }

    public BaseNode getSingletonDirective () {
        return _singleton;
    }

    public boolean isStatic () {
        return getStaticDirective() != null;
    }

    public BaseNode getStaticDirective () {
        return _static;
    }

    public boolean isOnClassBody () {
        return _onClassBody;
    }

    /**
     * processDefineObject sets this flag for each top-level property and restores the previous
     * value afterwards, so a value set here is seen again only after the loop finishes.
     */
    public void setOnClassBody (boolean onClassBody) {
        _onClassBody = onClassBody;
    }

    @Override
    public void onFunctionCall (FunctionCall node) {
        // Calls can nest, as in a(b()), so the outer call is saved and restored after the children
        // are visited. That way getCurrentFunctionCall() always returns the innermost call that
        // encloses the node being visited.
        FunctionCall previous = _currentFunction;
        _currentFunction = node;
        super.onFunctionCall(node);
        _currentFunction = previous;
    }

    public void reset () {
        _deprecatedVersion = null;
        _directive = null;
        _inheritable = null;
        _private = null;
        _singleton = null;
        _static = null;
    }

    @Override
    public void onReturnStatement(ReturnStatement ret) {
        BaseNode value = ret.getReturnValue();
        String name = AstUtil.resolveName(value);

        // The hook runs before the children of the return statement are visited.
        processReturnStatement(ret, name, value);
        super.onReturnStatement(ret);
    }

    @Override
    public void onObjectProperty (ObjectProperty property) {
        BaseNode nameNode = property.getLeft();
        String propertyName = AstUtil.resolveName(nameNode);
        BaseNode value = property.getRight();

        // Members found inside nested object literals are not on the class body. The flag is
        // cleared while the member is processed and then restored, so a nested property never sees
        // true and the outer class-body property gets its value back afterwards.
        boolean bodyWas = _onClassBody;
        _onClassBody = false;

        // super is not called here; processMember visits the value itself, so the right-hand side
        // is still traversed exactly once.
        processMember(nameNode, propertyName, value);

        _onClassBody = bodyWas;
    }

    /**
     * This method is called for each return statement that is visited, before
     * the statement's children are visited.
     * 
     * @param ret the return node
     * @param name the name of the value being returned
     * @param value the value node returned from the function
     */
    protected void processReturnStatement (ReturnStatement ret, String name,
            BaseNode value) {
    }

    /**
     * Called for the "alias" directive.
     */
    protected void processAlias(BaseNode valueNode, String name) {
    }

    /**
     * Processes the given node using the alias handler.
     */
    protected void processAliases(BaseNode valueNode) {
        processStringOrStrings(valueNode, _aliasHandler);
    }

    /**
     * Called for the "alternateClassName" directive.
     */
    protected void processAlternateClassName(BaseNode nameNode, String alternateName) {
    }

    /**
     * Processes the given node using the alternate class name handler.
     */
    protected void processAlternateClassNames (BaseNode valueNode) {
        processStringOrStrings(valueNode, _alternateClassNameHandler);
    }

    /**
     * Invoked for each class config (regardless of config flavor).
     * @param type the config type
     * @param nameNode the config name node
     * @param name the config name
     * @param propertyValueNode the configuration initialization value
     * @param meta the optional meta object or null, the meta object has the metaValue as its
     *        "$value" property
     */
    protected void processConfig (
        ConfigType type, BaseNode nameNode, String name, BaseNode propertyValueNode, ObjectLiteral meta) {
    }

    /**
     * Processes each named property of the given object node as a config.
     */
    protected void processConfigs (ConfigType type, BaseNode valueNode) {
        // A value that is not an object literal produces no config callbacks.
        if (!(valueNode instanceof ObjectLiteral)) {
            return; // weird
        }

        ObjectLiteral object = (ObjectLiteral) valueNode;
        for (ObjectProperty property : object.getElements()) {
            BaseNode propertyNameNode = property.getLeft();
            String propertyName = AstUtil.resolveName(propertyNameNode);
            BaseNode propertyValueNode = property.getRight();
            ObjectLiteral meta = null;

            // Only the plain "config" directive supports the $value form. For cachedConfig,
            // eventedConfig and the others, an object literal value is passed through unchanged as
            // the config value with a null meta.
            if (type == ConfigType.CONFIG && (propertyValueNode instanceof ObjectLiteral)) {
                // Some configs include metadata in addition to the config value. Basically, if
                // there is an object literal with a "$value" property it is the config value and
                // the other properties form the metdata:
                // 
                // config: {
                //     slug: {
                //         $value: null,
                //         bindable: true
                //     }
                // }
                //
                ObjectLiteral objectValue = (ObjectLiteral) propertyValueNode;

                // The first "$value" key wins. meta is the whole object, including the $value
                // entry itself. An object without "$value" stays the config value, and meta stays
                // null.
                for (ObjectProperty prop : objectValue.getElements()) {
                    String name = AstUtil.resolveName(prop.getLeft());
                    if ("$value".equals(name)) {
                        meta = objectValue;
                        propertyValueNode = prop.getRight();
                        break;
                    }
                }
            }
            processConfig(type, propertyNameNode, propertyName, propertyValueNode, meta);
        }
    }

    /**
     * Called for the "debugHooks" directive.
     */
    protected void processDebugHooks (BaseNode valueNode) {
    }

    /**
     * Called for the "deprecated" directive.
     */
    protected void processDeprecated (BaseNode valueNode) {
        if (!(valueNode instanceof ObjectLiteral)) {
            return; // weird
        }

        ObjectLiteral object = (ObjectLiteral) valueNode;
        for (ObjectProperty property : object.getElements()) {
            // each key is a version with its own block of deprecated members
            BaseNode propertyNameNode = property.getLeft();
            BaseNode propertyValueNode = property.getRight();

            // Version keys whose value is not an object literal are skipped. The version fields
            // are therefore only non-null while a block is being processed.
            if (propertyValueNode instanceof ObjectLiteral) {
                _deprecatedVersionNode = propertyNameNode;
                _deprecatedVersion = AstUtil.resolveName(propertyNameNode);
                processDeprecatedBlock((ObjectLiteral) propertyValueNode);
                _deprecatedVersion = null;
                _deprecatedVersionNode = null;
            }
        }
    }

    /**
     * Processes the given object node for a version of deprecated directive. This is called for
     * each version key within the full deprecated directive: {@code deprecated: {X: { ... }, ...}}.
     * Special handling is implemented here to skip blocks that should be ignored (such as "statics"
     * block when this class process static members). The caller it not expected to call this
     * method directly, but it may be overridden to additional such blocks.
     */
    protected void processDeprecatedBlock (ObjectLiteral object) {
        for (ObjectProperty property : object.getElements()) {
            BaseNode propertyValueNode = property.getRight();

            if ((propertyValueNode instanceof ObjectLiteral) && (property.getRight() instanceof ObjectLiteral)) {
                ObjectLiteral childObject = (ObjectLiteral) property.getRight();

                String key = AstUtil.resolveName(property.getLeft());

                if ("methods".equals(key)) {
                    processDeprecatedMethods(childObject);
                } else if ("properties".equals(key)) {
                    processDeprecatedProperties(childObject);
                } else if ("configs".equals(key)) {
                    // Deprecated configs nested under a deprecated "statics" block are skipped
                    // entirely.
                    if (isStatic()) {
                        /*
                         * Probably never happens. If someone has a static config, they should mark
                         * it as being deprecated at a higher level.
                         */
                        continue;
                    }
                    processDeprecatedConfigs(childObject);
                } else if ("statics".equals(key)) {
                    // A "statics" block nested in another "statics" block is ignored, so static
                    // nesting is at most one level deep.
                    if (isStatic()) {
                        // We cannot have multiple nested static blocks, so if we are nested
                        // in static, ignore this static block
                        continue;
                    }

                    // While a nested "statics" block is processed, the "statics" key node stands
                    // in as the static directive, so isStatic() is true for the members reported
                    // inside it. It is cleared afterwards rather than restored, which is correct
                    // here only because the recursion never enters this branch when already
                    // static.
                    _static = property.getLeft();
                    processDeprecatedBlock(childObject);
                    _static = null;
                }
            }
        }
    }

    /**
     * Called for deprecated configs where the newNameNode or the messageNode may be null; both
     * are null when the value is neither a string nor an object.
     */
    protected void processDeprecatedConfig (
        BaseNode nameNode, String name, StringLiteral newNameNode, StringLiteral messageNode) {

    }

    /**
     * Processes config in the deprecated directive.
     */
    protected void processDeprecatedConfigs(ObjectLiteral object) {
        for (ObjectProperty property : object.getElements()) {
            BaseNode nameNode = property.getLeft();
            BaseNode valueNode = property.getRight();
            String name = AstUtil.resolveName(nameNode);

            if (valueNode instanceof StringLiteral) {
                processDeprecatedConfig(nameNode, name, (StringLiteral) valueNode, null);
                continue;
            }

            if (valueNode instanceof ObjectLiteral) {
                // Only the first "message" key is considered. If its value is not a string
                // literal, nothing is reported for this config, and the same holds when the object
                // has no "message" key.
                for (ObjectProperty prop : ((ObjectLiteral) valueNode).getElements()) {
                    if ("message".equals(AstUtil.resolveName(prop.getLeft()))) {
                        if (prop.getRight() instanceof StringLiteral) {
                            processDeprecatedConfig(nameNode, name, null, (StringLiteral) prop.getRight());
                        }
                        break;
                    }
                }
                continue;
            }

            // Values that are neither strings nor objects, such as functions or booleans, are
            // still reported, with both nodes null.
            processDeprecatedConfig(nameNode, name, null, null);
        }
    }

    /**
     * Called for deprecated methods where the newNameNode, the messageNode, and the functionNode
     * values may be null; all are null when the value is not a string, object or function.
     */
    protected void processDeprecatedMethod (
            BaseNode nameNode,
            String name,
            StringLiteral newNameNode,
            StringLiteral messageNode,
            FunctionNode functionNode) {

    }

    /**
     * Processes methods in the deprecated directive.
     */
    protected void processDeprecatedMethods(ObjectLiteral object) {
        for (ObjectProperty property : object.getElements()) {
            BaseNode nameNode = property.getLeft();
            BaseNode valueNode = property.getRight();
            String name = AstUtil.resolveName(nameNode);

            if (valueNode instanceof StringLiteral) {
                processDeprecatedMethod(nameNode, name, (StringLiteral) valueNode, null, null);
                continue;
            }

            StringLiteral messageNode = null;
            FunctionNode functionNode = null;

            if (valueNode instanceof ObjectLiteral) {
                // There is no break in this loop, so if "message" or "fn" is repeated, the last
                // valid occurrence wins.
                for (ObjectProperty prop : ((ObjectLiteral) valueNode).getElements()) {
                    String key = AstUtil.resolveName(prop.getLeft());

                    if ("message".equals(key)) {
                        if (prop.getRight() instanceof StringLiteral) {
                            messageNode = (StringLiteral) prop.getRight();
                        }
                    } else if ("fn".equals(key)) {
                        if (prop.getRight() instanceof FunctionNode) {
                            functionNode = (FunctionNode) prop.getRight();
                        }
                    }
                }

                // An object that has neither a string "message" nor a function "fn" produces no
                // callback at all. This differs from the final fallthrough below, which reports
                // all nulls.
                if (messageNode == null && functionNode == null) {
                    continue;
                }

                processDeprecatedMethod(nameNode, name, null, messageNode, functionNode);
                continue;
            }

            if (valueNode instanceof FunctionNode) {
                processDeprecatedMethod(nameNode, name, null, null, (FunctionNode) valueNode);
                continue;
            }

            processDeprecatedMethod(nameNode, name, null, null, null);
        }
    }

    /**
     * Called for deprecated properties where the newNameNode or the messageNode may be null; both
     * are null when the value is neither a string nor an object.
     */
    protected void processDeprecatedProperty (
        BaseNode nameNode, String name, StringLiteral newNameNode, StringLiteral messageNode) {

    }

    /**
     * Processes all of the properties of the deprecated directive.
     */
    protected void processDeprecatedProperties(ObjectLiteral object) {
        for (ObjectProperty property : object.getElements()) {
            BaseNode nameNode = property.getLeft();
            BaseNode valueNode = property.getRight();
            String name = AstUtil.resolveName(nameNode);

            if (valueNode instanceof StringLiteral) {
                processDeprecatedProperty(nameNode, name, (StringLiteral) valueNode, null);
                continue;
            }

            if (valueNode instanceof ObjectLiteral) {
                for (ObjectProperty prop : ((ObjectLiteral) valueNode).getElements()) {
                    if ("message".equals(AstUtil.resolveName(prop.getLeft()))) {
                        if (prop.getRight() instanceof StringLiteral) {
                            processDeprecatedProperty(nameNode, name, null, (StringLiteral) prop.getRight());
                        }
                        break;
                    }
                }
                continue;
            }

            processDeprecatedProperty(nameNode, name, null, null);
        }
    }

    /**
     * Called for the "extend" directive.
     */
    protected void processExtend(BaseNode valueNode, String className) {
    }

    /**
     * Called for the "inheritableStatics" directive.
     */
    protected void processInheritableStatics(BaseNode valueNode) {
        if (!(valueNode instanceof ObjectLiteral)) {
            return; // weird
        }

        // _inheritable is set before processStatics runs, and processStatics then records the same
        // directive node as _static. Members of "inheritableStatics" therefore report both
        // isInheritable() and isStatic(). Both fields are null again once this returns.
        _inheritable = _directive;
        processStatics(valueNode);
        _inheritable = null;
    }

    /**
     * Called for the class members not otherwise recognized as a directive or a config.
     */
    protected void processMember(BaseNode nameNode, String name, BaseNode valueNode) {
        if (valueNode instanceof FunctionNode) {
            processMethod(nameNode, name, (FunctionNode) valueNode);
        } else {
            processMemberProperty(nameNode, name, valueNode);
        }

        // The value is visited after the callback so that function calls, return statements and
        // nested objects inside the member are seen. The callback runs first, and the visit
        // happens for both methods and properties.
        visit(valueNode);
    }

    /**
     * Called for non-method class members.
     */
    protected void processMemberProperty(BaseNode nameNode, String name, BaseNode valueNode) {
    }

    /**
     * Called for class method members.
     */
    protected void processMethod(BaseNode nameNode, String name, FunctionNode valueNode) {
    }

    /**
     * Called for the "mixins" directive. The className argument is the class name of the mixin.
     * The mixinName argument is the name of the mixin (the config key), if the "mixins" definition
     * is an object.
     */
    protected void processMixin(BaseNode classNameNode, String className, String mixinName) {
    }

    /**
     * Process the mixins.
     */
    protected void processMixins(BaseNode valueNode) {
        // Mixins may be one name, an array of names, or an object whose keys become the mixinName.
        // Names may be string literals or dotted references resolved to a name. Any other element
        // or value type is silently ignored.
        if (valueNode instanceof ArrayLiteral) {
            ArrayLiteral mixinsArray = (ArrayLiteral) valueNode;
            for (BaseNode el : mixinsArray.getElements()) {
                if (el instanceof StringLiteral) {
                    processMixin(el, ((StringLiteral) el).getValue(), null);
                } else if (el instanceof PropertyGet) {
                    processMixin(el, AstUtil.resolveName(el), null);
                }
            }
        } else if (valueNode instanceof ObjectLiteral) {
            ObjectLiteral mixinsObject = (ObjectLiteral) valueNode;
            for (ObjectProperty prop : mixinsObject.getElements()) {
                String name = AstUtil.resolveName(prop.getLeft());
                BaseNode el = prop.getRight();
                if (el instanceof StringLiteral) {
                    processMixin(el, ((StringLiteral) el).getValue(), name);
                } else if (el instanceof PropertyGet) {
                    processMixin(el, AstUtil.resolveName(el), name);
                }
            }
        } else if (valueNode instanceof StringLiteral) {
            processMixin(valueNode, ((StringLiteral) valueNode).getValue(), null);
        } else if (valueNode instanceof PropertyGet) {
            processMixin(valueNode, AstUtil.resolveName(valueNode), null);
        }
    }

    /**
     * Called for the "override" directive.
     */
    protected void processOverride(BaseNode valueNode, String targetClassName) {
    }

    /**
     * Called for each config individually.
     */
    protected void processPlatformConfig (String criteria, String configName, BaseNode value) {
    }

    /**
     * Process each platform-specific config.
     */
    protected void processPlatformConfigs(BaseNode valueNode) {
        processDynamicConfigs(valueNode, false);
    }

    /**
     * Called for the "privates" directive.
     */
    protected void processPrivates(BaseNode valueNode) {
        if (!(valueNode instanceof ObjectLiteral)) {
            return; // weird
        }

        // Every member of the block is reported while isPrivate() returns true.
        _private = _directive;
        ObjectLiteral object = (ObjectLiteral) valueNode;
        for (ObjectProperty property : object.getElements()) {
            BaseNode propertyNameNode = property.getLeft();
            String propertyName = AstUtil.resolveName(propertyNameNode);
            BaseNode propertyValueNode = property.getRight();

            if ("statics".equals(propertyName)) {
                // A "statics" key inside "privates" temporarily becomes the current directive so
                // processStatics records that key node as the static directive. _private stays set
                // during this call, so those members report both isPrivate() and isStatic(). The
                // previous directive is restored before continuing with the remaining private
                // members.
                BaseNode previous = getCurrentDirective();
                _directive = propertyNameNode;
                processStatics(propertyValueNode);
                _directive = previous;
                continue;
            }

            processMember(propertyNameNode, propertyName, propertyValueNode);
        }
        _private = null;
    }

    /**
     * Called for the "requires" directive.
     */
    protected void processRequire(BaseNode valueNode, String name) {
    }

    /**
     * Processes the given node using the require handler.
     */
    protected void processRequires(BaseNode valueNode) {
        processStringOrStrings(valueNode, _requireHandler);
    }

    /**
     * Called for each config individually.
     */
    protected void processResponsiveConfig (String criteria, String configName, BaseNode value) {
    }

    /**
     * Process each responsive config.
     */
    protected void processResponsiveConfigs(BaseNode valueNode) {
        processDynamicConfigs(valueNode, true);
    }

    /**
     * Called for the "singleton" directive.
     */
    protected void processSingleton(BaseNode valueNode) {
        String value = "true";

        // A string value is accepted as well as a boolean keyword, and both are compared as text
        // below.
        if (valueNode instanceof StringLiteral) { // weird
            value = ((StringLiteral) valueNode).getValue();
        } else if (valueNode instanceof KeywordLiteral) {
            KeywordLiteral lit = (KeywordLiteral) valueNode;
            if (lit.isBooleanLiteral()) {
                value = lit.getValue();
            }
        }

        // A value of "false" in any letter case, or the exact string "0", turns the directive off;
        // anything else marks the class a singleton. For example, singleton: 'FALSE' does not mark
        // it, while singleton: 1 or singleton: null keeps the default "true" and does, because
        // only string and boolean keyword nodes replace the default.
        if (!"false".equalsIgnoreCase(value) && !"0".equals(value)) {
            _singleton = _directive;
        }
    }

    /**
     * Called for the "statics" directive.
     */
    protected void processStatics(BaseNode valueNode) {
        if (!(valueNode instanceof ObjectLiteral)) {
            return; // weird
        }

        // Every member in this block is reported while isStatic() returns true. The field is
        // cleared at the end rather than restored.
        _static = _directive;
        ObjectLiteral object = (ObjectLiteral) valueNode;
        for (ObjectProperty property : object.getElements()) {
            BaseNode propertyNameNode = property.getLeft();
            String propertyName = AstUtil.resolveName(propertyNameNode);
            BaseNode propertyValueNode = property.getRight();

            processMember(propertyNameNode, propertyName, propertyValueNode);
        }
        _static = null;
    }

    /**
     * Called for the "uses" directive.
     */
    protected void processUse(BaseNode valueNode, String name) {
    }

    /**
     * Processes the given node using the use handler.
     */
    protected void processUses(BaseNode valueNode) {
        processStringOrStrings(valueNode, _useHandler);
    }

    /**
     * Called for the "xtype" directive.
     */
    protected void processXType(BaseNode valueNode, String name) {
    }

    /**
     * Processes the given value node using the _xtypeHandler.
     */
    protected void processXTypes(BaseNode valueNode) {
        processStringOrStrings(valueNode, _xtypeHandler);
    }

    /**
     * This method processes all dynamic configs, calling the responsive or the platform config
     * method for each config depending on the given flag.
     */
    private void processDynamicConfigs (BaseNode valueNode, boolean responsive) {
        if (!(valueNode instanceof ObjectLiteral)) {
            return; // weird
        }

        ObjectLiteral object = (ObjectLiteral) valueNode;
        for (ObjectProperty property : object.getElements()) {
            BaseNode criteriaNode = property.getLeft();
            BaseNode propertiesNode = property.getRight();

            String criteria = AstUtil.resolveName(criteriaNode);

            // The structure is criteria key to an object of configs. For example, { desktop: {
            // width: 100 } } yields criteria "desktop", configName "width" and the node for 100.
            // Criteria values that are not object literals are skipped.
            if (propertiesNode instanceof ObjectLiteral) {
                ObjectLiteral propertiesObject = (ObjectLiteral) propertiesNode;

                for (ObjectProperty configProperty : propertiesObject.getElements()) {
                    BaseNode configNameNode = configProperty.getLeft();
                    BaseNode configValueNode = configProperty.getRight();
                    String configName = AstUtil.resolveName(configNameNode);

                    if (responsive) {
                        processResponsiveConfig(criteria, configName, configValueNode);
                    } else {
                        processPlatformConfig(criteria, configName, configValueNode);
                    }
                }
            }
        }
    }

    /**
     * Processes the given node calling the given action for each string literal found inside of the
     * node. Basically, this handles values like strings and string arrays, using the action for
     * each string in that node.
     */
    private void processStringOrStrings (
        BaseNode valueNode, Action2<BaseNode, String> action) {

        if (valueNode instanceof StringLiteral) {
            action.call(valueNode, ((StringLiteral) valueNode).getValue());
        } else if (valueNode instanceof ArrayLiteral) {
            ArrayLiteral array = (ArrayLiteral) valueNode;
            // Array elements that are not string literals are skipped. A value that is neither a
            // string nor an array produces no callback.
            for (BaseNode el : array.getElements()) {
                if (el instanceof StringLiteral) {
                    action.call(el, ((StringLiteral) el).getValue());
                }
            }
        }
    }

    /**
     * Each key is a directive name inside the Ext.define body. The actions call the overridable
     * process methods, and the handler fields they use are read at call time, after construction
     * has finished, so their declaration order below does not matter.
     */
    private final Map<String, Action<BaseNode>> _handlers = new HashMap<String, Action<BaseNode>>() {{
        put("alias", new Action<BaseNode>() {
            @Override
            public void call (BaseNode valueNode) {
                processAliases(valueNode);
            }
        });

        put("alternateClassName", new Action<BaseNode>() {
            @Override
            public void call (BaseNode valueNode) {
                processAlternateClassNames(valueNode);
            }
        });

        put("debugHooks", new Action<BaseNode>() {
        	@Override
        	public void call (BaseNode valueNode) {
        		processDebugHooks(valueNode);
        	}
        });

        put("deprecated", new Action<BaseNode>() {
            @Override
            public void call (BaseNode valueNode) {
                processDeprecated(valueNode);
            }
        });

        put("extend", new Action<BaseNode>() {
            @Override
            public void call (BaseNode valueNode) {
                processExtend(valueNode, AstUtil.resolveName(valueNode));
            }
        });

        put("inheritableStatics", new Action<BaseNode>() {
            @Override
            public void call (BaseNode valueNode) {
                processInheritableStatics(valueNode);
            }
        });

        put("mixins", new Action<BaseNode>() {
            @Override
            public void call(BaseNode valueNode) {
                processMixins(valueNode);
            }
        });

        put("override", new Action<BaseNode>() {
            @Override
            public void call (BaseNode valueNode) {
                processOverride(valueNode, AstUtil.resolveName(valueNode));
            }
        });

        put("platformConfig", new Action<BaseNode>() {
            @Override
            public void call (BaseNode valueNode) {
                processPlatformConfigs(valueNode);
            }
        });

        put("privates", new Action<BaseNode>() {
            @Override
            public void call (BaseNode valueNode) {
                processPrivates(valueNode);
            }
        });

        put("requires", new Action<BaseNode>() {
            @Override
            public void call (BaseNode valueNode) {
                processRequires(valueNode);
            }
        });

        put("responsiveConfig", new Action<BaseNode>() {
            @Override
            public void call (BaseNode valueNode) {
                processResponsiveConfigs(valueNode);
            }
        });

        put("singleton", new Action<BaseNode>() {
            @Override
            public void call (BaseNode valueNode) {
                processSingleton(valueNode);
            }
        });

        put("statics", new Action<BaseNode>() {
            @Override
            public void call (BaseNode valueNode) {
                processStatics(valueNode);
            }
        });

        put("uses", new Action<BaseNode>() {
            @Override
            public void call (BaseNode valueNode) {
                processUses(valueNode);
            }
        });

        put("xtype", new Action<BaseNode>() {
            @Override
            public void call (BaseNode valueNode) {
                processXTypes(valueNode);
            }
        });

        put("config", new Action<BaseNode>() {
            @Override
            public void call (BaseNode valueNode) {
                processConfigs(ConfigType.CONFIG, valueNode);
            }
        });

        put("cachedConfig", new Action<BaseNode>() {
            @Override
            public void call (BaseNode valueNode) {
                processConfigs(ConfigType.CACHED, valueNode);
            }
        });

        put("eventedConfig", new Action<BaseNode>() {
            @Override
            public void call (BaseNode valueNode) {
                processConfigs(ConfigType.EVENTED, valueNode);
            }
        });

        put("proxyConfig", new Action<BaseNode>() {
            @Override
            public void call (BaseNode valueNode) {
                processConfigs(ConfigType.PROXY, valueNode);
            }
        });

        put("renderConfig", new Action<BaseNode>() {
            @Override
            public void call (BaseNode valueNode) {
                processConfigs(ConfigType.RENDER, valueNode);
            }
        });

        put("beforeRenderConfig", new Action<BaseNode>() {
            @Override
            public void call (BaseNode valueNode) {
                processConfigs(ConfigType.BEFORE_RENDER, valueNode);
            }
        });
    }};

    private final Action2<BaseNode, String> _alternateClassNameHandler = new Action2<BaseNode, String>() {
        @Override
        public void call (BaseNode valueNode, String value) {
            processAlternateClassName(valueNode, value);
        }
    };

    private final Action2<BaseNode, String> _aliasHandler = new Action2<BaseNode, String>() {
        @Override
        public void call (BaseNode valueNode, String value) {
            processAlias(valueNode, value);
        }
    };

    private final Action2<BaseNode, String> _requireHandler = new Action2<BaseNode, String>() {
        @Override
        public void call (BaseNode valueNode, String value) {
            processRequire(valueNode, value);
        }
    };

    private final Action2<BaseNode, String> _useHandler = new Action2<BaseNode, String>() {
        @Override
        public void call (BaseNode valueNode, String value) {
            processUse(valueNode, value);
        }
    };

    private final Action2<BaseNode, String> _xtypeHandler = new Action2<BaseNode, String>() {
        @Override
        public void call (BaseNode valueNode, String value) {
            processXType(valueNode, value);
        }
    };

    private FunctionCall _currentFunction;
    private String _deprecatedVersion;
    private boolean _onClassBody;

    private BaseNode _deprecatedVersionNode;
    private BaseNode _directive;
    private BaseNode _inheritable;
    private BaseNode _private;
    private BaseNode _singleton;
    private BaseNode _static;

    @Override
    protected boolean processDefineObject (ObjectLiteral body, StringLiteral className, T scope) {
        // State from a previous Ext.define body must not leak into this one, so the directive and
        // the modifier fields are cleared before the properties are walked.
        reset();

        for (ObjectProperty property : body.getElements()) {
            boolean bodyWas = _onClassBody;
            _onClassBody = true;

            BaseNode nameNode = property.getLeft();
            String propertyName = AstUtil.resolveName(nameNode);
            BaseNode value = property.getRight();

            // A property name that has no entry in _handlers is not a directive and is reported as
            // a member. That includes names that could not be resolved, which come back as a null
            // key here.
            Action<BaseNode> handler = _handlers.get(propertyName);

            if (handler != null) {
                // The directive node is set only for the duration of the handler. The modifier
                // fields (_private, _static and so on) take their value from it.
                _directive = nameNode;
                handler.call(value);
                _directive = null;
            } else {
                processMember(nameNode, propertyName, value);
            }

            _onClassBody = bodyWas;
        }

        // Returning false tells the base visitor not to walk the children again, because every
        // property has already been dispatched above.
        return false; // we have handled children
    }
}
