package com.sencha.tools.compressors.es6;

import com.sencha.logging.SenchaLogManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Represents a function, block or global scope.
 * Holds all variables declared within a scope and provides facilities for
 * locating variables and renaming minified names.
 */
class Scope {
    private static final Logger    _logger    = SenchaLogManager.getLogger();

    /** Whether this is a block scope */
    public boolean                 isBlockScope = false;

    /** Whether this is the global scope */
    public boolean                 isGlobalScope = false;

    /** Parent scope */
    public Scope                   parent;

    /** Does this scope contain `eval`? */
    public boolean                 hasEval    = false;

    /** Does the current scope, or one of its child scopes, contain `eval`? */
    public boolean                 evalVisible = false;

    /** Whether this is the catch_clause signature */
    public boolean                 isCatchSignature = false;

    /** Variable references visible within this scope */
    public Map<String, List<VariableReference>> references       = new LinkedHashMap<>();

    /** Label references */
    public Map<String, List<VariableReference>> labelRefs       = new LinkedHashMap<>();

    /** Variable declarations within this scope */
    public Map<String, Variable>   declarations = new LinkedHashMap<>();

    /** Label declarations */
    public Map<String, Variable> labels = new LinkedHashMap<String, Variable>();

    /** Reserved words */
    public Set<String>           reserved     = new LinkedHashSet<>();

    /** Child scopes */
    private List<Scope>            _children    = new ArrayList<>();

    /**
     * Construct a Scope.
     *
     * @param parent Scope parent scope
     */
    public Scope(Scope parent) {
        this(parent, false, false);
    }

    public Scope(Scope parent, boolean block, boolean global) {
        this.parent = parent;
        if (parent != null) {
            // A child registers itself with its parent at construction, so the scope tree is built
            // purely by creating scopes in nesting order; there is no separate add-child step.
            parent._children.add(this);
        }
        isBlockScope = block;
        isGlobalScope = global;
    }

    /**
     * Add a reference to a variable
     *
     * @param ref VariableReference the reference
     */
    public void addReference(VariableReference ref) {
        String name = ref.name;
        List<VariableReference> refs = references.get(name);
        // The first reference to a name creates its list; later references append, preserving
        // source order within that name.
        if (refs == null) {
            refs = new ArrayList<VariableReference>();
            references.put(name, refs);
        }
        refs.add(ref);
    }

    /**
     * Add a reference to a label
     *
     * @param ref VariableReference the reference
     */
    public void addLabelReference(VariableReference ref) {
        String name = ref.name;
        List<VariableReference> refs = labelRefs.get(name);
        if (refs == null) {
            refs = new ArrayList<VariableReference>();
            labelRefs.put(name, refs);
        }
        refs.add(ref);
    }


    /**
     * Add a variable declaration
     *
     * @param var Variable the declaration
     */
    public void addDeclaration(Variable var) {
        // A second declaration with the same name replaces the first in this scope, so only one
        // Variable per name per scope survives.
        declarations.put(var.name, var);
    }

    /**
     * Add a label
     *
     * @param var Variable the declaration
     */
    public void addLabel(Variable var) {
        labels.put(var.name, var);
    }

    /**
     * Set whether `eval` appears in this scope
     *
     * @param enable boolean
     */
    public void setHasEval(boolean enable) {
        hasEval = enable;
        if (enable) {
            // Marks this scope and every ancestor, so any enclosing scope can see that an eval
            // occurs somewhere beneath it; disabling later does not clear these flags.
            Scope curr = this;
            while (curr != null) {
                curr.evalVisible = true;
                curr = curr.parent;
            }
        }
    }

    /**
     * Get the closest parent non-block scope (or this scope if not a block
     * scope)
     *
     * @return Scope
     */
    public Scope getHoistScope() {
        Scope scope = this;
        while (scope != null) {
            if (!scope.isBlockScope) {
                return scope;
            }
            else {
                scope = scope.parent;
            }
        }
        // Only reached when every scope up to the root is a block scope, in which case this
        // returns null.
        return scope;
    }

    /**
     * Determine if this scope has a declaration for the given name
     *
     * @param name String
     * @return boolean
     */
    public boolean hasDeclaration(String name) {
        // Lookup walks outward through parents, so a declaration in an inner scope shadows one
        // with the same name further out.
        if (declarations.containsKey(name)) {
            return true;
        }
        if (parent != null) {
            return parent.hasDeclaration(name);
        }
        return false;
    }

    /**
     * Collect all declared Variables in this scope and children
     *
     * @param set Set
     */
    private void getAllVariables(Set<Variable> set) {
        set.addAll(declarations.values());
        for (Scope scope : _children) {
            scope.getAllVariables(set);
        }
    }

    /**
     * Collect all the declared Variables in this scope and children
     *
     * @return List
     */
    public List<Variable> getAllVariables() {
        // A LinkedHashSet drops a Variable reached twice while keeping discovery order, parent
        // scope before its children.
        Set<Variable> set = new LinkedHashSet<>();
        getAllVariables(set);
        return new ArrayList<>(set);
    }

    /**
     * Get a Variable from this scope or a parent scope
     *
     * @param name String name of the variable
     * @return Variable, or null if not present
     */
    public Variable getVariable(String name) {
        if (declarations.containsKey(name)) {
            return declarations.get(name);
        }
        else if (parent != null) {
            return parent.getVariable(name);
        }
        return null;
    }

    /**
     * Get a Label from this scope or a parent scope
     *
     * @param name String name of the label
     * @return Variable label, or null if not present
     */
    public Variable getLabel(String name) {
        if (labels.containsKey(name)) {
            return labels.get(name);
        }
        else if (parent != null) {
            return parent.getLabel(name);
        }
        return null;
    }

    /**
     * Link variable references to declarations.  This is done at the global
     * scope, recursively handling child scopes.
     */
    public void linkVariableReferences() {
        // Always links from the root, so undeclared names are collected as virtual declarations in
        // the global scope whichever scope this is called on.
        linkVariableReferences(getRootScope());
    }

    public void linkVariableReferences(Scope global) {
        for (Map.Entry<String, List<VariableReference>> entry : references.entrySet()) {
            String name = entry.getKey();
            Variable var = getVariable(name);
            if (var == null) {
                // A name with no visible declaration gets a virtual global declaration marked
                // reserved, so it keeps its original name during renaming.
                var = new Variable(name, global);
                var.isVirtualDeclaration = true;
                var.isReserved = true;
                global.addDeclaration(var);
            }
            List<VariableReference> refs = entry.getValue();
            // Links in both directions: the Variable gathers its uses and each use points back to
            // its Variable.
            for (VariableReference ref : refs) {
                var.references.add(ref);
                ref.var = var;
            }
        }
        for (Map.Entry<String, List<VariableReference>> entry : labelRefs.entrySet()) {
            Variable var = getLabel(entry.getKey());
            // references to undeclared labels are left unlinked
            if (var != null) {
                List<VariableReference> refs = entry.getValue();
                for (VariableReference ref : refs) {
                    var.references.add(ref);
                    ref.var = var;
                }
            }
        }
        // Parents are linked before children, so virtual globals created higher up are already
        // visible when child scopes resolve names.
        for (Scope scope : _children) {
            scope.linkVariableReferences(global);
        }
    }


    // allocated names keeps track of every name that has been set in this
    // scope and any child scope
    public Map<String, Variable>    allocatedNames    = new LinkedHashMap<>();
    private NameGenerator          _generator        = new NameGenerator();

    /**
     * Returns true if the given name has already been allocated
     *
     * @param name String
     * @return boolean true if already allocated, false otherwise
     */
    public boolean isNameAllocated(String name) {
        return allocatedNames.containsKey(name) || reserved.contains(name);
    }

    public boolean isNameGenerated(String name) {
        // A name counts as generated when the generator has already passed its position, that is,
        // it was handed out earlier in this scope.
        int nIdx = _generator.indexOf(name);
        int cIdx = _generator.getIndex();
        return nIdx < cIdx;
    }

    /**
     * Get the next available name
     *
     * @return String new name
     */
    public String nextName() {
        return _generator.nextName();
    }

    /**
     * Compare Variables for name generation.  Order by reference count,
     * then name length, then name.
     */
    private static Comparator<Variable> _comparator = new Comparator<Variable>() {
        public int compare(Variable o1, Variable o2) {
            // Most-referenced variables sort first so they are renamed first and tend to get the
            // shortest generated names; ties go to longer original names, then alphabetical order.
            int comp = o2.references.size() - o1.references.size();
            if (comp != 0) return comp;

            comp = o2.name.length() - o1.name.length();
            if (comp != 0) return comp;

            return o1.name.compareTo(o2.name);
        }
    };

    /**
     * Rename all variables.  First allocate names for all variables
     * referenced in this scope and its children, then rename declared
     * variables to match if possible.
     */
    public void renameVars() {
        List<Variable> vars = new ArrayList<>(declarations.values());
        Collections.sort(vars, _comparator);

        // Global names and any scope that can see eval keep their original names, because eval or
        // outside code may refer to them by name; they are only recorded as allocated along the
        // reference chains.
        if (isGlobalScope || evalVisible) {
            for (Variable var : vars) {
                for (VariableReference r : var.references) {
                    r.allocateName(var.name);
                }
            }
        }
        else {
            // first allocate names of variables that are renaming-protected
            // or referenced in an intermediate scope with eval
            for (Variable var : vars) {
                // Reserved names are claimed before any renaming so that generated names cannot
                // collide with them.
                if (var.isReserved) {
                    for (VariableReference r : var.references) {
                        r.allocateName(var.name);
                    }
                }
            }

            // next we've got the unprotected variables to process
            for (Variable var : vars) {
                if (!var.isReserved) {
                    var.optimizeName();
                }
            }
            // renumber labels
            for (Variable var : labels.values()) {
                // Labels are renamed only after variables in the same scope.
                var.optimizeName();
            }
        }

        // now call the children
        for (Scope scope : _children) {
            // Children are processed after their parent, so names the parent has allocated are
            // already present in the children's allocatedNames.
            scope.renameVars();
        }
    }

    /**
     * Get the root (global) scope
     *
     * @return Scope global scope
     */
    public Scope getRootScope() {
        Scope root = this;
        while (root.parent != null) {
            root = root.parent;
        }
        return root;
    }

    /**
     * Reserve names that are used by this scope
     *
     * @param name String
     * @param var Variable
     */
    public void allocateName(String name, Variable var) {
        allocateName(name, var, true);
    }

    public void allocateName(String name, Variable var, boolean recurse) {
        // With recurse set, the name is recorded in this scope and every descendant scope.
        allocatedNames.put(name, var);
        if (recurse) {
            for (Scope s : _children) {
                s.allocateName(name, var, recurse);
            }
        }
    }

    /**
     * Get child scopes
     *
     * @return Collection child scopes
     */
    public Collection<Scope> getChildScopes() {
        // Returns the live list, so changes made by the caller affect the scope tree.
        return _children;
    }
}
