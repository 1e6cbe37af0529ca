package com.sencha.tools.compiler.ast.js;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@code var}, {@code let} or {@code const} declaration with its initializers. let and const
 * are block scoped, so both answer true to isLetInitializer; const also sets the const flag.
 */
public class VariableDeclaration extends BaseNode {
    private List<VariableInitializer> _variables = new ArrayList<VariableInitializer>();
    private boolean _statement;
    /**
     * Also true for const, so checks for block scoping need only this flag.
     */
    private boolean _letInitializer;
    private boolean _const;

    @Override
    <T> void doVisit(NodeVisitor<T> vis) {
        vis.onVariableDeclaration(this);
    }

    @Override
    public <T> void descend(NodeVisitor<T> vis) {
        for (VariableInitializer var : _variables) {
            vis.visit(var);
        }
    }

    public List<VariableInitializer> getVariables() {
        return _variables;
    }

    public void addVariable(VariableInitializer var) {
        // Null is ignored rather than added.
        if (var != null) {
            // The parent is set on adding, so each initializer can reach its declaration.
            var.setParent(this);
            _variables.add(var);
        }
    }

    /**
     * True when the declaration stands as its own statement (and so ends with a semicolon),
     * false inside a for header.
     */
    public boolean isStatement() {
        return _statement;
    }

    public void setStatement(boolean statement) {
        _statement = statement;
    }

    public boolean isLetInitializer() {
        return _letInitializer;
    }

    public void setLetInitializer(boolean letInitializer) {
        _letInitializer = letInitializer;
    }

    public void setConst(boolean isConst) {
        _const = isConst;
    }

    /**
     * The keyword that starts the declaration: "const", "let" or "var".
     */
    public String getKeyword() {
        // const is checked first, because a const declaration also sets the let flag; with both
        // true the keyword is "const".
        return _const ? "const" : (_letInitializer ? "let" : "var");
    }
}
