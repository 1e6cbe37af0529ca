/*
 * Records in the SymbolCache each file that assigns to an already defined name, either through a
 * plain assignment to a dotted property chain or through Ext.apply with an object literal.
 * onAssignment marks the left side as the current assignment target. onPropertyGet walks each
 * property chain from its first identifier and keeps its place in the nested DefinedNameMap of
 * global defines in _currentName, one segment at a time. At the outermost node of the chain it
 * adds a define for the current file once the full name is known. onFunctionCall reuses the same
 * walk in an apply mode, signalled through _isApply and _applyName, to resolve the first argument
 * of Ext.apply.
 */
package com.sencha.tools.compiler.sources;

import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.ast.AstUtil;
import com.sencha.tools.compiler.ast.js.Assignment;
import com.sencha.tools.compiler.ast.js.BaseNode;
import com.sencha.tools.compiler.ast.js.BaseNodeVisitor;
import com.sencha.tools.compiler.ast.js.FunctionCall;
import com.sencha.tools.compiler.ast.js.Name;
import com.sencha.tools.compiler.ast.js.ObjectLiteral;
import com.sencha.tools.compiler.ast.js.ObjectProperty;
import com.sencha.tools.compiler.ast.js.PropertyGet;
import com.sencha.util.StringUtil;

import org.slf4j.Logger;

public class AssignmentVisitor extends BaseNodeVisitor<SymbolCache> {
    private final static Logger _logger = SenchaLogManager.getLogger();

    @Override
    public void onAssignment(Assignment node) {
        BaseNode target = node.getLeft();
        BaseNode value = node.getRight();

        // The previous target is saved and restored so that nested assignments such as a = b.c = d
        // each see their own target. It is restored before the right side is visited, so property
        // reads there are not treated as assignments.
        BaseNode assignmentWas = _assignmentTarget;

        _assignmentTarget = target;

        visit(target);

        _assignmentTarget = assignmentWas;

        visit(value);
    }

    private BaseNode _assignmentTarget;

    private void checkPropGetRHS(PropertyGet prop) {
        // A known Name segment descends one level. An unknown Name segment leaves _currentName at
        // its parent, and any other right side ends the match with null.
        if(prop.getRight() instanceof Name) {
            String right = ((Name)prop.getRight()).getIdentifier();

            if((_currentName != null) && _currentName.containsKey(right)) {
                _currentName = _currentName.get(right);
            }
        }
        else {
            _currentName = null;
        }
    }

    private void checkPropGetLHS(PropertyGet prop) {
        if(prop.getLeft() instanceof Name) {
            SymbolCache symbols = getContext();

            _currentName = symbols.getAllGlobalDefines().get(((Name)prop.getLeft()).getIdentifier());
        }
    }

    private DefinedNameMap _currentName = null;

    @Override
    public void onPropertyGet(PropertyGet prop) {
        DefinedNameMap was = _currentName;
        // isRoot marks the outermost node of a chain and isLeaf the innermost one, whose left side
        // is the first identifier. For Foo.bar.baz the outer node walks into Foo.bar, which takes
        // _currentName from the global define Foo and steps into bar. The outer node then steps
        // into baz and, as the root, resolves "Foo.bar.baz".
        boolean isRoot = !(prop.getParent() instanceof PropertyGet);
        boolean isLeaf = prop.getLeft() instanceof Name;
        SymbolCache symbols = getContext();

        if(isLeaf) {
            checkPropGetLHS(prop);
        }
        else {
            walk(prop);
        }

        checkPropGetRHS(prop);

        // The chain counts as an assignment only when it is the exact left side of the enclosing
        // assignment. _currentName is restored to its value from before the chain only in this
        // branch.
        if(isRoot && (prop == _assignmentTarget) && (_currentName != null)) {            
            String name = AstUtil.resolveName(prop);

            if(symbols.isNameDefined(name)) {
                if(_logger.isDebugEnabled()) {
                    _logger.warn("Detected assignment to : {} at {}:{}", new Object[] { name, prop.getSourceFile(), prop.getLine() });
                }

                getContext().addDefine(name, getCurrentFile());
                
                _currentName = was;
            }
        }
        else if(_isApply && isRoot && (_currentName != null)) {
            _applyName = AstUtil.resolveName(prop);
        }
    }

    /**
     * _isApply is true only while onFunctionCall visits an Ext.apply target. During that visit the
     * root chain's resolved name is stored in _applyName.
     */
    private boolean  _isApply;
    private String  _applyName;

    @Override
    public void onFunctionCall(FunctionCall node) {
        SymbolCache symbols = getContext();
        String name = AstUtil.resolveName(node.getTarget());

        // For Ext.apply(Foo.bar, {baz: 1}), where Foo.bar resolves through the global defines and
        // is defined, this records Foo.bar.baz as defined in the current file. Calls with any
        // other argument count are only walked.
        if("Ext.apply".equals(name) && (node.getArguments().size() == 2)) {
            BaseNode target = node.getArguments().get(0);

            if((target instanceof Name) || (target instanceof PropertyGet)) {
                BaseNode value = node.getArguments().get(1);
                boolean applyWas = _isApply;

                _isApply = true;
                _applyName = null;

                visit(target);

                // A bare Name target never reaches onPropertyGet, so its name is resolved directly
                // here.
                if((_applyName == null) && (target instanceof Name)) {
                    _applyName = AstUtil.resolveName(target);
                }

                _isApply = applyWas;

                if(!StringUtil.isNullOrEmpty(_applyName) && symbols.isNameDefined(_applyName) && (value instanceof ObjectLiteral)) {
                    ObjectLiteral obj = (ObjectLiteral)value;

                    for(ObjectProperty prop : obj.getElements()) {
                        String assignmentName = _applyName + "." + AstUtil.resolveName(prop.getLeft());

                        if(_logger.isDebugEnabled()) {
                            _logger.warn("Detected apply to : {} at {}:{}", new Object[] { assignmentName, prop.getRight().getSourceFile(), prop.getRight().getLine() });
                        }

                        symbols.addDefine(assignmentName, getCurrentFile());
                    }
                }
            }
        }

        // The children, including the apply arguments, are still walked so that nested assignments
        // and calls are seen.
        walk(node);
    }
}
