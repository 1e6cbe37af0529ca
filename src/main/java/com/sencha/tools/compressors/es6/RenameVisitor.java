package com.sencha.tools.compressors.es6;

import com.sencha.tools.compiler.ast.AstUtil;
import com.sencha.tools.compiler.ast.js.ArrayPattern;
import com.sencha.tools.compiler.ast.js.Assignment;
import com.sencha.tools.compiler.ast.js.BaseNode;
import com.sencha.tools.compiler.ast.js.Block;
import com.sencha.tools.compiler.ast.js.BreakStatement;
import com.sencha.tools.compiler.ast.js.CatchClause;
import com.sencha.tools.compiler.ast.js.ContinueStatement;
import com.sencha.tools.compiler.ast.js.FunctionCall;
import com.sencha.tools.compiler.ast.js.FunctionNode;
import com.sencha.tools.compiler.ast.js.Label;
import com.sencha.tools.compiler.ast.js.Name;
import com.sencha.tools.compiler.ast.js.NewExpression;
import com.sencha.tools.compiler.ast.js.ObjectPattern;
import com.sencha.tools.compiler.ast.js.ObjectProperty;
import com.sencha.tools.compiler.ast.js.OptimizedNodeVisitor;
import com.sencha.tools.compiler.ast.js.PropertyGet;
import com.sencha.tools.compiler.ast.js.VariableDeclaration;
import com.sencha.tools.compiler.ast.js.VariableInitializer;
import com.sencha.util.StringUtil;

/**
 * Collects variable declarations and references per scope so that names can be renamed.
 */
class RenameVisitor extends OptimizedNodeVisitor{

    /**
     * The root scope is the global one; current moves as functions, blocks and catch clauses are
     * entered and left.
     */
    public Scope current = new Scope(null,false,true);
    public Scope global = current;
    public boolean isVarBlock = false;
    public boolean isLetBlock =false;
    public boolean isParamArray = false;
    public boolean isObjectPattern= false;
    public boolean isArrayPattern = false;
    public boolean isCatchSignature = false;

    public boolean isLabelRef = false;
    
    
    /**
     * The static default applies only to visitors created after it is changed.
     */
    public static boolean ReserveFunctionNames = true;
    
    public boolean keepFunctionNames = ReserveFunctionNames;

    
    
    /**
     * The new scope records whether it was opened while inside a catch signature.
     */
    private void enterScope(boolean isBlockScope){
        Scope next = new Scope(current,isBlockScope,false);
        next.isCatchSignature = isCatchSignature;
        current = next;

    }
    
    private void exitScope(){
        current = current.parent;
    }
    
    @Override
    public void onFunctionNode(FunctionNode node) {

        // A named function's name is declared in the enclosing hoist scope before the function's
        // own scope is entered.
        String name = AstUtil.resolveName(node.getName());
        if(!StringUtil.isNullOrEmpty(name)){
            processAssignment(node.getName(),true);
        }else if(node.getName() != null){
            // A computed member key is descended, so the names inside it are recorded as
            // references.
            node.getName().descend(this);
        }

        // Declaration-context flags are saved and cleared so that an outer var, let or pattern
        // context does not leak into the parameters or body; they are restored before the scope is
        // exited.
        boolean varWas = isVarBlock;
        boolean letWas = isLetBlock;
        boolean objPatWas = isObjectPattern;
        boolean arrayPatWas = isArrayPattern;
        isArrayPattern = false;
        isObjectPattern = false;
        isLetBlock = false;
        isVarBlock = false;
        
        enterScope(false);
        
        boolean paramsWas = isParamArray;
        isParamArray = true;
        // Parameters are visited with isParamArray set, so their names become declarations in the
        // function scope.
        for(BaseNode param : node.getParams())
            visit(param);
        
        isParamArray = false;
        BaseNode body = node.getBody();
        if(body != null){
            //use descend to avoid double-declarations and extra scopes for function bodies
            if(body instanceof Block)
                body.descend(this);
            else
                visit(body);
        }

        isParamArray=paramsWas;
        isVarBlock = varWas;
        isLetBlock = letWas;
        isObjectPattern = objPatWas;
        isArrayPattern = arrayPatWas;
        
        exitScope();
    }

    public void onLabel(Label node){
        this.processAssignment(node,false,true);
        
    }
    
    
    public void onBreakStatement(BreakStatement node){
        isLabelRef = true;
        super.onBreakStatement(node);
        isLabelRef=false;
    }
    
    public void onContinueStatement(ContinueStatement node){
        isLabelRef = true;
        super.onContinueStatement(node);
        isLabelRef = false;
        
    }
    
    /**
     * The catch name and condition are declared inside a new block scope. The flag is cleared
     * before the body so that body names are treated as references.
     */
    public void onCatchClause(CatchClause node){
        isCatchSignature = true;
        enterScope(true);
        visit(node.getName());
        visit(node.getCondition());
        isCatchSignature = false;
        visit(node.getBody());
        
        exitScope();
        
        
    }

    @Override
    public void onFunctionCall(FunctionCall node) {
        String name = AstUtil.resolveName(node.getTarget());
        // Only a direct call whose target resolves to "eval" marks the scope.
        if("eval".equals(name)){
            //Mark the current scope as using eval
            current.setHasEval(true);
        }
        super.onFunctionCall(node);
    }

    @Override
    public void onBlock(Block node) {
        enterScope(true);
        super.onBlock(node);
        exitScope();
    }

    @Override
    public void onPropertyGet(PropertyGet node) {
        // Only the left side is visited as a name; the right side is descended so that the
        // property name itself is not recorded as a variable reference.
        BaseNode left = node.getLeft();
        visit(left);
        //Could surround with isObjectPattern checks, but they'd never match anyway
        node.getRight().descend(this);
        
    }

    @Override
    public void onName(Name node) {
        
        // Inside parameters or array patterns, names declare. A name whose parent is a
        // NewExpression is declared as reserved, like a kept function name.
        if(isParamArray || isArrayPattern){

            if(node.getParent() != null){
                boolean reserve = node.getParent().getClass() == NewExpression.class;
                processAssignment(node,reserve);
            }else{
                processAssignment(node);
            }

        }else if(isCatchSignature){
            
            processAssignment(node);
            
        }else{
            // Any other name is a use, recorded on the current scope as a label reference or a
            // variable reference.
            VariableReference ref = new VariableReference(node,current);
            if(isLabelRef)
                current.addLabelReference(ref);
            else
                current.addReference(ref);
            
        }
        
        
        
    }

    @Override
    public void onVariableDeclaration(VariableDeclaration node) {
        boolean varWas = isVarBlock;
        boolean letWas = isLetBlock;

        // Any non-let declaration is treated as var-style, hoisted to the function scope.
        if(node.isLetInitializer()){
            isLetBlock = true;
            isVarBlock = false;
        }else{
            isLetBlock = false;
            isVarBlock = true;
        }
        super.onVariableDeclaration(node);
        isLetBlock = letWas;
        isVarBlock = varWas;
        
    }

    @Override
    public void onVariableInitializer(VariableInitializer node) {

        BaseNode target = node.getTarget();
        if(target instanceof Name)
            processAssignment((Name) target);
        else
            visit(target);

        visit(node.getInitializer());
        
    }

    @Override
    public void onAssignment(Assignment node) {
        BaseNode target = node.getLeft();
        
        if(target instanceof Name)
            processAssignment((Name) target);
        else
            visit(target);
        
        visit(node.getRight());
    }

    @Override
    public void onObjectPattern(ObjectPattern node) {
        boolean was = isObjectPattern;
        isObjectPattern = true;
        super.onObjectPattern(node);
        isObjectPattern = was;
    }

    @Override
    public void onObjectProperty(ObjectProperty node) {

        BaseNode key = node.getLeft();
        // The key is descended, like the right side of a property get, so that a plain key name is
        // not recorded as a variable reference while names inside a computed key are.
        if(key != null)
            key.descend(this);
        BaseNode value = node.getRight();
        // In an object pattern, only a plain Name value is declared; nested values are visited
        // normally.
        if(isObjectPattern && value instanceof Name)
            processAssignment((Name)value);
        else
            super.visit(value);
    }

    @Override
    public void onArrayPattern(ArrayPattern node) {
        boolean was = isArrayPattern;
        isArrayPattern = true;
        super.onArrayPattern(node);
        isArrayPattern = was;
    }

    public void processAssignment(BaseNode node){
        processAssignment(node,false,false);
    }

    
    public void processAssignment(BaseNode node,boolean isFnName){
        processAssignment(node,isFnName,false);
        
    }

    
    /**
     * Decides the target scope. Var initializers, function names and labels hoist; let, parameter
     * and catch names stay in the current scope; anything else is treated as an assignment to an
     * outer or global name and recorded as a reference.
     */
    public void processAssignment(BaseNode node,boolean isFnName, boolean isLabel){


        String name = AstUtil.resolveName(node);
        Scope scope = current;
        boolean declared = false;

        //If it was declared as var, it is hoisted to the hoist scope
        //However, function names not of assignments (as expressions) are also hoisted so the name
        //can be used within the function independently of assignment operations.
        //Catch tokens, are declared in a block local to the catch
        
        //If it is declared in a parent scope, it should shadow the let and bind within that scope, not the scope of the
        //let, so let declarations should not hoist
        
        boolean isVarBlock =  this.isVarBlock && node.getParent() instanceof VariableInitializer;

        if(isVarBlock || isFnName || isLabel){
            declared = true;
            scope = scope.getHoistScope();

        } else if(isLetBlock){
            declared = true; //We want to catch duplicate lets
        }else if(isParamArray){
            declared = true;
        }else if(isCatchSignature){
            declared = true;
        }else{
            //check to see if it is defined up scope
            scope = global;
        }

        if(declared){
            //See if it is already declared in the scope
            Variable var = isLabel ? current.getLabel(name) : current.getVariable(name);

            // A second declaration in the same scope, such as a repeated var, becomes a reference
            // and not a new variable.
            if(var != null && var.scope == scope){
                //It's already declared with the same scope -- now referenced again.
                if(isLabel)
                    current.addLabelReference(new VariableReference(node,current));
                else
                    current.addReference(new VariableReference(node,current));
            }else{
                Variable newVar = new Variable(node,scope);
                newVar.isCatchSignatureName = isCatchSignature;
                // A reserved name is added to the scope's reserved set so that the renamer never
                // gives it a new name.
                if(isFnName && keepFunctionNames){
                    //We don't allow function names to be renamed.
                    newVar.isReserved = true;
                    scope.reserved.add(newVar.name);
                }

                if(isLabel)
                    scope.addLabel(newVar);
                else
                    scope.addDeclaration(newVar);

                if(isParamArray)
                    newVar.isParam = true;
            }


        }else{
            //the variable is declared outside of this scope and this scope needs a reference for
            //scoping reasons.
            if(isLabel)
                current.addLabelReference(new VariableReference(node,current));
            else
                current.addReference(new VariableReference(node,current));

        }
        
    }

}
