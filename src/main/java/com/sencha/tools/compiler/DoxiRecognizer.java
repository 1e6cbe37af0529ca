/*
 * Turns Ext.define class bodies found in JavaScript sources into auto-detected doc comments, so
 * that undocumented classes, configs, properties and methods still get tags. beforeFile parses
 * each .js file and hands the tree to an anonymous ClassDeclarationVisitor, whose process*
 * callbacks fire as the base visitor walks a class definition. processDefineObject opens the class
 * comment in _classTag, and the directive callbacks it triggers add their tags to it. Method
 * handling shares _methodTag and _currMethod with the return-statement and function-node hooks, so
 * chainable tags only reach the method whose body is being walked. Member comments get static,
 * private, inheritable and member-of tags from applyState.
 */
package com.sencha.tools.compiler;

import com.sencha.util.PathUtil;
import com.sencha.doxi.Builder;
import com.sencha.doxi.Comment;
import com.sencha.doxi.Tag;
import com.sencha.doxi.model.Location;
import com.sencha.doxi.processor.DefaultRecognizer;
import com.sencha.doxi.tags.AccessorTag;
import com.sencha.doxi.tags.AliasTag;
import com.sencha.doxi.tags.AlternateClassNameTag;
import com.sencha.doxi.tags.ChainableTag;
import com.sencha.doxi.tags.ClassTag;
import com.sencha.doxi.tags.ConfigTag;
import com.sencha.doxi.tags.DeprecatedTag;
import com.sencha.doxi.tags.DisableTag;
import com.sencha.doxi.tags.EventedTag;
import com.sencha.doxi.tags.ExtendsTag;
import com.sencha.doxi.tags.FiresTag;
import com.sencha.doxi.tags.InheritableTag;
import com.sencha.doxi.tags.MemberOfTag;
import com.sencha.doxi.tags.MethodTag;
import com.sencha.doxi.tags.MixinsTag;
import com.sencha.doxi.tags.OverrideTag;
import com.sencha.doxi.tags.ParamTag;
import com.sencha.doxi.tags.PrivateTag;
import com.sencha.doxi.tags.PropertyTag;
import com.sencha.doxi.tags.RequiresTag;
import com.sencha.doxi.tags.ReturnTag;
import com.sencha.doxi.tags.SingletonTag;
import com.sencha.doxi.tags.StaticTag;
import com.sencha.doxi.tags.UsesTag;
import com.sencha.doxi.tags.XTypeTag;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.ast.AstUtil;
import com.sencha.tools.compiler.ast.js.Assignment;
import com.sencha.tools.compiler.ast.js.BaseNode;
import com.sencha.tools.compiler.ast.js.BaseNodeVisitor;
import com.sencha.tools.compiler.ast.js.ElementGet;
import com.sencha.tools.compiler.ast.js.FunctionCall;
import com.sencha.tools.compiler.ast.js.FunctionNode;
import com.sencha.tools.compiler.ast.js.KeywordLiteral;
import com.sencha.tools.compiler.ast.js.Name;
import com.sencha.tools.compiler.ast.js.NumberLiteral;
import com.sencha.tools.compiler.ast.js.ObjectLiteral;
import com.sencha.tools.compiler.ast.js.PropertyGet;
import com.sencha.tools.compiler.ast.js.ReturnStatement;
import com.sencha.tools.compiler.ast.js.RootNode;
import com.sencha.tools.compiler.ast.js.StringLiteral;
import com.sencha.tools.compiler.sources.ClassDeclarationVisitor;
import com.sencha.util.LineEnding;
import com.sencha.util.StringUtil;

import java.io.File;
import java.util.List;

import org.mozilla.javascript.CompilerEnvirons;
import org.slf4j.Logger;

public class DoxiRecognizer extends DefaultRecognizer {

    @Override
    public void beforeFile(File curFile, String fileContent, String[] lines) {
        String ext = curFile.getName();
        int idx = ext.lastIndexOf('.');
        if (idx > 0) {
            ext = ext.substring(idx);
        }
        if (".js".equalsIgnoreCase(ext)) {
            // Line endings are made Unix-style before parsing, so the positions stored in the tree
            // refer to the normalized text.
            fileContent = LineEnding.UNIX.fixup(fileContent);
            CompilerEnvirons ce = AstUtil.createEnvirons(false);
            String fileName = PathUtil.getCanonicalPath(curFile);
            RootNode node = AstUtil.parse(fileContent, ce, fileName, 0);
            _visitor.visit(node);
        }
    }

    /**
     * Receives callbacks from the base visitor in source order and writes tags into comments made
     * by getBuilder(). Class-level callbacks assume processDefineObject has already set _classTag.
     */
    private final ClassDeclarationVisitor _visitor = new ClassDeclarationVisitor() {

        public Location getLocation(BaseNode node) {
            return new Location(node.getFileName(), getLineNumber(node), 0);
        }

        // Creates the class comment at the define call and sets _classTag before calling super,
        // because super fires the extend, alias, requires and similar callbacks that append to it.
        // _extended is reset first so a previous class cannot suppress this one's default parent.
        @Override
        protected boolean processDefineObject(ObjectLiteral obj,
                StringLiteral className, Object scope) {
            FunctionCall define = getCurrentFunctionCall();
            Location location = getLocation(define);
            int line = location.getSourceLine();
            int col = location.getSourceColumn();
            String name = className.getValue();
            int nameLine = getLineNumber(className);
            int nameCol = 0;
            Builder builder = getBuilder();
            _classTag = builder.addAutoDetectionAt(location);
            _extended = false;
            _classTag.addTagWithName(ClassTag.TAG, line, col, name, nameLine,
                    nameCol);

            boolean ret = super.processDefineObject(obj, className, scope);
            // Neither processExtend nor processOverride ran for this class, so it is documented as
            // extending Ext.Base.
            if (!_extended) {
                _classTag.addTagWithName(ExtendsTag.TAG, line, nameCol,
                        "Ext.Base", nameLine, nameCol);
            }
            return ret;
        }

        @Override
        protected void processAlias(BaseNode valueNode, String name) {
            _classTag.addTagWithName(AliasTag.TAG, getCurrentDirectiveLine(),
                    0, name, getLineNumber(valueNode), 0);
        }

        @Override
        protected void processAlternateClassName(BaseNode nameNode,
                String alternateName) {
            _classTag.addTagWithName(AlternateClassNameTag.TAG,
                    getCurrentDirectiveLine(), 0, alternateName,
                    getLineNumber(nameNode), 0);
        }

        // Each config gets its own comment with a Config tag, an Accessor tag, and an Evented tag
        // for evented configs. The value's source text becomes the config's default value.
        @Override
        protected void processConfig(ConfigType type, BaseNode nameNode,
                String name, BaseNode propertyValueNode, ObjectLiteral meta) {
            Builder builder = getBuilder();
            Location location = getLocation(nameNode);

            Comment comment = builder.addAutoDetectionAt(location);
            comment.addTagWithName(ConfigTag.TAG, location.getSourceLine(),
                    location.getSourceColumn(), name, getLineNumber(nameNode),
                    0);

            // Expects the Config tag added just above to be the comment's first tag, so the
            // default value and its location attach to it.
            Tag tag = comment.getTag(0);
            tag.setDefaultValue(AstUtil.toSource(propertyValueNode, "\n"));
            tag.setDefaultValueLocation(getLocation(propertyValueNode));

            comment.addTagNoName(AccessorTag.TAG, location.getSourceLine(),
                    location.getSourceColumn());
            if (type == ConfigType.EVENTED) {
                comment.addTagNoName(EventedTag.TAG, location.getSourceLine(),
                        location.getSourceColumn());
            }
        }

        @Override
        protected void processDeprecatedConfig(BaseNode nameNode, String name,
                StringLiteral newNameNode, StringLiteral messageNode) {
        }

        // The deprecated method is documented like any other. processMethod adds the Deprecated
        // tag itself when getDeprecatedVersionNode() is set.
        @Override
        protected void processDeprecatedMethod(BaseNode nameNode, String name,
                StringLiteral newNameNode, StringLiteral messageNode,
                FunctionNode functionNode) {
            processMethod(nameNode, name, functionNode);
        }

        @Override
        protected void processDeprecatedProperty(BaseNode nameNode,
                String name, StringLiteral newNameNode,
                StringLiteral messageNode) {
        }

        @Override
        protected void processExtend(BaseNode valueNode, String className) {
            _extended = true;
            _classTag.addTagWithName(ExtendsTag.TAG, getCurrentDirectiveLine(),
                    0, className, getLineNumber(valueNode), 0);
        }

        // Documents a plain member value as a Property tag whose default is the value's source
        // text. applyState adds static, private, inheritable or member-of tags from the current
        // context.
        @Override
        protected void processMemberProperty(BaseNode nameNode, String name,
                BaseNode valueNode) {
            Builder builder = getBuilder();
            Location location = getLocation(nameNode);

            Comment comment = builder.addAutoDetectionAt(location);
            comment.addTagWithName(PropertyTag.TAG, location.getSourceLine(),
                    location.getSourceColumn(), name, getLineNumber(nameNode),
                    0);

            applyState(comment);

            Tag tag = comment.getTag(0);
            tag.setDefaultValue(AstUtil.toSource(valueNode, "\n"));
            tag.setDefaultValueLocation(getLocation(valueNode));
        }

        // Clears the method state after super so a later return statement is not marked chainable
        // on a method that has already been handled.
        @Override
        protected void processMember(BaseNode nameNode, String name,
                BaseNode valueNode) {
            super.processMember(nameNode, name, valueNode);
            _methodTag = null;
            _currMethod = null;
        }

        // The last node in the current method body that reads `arguments`. processMethod saves and
        // restores it around its own scan.
        BaseNode _hasArgumentsReference = null;

        // Builds a Method comment with one Param tag per declared parameter. It then scans the
        // body for fireEvent calls, literal return types and uses of `arguments`. It leaves
        // _methodTag and _currMethod set for the callers, which clear them.
        @Override
        protected void processMethod(BaseNode nameNode, String name,
                FunctionNode function) {
            Builder builder = getBuilder();
            Location location = getLocation(nameNode);

            Comment comment = builder.addAutoDetectionAt(location);
            comment.addTagWithName(MethodTag.TAG, location.getSourceLine(),
                    location.getSourceColumn(), name, getLineNumber(nameNode),
                    0);

            if (getDeprecatedVersionNode() != null) {
                comment.addTagWithName(DeprecatedTag.TAG,
                        location.getSourceLine(), location.getSourceColumn(),
                        name, getLineNumber(nameNode), 0);
            }

            // With no function node there are no parameters or body to scan, so only the context
            // tags are applied.
            if (function == null) {
                _methodTag = comment;
                applyState(comment);
                return;
            }
            // add params
            for (BaseNode paramNode : function.getParams()) {
                int line = getLineNumber(paramNode);
                String paramName = AstUtil.resolveName(paramNode);
                comment.addTagWithName(ParamTag.TAG, line, 0, paramName, line, 0);
            }

            // Single-element arrays let the anonymous visitor update these values. An empty string
            // means no typed return has been seen yet.
            final Location returnFrom[] = new Location[1];
            final String returns[] = new String[]{""};

            BaseNode argumentsWas = _hasArgumentsReference;
            _hasArgumentsReference = null;

            function.getBody().descend(new BaseNodeVisitor<Object>() {
                @Override
                public void onFunctionCall(FunctionCall node) {
                    List<BaseNode> args = node.getArguments();
                    BaseNode target = node.getTarget();
                    if (args != null && !args.isEmpty() && (target instanceof PropertyGet)) {
                        BaseNode arg0 = args.get(0);
                        if (arg0 instanceof StringLiteral) {
                            String name = AstUtil.resolveName(target);
                            if ("this.fireEvent".equals(name) || "me.fireEvent".equals(name)) {
                                Location at = getLocation(arg0);
                                String eventName = ((StringLiteral) arg0).getValue();
                                comment.addTagWithName(FiresTag.TAG, at.getSourceLine(), at.getSourceColumn(), eventName, ClassDeclarationVisitor.getLineNumber(arg0), 0);
                            }
                        }
                    }
                    super.onFunctionCall(node);
                }

                @Override
                public void onReturnStatement(ReturnStatement node) {
                    BaseNode returnValue = node.getReturnValue();
                    String rv = returns[0];
                    if (rv != null) {
                        String type = null;
                        if (returnValue instanceof KeywordLiteral) {
                            String literal = ((KeywordLiteral) returnValue).getValue();
                            if ("this".equals(literal)) {
                                type = "this";
                            } else if ("true".equals(literal) || "false".equals(literal)) {
                                type = "Boolean";
                            }

                        } else if (returnValue instanceof StringLiteral) {
                            type = "String";
                        } else if (returnValue instanceof NumberLiteral) {
                            type = "Number";
                        } else if (returnValue instanceof Name) {
                            String name = ((Name) returnValue).getValue();
                            if ("me".equals(name)) {
                                type = "this";
                            }
                        }
                        if (null != type) {
                            if (rv.length() == 0) {
                                returns[0] = type;
                                returnFrom[0] = getLocation(node);
                            } else if ("this".equals(rv)) {
                                if (!"this".equals(rv)) {
                                    returns[0] = null;
                                }
                            } else {
                                // The check is a substring test on the joined string, so a type
                                // already in the list is not appended again.
                                if (!rv.contains(type)) {
                                    returns[0] = returns[0] + "|";
                                    returns[0] = returns[0] + type;
                                }
                            }

                        }
                    }
                    super.onReturnStatement(node);
                }

                // Left empty and does not call super, unlike the other handlers, so nested
                // function bodies are not scanned. Their returns, fireEvent calls and `arguments`
                // uses do not count toward this method.
                @Override
                public void onFunctionNode(FunctionNode node) {

                }

                @Override
                public void onName(Name node) {
                    if ("arguments".equals(node.getIdentifier())) {
                        if (node.getParent() instanceof PropertyGet) {
                            if (((PropertyGet) node.getParent()).getLeft() == node) {
                                _hasArgumentsReference = node;
                            }
                        } else {
                            _hasArgumentsReference = node;
                        }

                    }
                }

            });
            String retType = returns[0];
            if (!StringUtil.isNullOrEmpty(retType)) {
                Location at = returnFrom[0];
                // A method returning itself gets a Return tag named "this" plus a Chainable tag.
                // Any other inferred type goes on an unnamed Return tag through setType.
                if ("this".equals(retType)) {
                    comment.addTagWithName(ReturnTag.TAG, at.getSourceLine(), at.getSourceColumn(), retType, at.getSourceLine(), 0);
                    comment.addTagNoName(ChainableTag.TAG, at.getSourceLine(), at.getSourceColumn());
                } else {
                    comment.addTagNoName(ReturnTag.TAG, at.getSourceLine(), at.getSourceColumn());
                    Tag tag = comment.getLastTag();
                    tag.setType(retType);
                    tag.setTypeLocation(at);
                }
            }

            _methodTag = comment;
            _currMethod = function;

            applyState(comment);

            // A body that references `arguments` gets a Disable tag with type "2125", placed at
            // that reference.
            if (_hasArgumentsReference != null) {
                Location loc = getLocation(_hasArgumentsReference);
                Tag d = new Tag(comment, DisableTag.TAG, comment);
                d.setSourceLine(loc.getSourceLine());
                d.setSourceColumn(loc.getSourceColumn());
                d.setType("2125");
                comment.addTag(d);
            }
            // Restores the outer value so a method processed inside another scan does not
            // overwrite the outer method's result.
            _hasArgumentsReference = argumentsWas;
        }

        // While the visitor walks any function other than the current method, _methodTag is
        // hidden, so returns inside nested functions cannot mark the method chainable. It is put
        // back afterwards.
        public void onFunctionNode(FunctionNode node) {
            if (_currMethod != node) {
                Comment methodTag = _methodTag;
                _methodTag = null;
                super.onFunctionNode(node);
                _methodTag = methodTag;
            } else {
                super.onFunctionNode(node);
            }
        }

        @Override
        protected void processReturnStatement(ReturnStatement ret,
                String name, BaseNode value) {
            // Only a return of `this` or `me`, directly inside the method being documented, adds a
            // Chainable tag.
            if (_methodTag != null) {
                if ("this".equals(name) || "me".equals(name)) {
                    int line = getLineNumber(value);
                    _methodTag.addTagWithName(ChainableTag.TAG, line, 0, name, line, 0);
                }
            }
        }

        @Override
        protected void processMixin(BaseNode classNameNode, String className,
                String mixinName) {
            _classTag.addTagWithName(MixinsTag.TAG, getCurrentDirectiveLine(),
                    0, className, getLineNumber(classNameNode), 0);
        }

        @Override
        protected void processOverride(BaseNode valueNode,
                String targetClassName) {
            _classTag.addTagWithName(OverrideTag.TAG,
                    getCurrentDirectiveLine(), 0, targetClassName,
                    getLineNumber(valueNode), 0);
            _extended = true;
        }

        @Override
        protected void processPlatformConfig(String criteria,
                String configName, BaseNode value) {
        }

        @Override
        protected void processRequire(BaseNode valueNode, String name) {
            _classTag.addTagWithName(RequiresTag.TAG,
                    getCurrentDirectiveLine(), 0, name,
                    getLineNumber(valueNode), 0);
        }

        @Override
        protected void processResponsiveConfig(String criteria,
                String configName, BaseNode value) {
        }

        // super updates the singleton state from the value, and a Singleton tag is added only when
        // that state then reports a singleton.
        @Override
        protected void processSingleton(BaseNode valueNode) {
            super.processSingleton(valueNode);
            if (isSingleton()) {
                _classTag.addTagNoName(SingletonTag.TAG,
                        getCurrentDirectiveLine(), 0);
            }
        }

        @Override
        protected void processUse(BaseNode valueNode, String name) {
            _classTag.addTagWithName(UsesTag.TAG, getCurrentDirectiveLine(),
                    0, name, getLineNumber(valueNode), 0);
        }

        @Override
        protected void processXType(BaseNode valueNode, String name) {
            _classTag.addTagWithName(XTypeTag.TAG, getCurrentDirectiveLine(),
                    0, name, getLineNumber(valueNode), 0);
        }


        // Static, private and inheritable tags apply only inside a class body and are placed one
        // line after their directive. A Member-of tag is added whenever onAssignment left
        // _memberOf set.
        private void applyState(Comment comment) {
            if (isOnClassBody()) {
                if (isStatic()) {
                    comment.addTagNoName(StaticTag.TAG, getStaticDirective()
                            .getLine() + 1);
                }
                if (isPrivate()) {
                    comment.addTagNoName(PrivateTag.TAG, getPrivateDirective()
                            .getLine() + 1);
                }
                if (isInheritable()) {
                    comment.addTagNoName(InheritableTag.TAG,
                            getInheritableDirective().getLine() + 1);
                }
            }
            if (_memberOf != null) {
                Location location = getLocation(_memberOf);
                int line = location.getSourceLine();
                int column = location.getSourceColumn();
                comment.addTagWithName(MemberOfTag.TAG, line, column,
                        AstUtil.resolveName(_memberOf), line, column);
            }
        }

        BaseNode _memberOf = null;

        // Documents assignments such as `Foo.bar = function (a) {}` (a method bar with a Member-of
        // tag for Foo) or `Foo['baz'] = 1` (a property baz). Assignments to `me` or `this` members
        // get no Member-of tag.
        public void onAssignment(Assignment node) {
            BaseNode nameNode = node.getLeft();
            BaseNode valueNode = node.getRight();
            _memberOf = null;

            if (nameNode instanceof PropertyGet) {
                _memberOf = ((PropertyGet) nameNode).getLeft();
                nameNode = ((PropertyGet) nameNode).getRight();
            } else if (nameNode instanceof ElementGet) {
                BaseNode element = ((ElementGet) nameNode).getElement();
                if (element instanceof StringLiteral) {
                    _memberOf = ((ElementGet) nameNode).getTarget();
                    nameNode = element;
                } else {
                    // A computed key such as `obj[key]` has no usable member name, so the name
                    // node is dropped.
                    nameNode = null;
                }
            }
            String name = AstUtil.resolveName(nameNode);
            String memberOfName = AstUtil.resolveName(_memberOf);

            if (!StringUtil.isNullOrEmpty(memberOfName) && !StringUtil.isNullOrEmpty(name)) {
                if (memberOfName.equals("me") || memberOfName.equals("this")) {
                    _memberOf = null;
                }

                if (valueNode instanceof FunctionNode) {
                    processMethod(nameNode, name, (FunctionNode) valueNode);
                    // processMethod leaves the method state set, so it is cleared here, just as
                    // processMember does.
                    _methodTag = null;
                    _currMethod = null;
                } else {
                    processMemberProperty(nameNode, name, valueNode);
                }
            }

            // Cleared before the value is visited, so nested assignments or members do not inherit
            // this owner.
            _memberOf = null;
            visit(valueNode);
        }
    };
    private static final Logger _logger = SenchaLogManager.getLogger();
    /**
     * The comment for the class currently being defined, written to by every class-directive
     * callback.
     */
    private Comment _classTag;
    /**
     * The method comment that processReturnStatement may mark chainable. It is null between
     * members and while nested functions are walked.
     */
    private Comment _methodTag;
    /**
     * The function node of the method being documented, used by onFunctionNode to tell it apart
     * from nested functions.
     */
    private FunctionNode _currMethod;
    /**
     * Set when an extend or override directive is seen, so no default Ext.Base parent is added.
     */
    private boolean _extended;
}
