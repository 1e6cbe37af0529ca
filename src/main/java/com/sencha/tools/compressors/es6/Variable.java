package com.sencha.tools.compressors.es6;

import com.sencha.tools.compiler.ast.js.BaseNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a variable or formal parameter declaration
 */
class Variable {
    /** Variable name */
    public String                   name;

    /** BaseNode of declared variable */
    public BaseNode                node;

    /** Variable's declaration reference */
    public VariableReference        declaration;

    /** References to this variable */
    public List<VariableReference>   references;

    /** Variable's containing scope */
    public Scope                    scope;

    /** Whether the name is protected from renaming */
    public boolean                  isReserved;

    /** Whether this is a virtual declaration for an undeclared name */
    public boolean                 isVirtualDeclaration;

    /** Whether this is a catch signature */
    public boolean                 isCatchSignatureName;

    /** Whether this is a formal parameter */
    public boolean                 isParam;


    /**
     * Construct a Variable.
     *
     * @param name    String variable name
     * @param scope Scope containing scope
     */
    public Variable(String name, Scope scope) {
        node = null;
        references = new ArrayList<>();
        // The declaration is itself a reference located in the containing scope; the Variable
        // takes its scope from it.
        declaration = new VariableReference(name, scope);
        this.name = name;
        declaration.var = this;
        this.scope = declaration.scope;
    }

    /**
     * Construct a Variable.
     *
     * @param node    BaseNode variable name or param node
     * @param scope Scope containing scope
     */
    public Variable(BaseNode node, Scope scope) {
        references = new ArrayList<>();
        this.node = node;
        declaration = new VariableReference(node, scope);
        // The name is resolved from the node by the declaration reference, so both always agree.
        name = declaration.name;
        declaration.var = this;
        this.scope = declaration.scope;
    }

    /**
     * Generate the Variable name and apply it to the declaration and all
     * references.
     */
    public void optimizeName() {
        boolean optimized = false;
        optimize: while (!optimized) {
            Scope targetScope;

            // is this a catch-clause variable?
            if (isCatchSignatureName) {
                // catch signature is hoisted to the nearest non-block scope
                targetScope = declaration.scope.getHoistScope();
            }
            else {
                // normal variables try and allocate directly in their own
                // containing scope
                targetScope = scope;
            }

            // generate new name in target scope
            String name = targetScope.nextName();

            // walk up the containing scope chain making sure the name hasn't
            // already been allocated
            if (isCatchSignatureName) {
                // Every scope from the declaring scope up to the root is checked. Names generated
                // in other scopes also count as taken, except in the target scope, whose generator
                // produced this name.
                Scope curr = scope;
                while (curr != null) {
                    if (curr.isNameAllocated(name) ||
                        (curr != targetScope && curr.isNameGenerated(name))) {
                        // Each retry takes a fresh name from the generator. The loop ends once a
                        // name is free, which assumes the generator eventually yields an unused
                        // name.
                        continue optimize;
                    }
                    curr = curr.parent;
                }
            }
            else if (declaration.scope.isNameAllocated(name)) {
                continue optimize;
            }

            // update the declaration
            declaration.setNewName(name);
            // update all the referencess
            for(VariableReference ref : references) {
                ref.setNewName(name);
            }
            optimized = true;

            // parameters are allocated in the declaring scope and every
            // scope below it
            if (isParam) {
                Scope decl = declaration.scope;
                // Claims the name in the declaring scope and all nested scopes, so inner variables
                // cannot reuse it.
                allocateNamesInScope(decl, name);
            }
        }
    }

    private void allocateNamesInScope(Scope scope, String name) {
        scope.allocatedNames.put(name, this);
        for (Scope s : scope.getChildScopes()) {
            allocateNamesInScope(s, name);
        }
    }
}
