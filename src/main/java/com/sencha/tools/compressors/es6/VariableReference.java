package com.sencha.tools.compressors.es6;

import com.sencha.tools.compiler.ast.AstUtil;
import com.sencha.tools.compiler.ast.js.BaseNode;
import com.sencha.tools.compiler.ast.js.Label;
import com.sencha.tools.compiler.ast.js.Name;

/**
 * Represents a reference to a variable or formal parameter.
 */
class VariableReference {
    /** BaseNode of variable reference */
    public BaseNode                reference;

    /** Scope containing this reference */
    public  Scope                   scope;

    /** String name of variable */
    public String                   name;

    /** Variable of variable reference */
    public Variable                var;


    public VariableReference(String name, Scope scope) {
        reference = null;
        this.scope = scope;
        this.name = name;
    }

      /**
     * Construct a VariableReference
     *
     * @param node BaseNode reference node
     * @param scope Scope containing scope
     */
    public VariableReference(BaseNode node, Scope scope) {
        reference = node;
        this.scope = scope;
        this.name = AstUtil.resolveName(node);
    }


    /**
     * Change a reference node's name
     *
     * @param name String new name
     */
    public void setNewName(String name) {
        BaseNode node;
        if (reference instanceof Label) {
            // Label references are replaced with a Label node and all others with a Name node, so
            // the replacement keeps the original node kind.
            node = new Label(name);
        }
        else {
            node = new Name(name);
        }
        reference.setOptimized(node);
        allocateName(name);
    }

    public void allocateName(String name) {
        // walk up the containing scope chain and allocate this name anywhere
        // we pass along the way, except the variable's declared scope.  That
        // scope will already be handled by the main renameVars() method
        Scope s = scope;
        // Stops at the variable's own scope. If that scope is not an ancestor of this reference's
        // scope, the walk continues to the root. A null var causes a NullPointerException here.
        while (s != null && s != var.scope) {
            s.allocatedNames.put(name, var);
            s = s.parent;
        }
    }
}
