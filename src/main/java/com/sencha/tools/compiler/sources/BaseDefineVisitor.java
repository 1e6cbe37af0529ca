/*
 * Walks a JavaScript tree and hands each Ext.define call to a subclass. It first finds the object
 * literal that describes the class, whatever form the second argument takes: a literal, a function
 * that returns one, or an immediately called function. processDefineObject, supplied by
 * subclasses, returns whether the walk should continue into the call's children. When it returns
 * false, the optional third argument, the created callback, is visited on its own with
 * _isOnCreated set. Ext.extend calls go through processExtExtend, which here always continues, and
 * the visitor also keeps the source file being processed.
 */
package com.sencha.tools.compiler.sources;

import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.CompilerMessage;
import com.sencha.tools.compiler.ast.AstUtil;
import com.sencha.tools.compiler.ast.js.BaseNode;
import com.sencha.tools.compiler.ast.js.Block;
import com.sencha.tools.compiler.ast.js.CommentNodevisitor;
import com.sencha.tools.compiler.ast.js.FunctionCall;
import com.sencha.tools.compiler.ast.js.FunctionNode;
import com.sencha.tools.compiler.ast.js.ObjectLiteral;
import com.sencha.tools.compiler.ast.js.ParenthesizedExpression;
import com.sencha.tools.compiler.ast.js.ReturnStatement;
import com.sencha.tools.compiler.ast.js.StringLiteral;

import java.util.List;

import org.slf4j.Logger;

public abstract class BaseDefineVisitor<T> extends CommentNodevisitor<T> {
    private final static Logger _logger = SenchaLogManager.getLogger();

    private SourceFile _currentFile;

    /**
     * True only while processExtDefine is visiting the created callback of an Ext.define, so
     * subclass handlers can tell callback code from ordinary code.
     */
    protected boolean _isOnCreated = false;

    /**
     * Expects the body to be a Block whose last statement returns the class body. For function ()
     * { var x; return {extend: 'A'}; } the returned literal is passed on. Any other final
     * statement or return value is logged as an unsupported format and the walk continues (true).
     */
    protected boolean processDefineFunction(FunctionNode func, StringLiteral className, T symbols) {
        List<BaseNode> elements = ((Block)func.getBody()).getElements();
        BaseNode last = elements.get(elements.size() - 1);

        if(last instanceof ReturnStatement) {
            BaseNode value = ((ReturnStatement)last).getReturnValue();

            if(value instanceof ObjectLiteral) {
                return processDefineObject((ObjectLiteral)value, className, symbols);
            }
            else {
                CompilerMessage.UnsupportedExtDefineFormat.log(func, "function does not return object literal");
            }
        }
        else {
            CompilerMessage.UnsupportedExtDefineFormat.log(func);
        }

        return true;
    }

    protected abstract boolean processDefineObject(ObjectLiteral obj, StringLiteral className, T symbols);

    /**
     * The class name comes from the first argument and the body from the second, so at least two
     * arguments are expected. A name that is not a string literal skips the define handling and
     * lets the caller walk the call normally.
     */
    protected boolean processExtDefine(FunctionCall node, T symbols) {
        boolean keepGoing = true;
        List<BaseNode> args = node.getArguments();
        BaseNode onCreated = null;

        if(!(args.get(0) instanceof StringLiteral)) {
            return keepGoing;
        }

        StringLiteral className = (StringLiteral)args.get(0);
        BaseNode define = args.get(1);

        if(args.size() > 2) {
            onCreated = args.get(2);
        }

        if(define instanceof ObjectLiteral) {
            ObjectLiteral obj = (ObjectLiteral)define;

            keepGoing = processDefineObject(obj, className, symbols);
        }
        else if(define instanceof ParenthesizedExpression) {
            ParenthesizedExpression expr = (ParenthesizedExpression)define;
            BaseNode decl = expr.getExpression();

            // The parenthesized forms cover (function () {...}) and (function () {...}()); in the
            // second, the inner call's target is the function.
            if(decl instanceof FunctionNode) {
                keepGoing = processDefineFunction((FunctionNode)decl, className, symbols);
            }
            else if(decl instanceof FunctionCall) {
                BaseNode target = ((FunctionCall)decl).getTarget();

                if(target instanceof FunctionNode) {
                    keepGoing = processDefineFunction((FunctionNode)target, className, symbols);
                }
            }
            else {
                CompilerMessage.UnsupportedExtDefineFormat.log(node);
            }
        }
        else if(define instanceof FunctionCall) {
            // Covers function () {...}() and (function () {...})(), where the call's target is the
            // function or a parenthesized function.
            FunctionCall call = (FunctionCall)define;

            BaseNode target = call.getTarget();

            if (target instanceof FunctionNode) {
                FunctionNode funcNode = (FunctionNode)target;
                keepGoing = processDefineFunction(funcNode, className, symbols);
            } else if(target instanceof ParenthesizedExpression) {
                ParenthesizedExpression expr = (ParenthesizedExpression)target;
                BaseNode decl = expr.getExpression();

                if(decl instanceof FunctionNode) {
                    keepGoing = processDefineFunction((FunctionNode)decl, className, symbols);
                }
            }
            else {
                CompilerMessage.UnsupportedExtDefineFormatDebug.log(node);
            }
        }
        else if(define instanceof FunctionNode) {
            keepGoing = processDefineFunction((FunctionNode)define, className, symbols);
        }
        else {
            CompilerMessage.UnsupportedExtDefineFormatDebug.log(node);
        }

        // When keepGoing is true, the caller's walk reaches the callback along with the other
        // children. So it is visited here only when that walk is cut short.
        if((onCreated != null) && !keepGoing) {
            _isOnCreated = true;
            visit(onCreated);
            _isOnCreated = false;
        }

        return keepGoing;
    }

    /**
     * Always continues; subclasses in this package can override it to handle Ext.extend.
     */
    boolean processExtExtend(FunctionCall node, T symbols) {
        return true;
    }


    @Override // CommentNodevisitor Overrides
    public void onFunctionCall(FunctionCall node) {
        String name = AstUtil.resolveName(node.getTarget());

        // For Ext.define and Ext.extend, the children are walked only if the handler returns true;
        // every other call is always walked.
        if("Ext.define".equals(name)) {
            if(processExtDefine(node, getContext())) {
                super.onFunctionCall(node);
            }
        }
        else if("Ext.extend".equals(name)) {
            if(processExtExtend(node, getContext())) {
                super.onFunctionCall(node);
            }
        }
        else {
            super.onFunctionCall(node);
        }
    }

    @Override
    public SourceFile getCurrentFile() {
        return _currentFile;
    }

    @Override
    public void setCurrentFile(SourceFile currentFile) {
        this._currentFile = currentFile;
    }
}
