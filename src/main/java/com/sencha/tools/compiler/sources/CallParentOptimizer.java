/*
 * Rewrites callParent and callSuper calls in class methods into direct calls on a base class
 * prototype or on arguments.callee.$previous. optimizeSuperCalls walks every class in the scope's
 * symbols that is not virtual, a singleton or a singleton override, and sends each method's
 * recorded calls to optimizeCall. optimizeCall uses the override target and base class to pick the
 * class to look the method up in, then decides the destination expression. It stores a replacement
 * built by getNewFunctionCall on the original call node. When no matching method can be found, a
 * warning is logged and the call is left as written.
 */
package com.sencha.tools.compiler.sources;

import com.sencha.command.environment.BuildEnvironment;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.CompilerContext;
import com.sencha.tools.compiler.CompilerMessage;
import com.sencha.tools.compiler.ast.AstUtil;
import com.sencha.tools.compiler.ast.js.ArrayLiteral;
import com.sencha.tools.compiler.ast.js.BaseNode;
import com.sencha.tools.compiler.ast.js.FunctionCall;
import com.sencha.tools.compiler.sources.types.ClassDefinition;
import com.sencha.tools.compiler.sources.types.ClassMember;
import com.sencha.tools.compiler.sources.types.ClassMethod;
import com.sencha.util.StringUtil;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;

public class CallParentOptimizer {
    private static final Logger _logger = SenchaLogManager.getLogger();
    /**
     * Method names for which a missing parent method produces no warning.
     */
    private static final Set<String> _ignores = new HashSet<String>() {{
        add("destroy");
        add("setConfig");
        add("initConfig");
        add("constructor");
    }};

    /**
     * Kept across calls on the same instance, so each method is processed at most once per
     * optimizer.
     */
    private Set<ClassMember> _visitedMembers = new HashSet<ClassMember>();
    private ClassPathScope _scope;
    private boolean _isV5 = false;
    private BuildEnvironment _currentEnvironment;

    /**
     * Also records the scope and build environment for the later steps. _isV5 stays false when
     * there is no context, no environment or no framework.isV5 key.
     */
    public void optimizeSuperCalls(Collection<SourceFile> sourceFiles, ClassPathScope scope) {
        _scope = scope;

        final CompilerContext ctx = scope.getCompilerContext();
        if (ctx != null) {
            final BuildEnvironment be = ctx.getBuildEnvironment();
            _currentEnvironment = be;
            if(be!=null && be.getConfig().has("framework.isV5")) {
                _isV5 = be.getConfig().get("framework.isV5", boolean.class);
            }
        }

        for(ClassDefinition def : scope.getScopeSymbols().getAllClasses().values()) {
            if(!def.isVirtual() && !def.isSingleton() && !def.isSingletonOverride()) {
                for(ClassMember member : def.getMembers().values()) {
                    if(!_visitedMembers.contains(member)) {
                        if(member instanceof ClassMethod) {
                            optimizeSuperCalls((ClassMethod)member);
                            _visitedMembers.add(member);
                        }
                    }
                }
            }
        }
    }

    public void optimizeSuperCalls(ClassMethod method) {
        if(method.hasCallParent()) {
            for(FunctionCall call : method.getCallParent()) {
                optimizeCall(call, method, false);
            }
        }

        if(method.hasCallSuper()) {
            for(FunctionCall call : method.getCallSuper()) {
                optimizeCall(call, method, true);
            }
        }
    }

    private void logWarning(ClassMember method, FunctionCall call, boolean isCallSuper) {
        final String methodName = method.getName();
        final String fullName = method.getFullMemberName();
        final BaseNode target = call.getTarget();
        final String targetName = AstUtil.resolveName(target);

        if (!_ignores.contains(methodName)) {
            if(isCallSuper) {
                CompilerMessage.CallSuperMethodNotFound.log(call, "%s in %s", targetName, fullName);
            } else {
                CompilerMessage.CallParentMethodNotFound.log(call, "%s in %s", targetName, fullName);
            }
        }
    }

    /**
     * For an override, callParent looks in the override target itself, while callSuper skips past
     * it to the target's base class; for a normal class, both look in the base class. The call is
     * not rewritten when three things hold: that class has no own member of this name, no defined
     * member is found through the scope symbols (the method itself excluded), and the name is not
     * an underride.
     */
    private void optimizeCall(FunctionCall call, ClassMethod method, boolean isCallSuper) {
        final BaseNode target = call.getTarget();

        if(method.nodeHasTag(call, "noOptimize.callParent")) return;

        String        methodName = method.getName();
        final boolean isCallParent = !isCallSuper;

        final ClassDefinition classDef = method.getClassDefinition();

        if (classDef == null) return;

        final boolean isOverride = classDef.isOverride();
        ClassDefinition targetDef = isOverride ? classDef.getOverrideTarget() : null;

        // An override with no resolved target cannot be rewritten, so the call is only logged and
        // left as is.
        if (isOverride && targetDef == null) {
            _logger.warn("Override {} in file {} had no target detected", classDef.getClassName(), classDef.getSourceFile().getCanonicalPath());
            return;
        }

        boolean isUnderride = classDef.getAllUnderrides().contains(methodName);
        ClassDefinition baseDef = (isOverride ? targetDef : classDef).getBaseClass();
        ClassDefinition lookupDef = isOverride ? targetDef : baseDef;

        // In V5 builds a callSuper outside an override is reported, but processing goes on.
        if(isCallSuper && !isOverride && _isV5) {
            CompilerMessage.CallSuperMethodNotInOverride.log(call, "in method %s", methodName);
        }

        if (isCallSuper && isOverride && lookupDef != null) {
            lookupDef = lookupDef.getBaseClass();
        }

        ClassMember superMethod = (lookupDef != null) ? lookupDef.getMembers().get(method.getName()) : null;

        Set<ClassMember> allCandidates = lookupDef != null ? _scope.getScopeSymbols().getDefinedMembers(lookupDef, methodName) : new HashSet<ClassMember>();

        allCandidates.remove(method);

        // With no base class the destination falls back to Ext.Base, for example
        // Ext.Base.prototype.initComponent.
        String baseClassName = baseDef == null ? "Ext.Base" : baseDef.getClassName();
        String name = AstUtil.resolveName(target);
        String src = method.getFullMemberName();
        String dst;

        if (superMethod == null && !isUnderride && allCandidates.size() == 0) {
            logWarning(method, call, isCallSuper);
            return;
        }

        // callSuper always targets the base class prototype directly and bypasses the $previous
        // chain.
        if (isCallSuper) {
            dst = baseClassName + ".prototype." + methodName;
        }
        else if(isOverride) {
            // When the base class also defines the method, the final form is
            // (arguments.callee.$previous || Base.prototype.name).
            dst = "arguments.callee.$previous";

            // $previous should not be used in overrides that use basedef.methodName.call(this)
            // to call side-stepped code so we detect here if there are any members with this method
            // name in the baseclass
            if(baseDef != null) {
                Set<ClassMember> baseCandidates = _scope.getScopeSymbols().getDefinedMembers(baseDef, methodName);

                if(baseCandidates.size() > 0) {
                    dst = baseClassName + ".prototype." + methodName;

                    // use $previous, if available first, but fall back to baseclass if necessary
                    dst = "(arguments.callee.$previous || " + dst + ")";
                }
            }
        }
        else {
            // A plain prototype reference is used only when the lookup class has its own member of
            // this name and that name is not an underride; otherwise the $previous fallback is
            // emitted.
            if(superMethod != null && !isUnderride) {
                dst = baseClassName + ".prototype." + methodName;
            }
            else {
                // this method may or may not exist in the base-class so we detect this dynamically
                // at runtime by checking if arguments.callee.$previous is defined, if it's defined we use it,
                // if it's not we fall back to the baseclass if we can. Note that this can be affected
                // by core overrides which set arguments.callee.$previous to whatever method was being replaced.
                // In such a case, we may end up calling methods that are not in the base-class if the method
                // was being part of the core at the time the class is defined.
                dst = baseClassName + ".prototype." + methodName;

                // use $previous, if available first, but fall back to baseclass if necessary
                dst = "(arguments.callee.$previous || " + dst + ")";
            }
        }

        if(_logger.isDebugEnabled()) {
            final String message = StringUtil.formatString("%100s:%-5d => %100s %20s   %-100s",
                    method.getClassDefinition().getSourceFile().getCanonicalPath(), call.getLineno(), src, name, dst);

            _logger.info(message);
        }

        FunctionCall newCall = getNewFunctionCall(call, dst, method, isCallSuper);

        // The replacement is stored on the original node; getNewFunctionCall returns null for an
        // argument form it cannot rewrite.
        call.setOptimized(newCall);
    }

    /**
     * Builds the replacement as source text and parses it back into a FunctionCall. With dst
     * Ext.panel.Panel.prototype.initComponent, no arguments gives ...initComponent.call(this), and
     * a single array literal [a, b] gives .call(this, a, b). A single other argument, such as
     * arguments, gives .apply(this, arguments). Two or more arguments log an invalid-form message
     * and return null.
     */
    private FunctionCall getNewFunctionCall(FunctionCall old, String newName, ClassMember method, boolean isCallSuper) {
        StringBuilder builder = new StringBuilder();

        builder.append(newName);

        List<BaseNode> arguments = old.getArguments();

        if(arguments.isEmpty()) {
            builder.append(".call(this");
        }
        else if(arguments.size() == 1) {
            if(arguments.get(0) instanceof ArrayLiteral) {
                builder.append(".call(this");

                for(BaseNode arg : ((ArrayLiteral)arguments.get(0)).getElements()) {
                    builder.append(", ").append(AstUtil.toSource(arg));
                }
            }
            else {
                builder.append(".apply(this, ").append(AstUtil.toSource(arguments.get(0), _currentEnvironment));
            }
        }
        else {
            String target = AstUtil.resolveName(old);
            String src = method.getFullMemberName();

            if(isCallSuper) {
                CompilerMessage.InvalidCallSuperForm.log(old, "%s in %s", target, src);
            }
            else {
                CompilerMessage.InvalidCallParentForm.log(old, "%s in %s", target, src);
            }

            return null;
        }

        builder.append(")");

        return AstUtil.getFirstNode(builder.toString(), FunctionCall.class);
    }
}
