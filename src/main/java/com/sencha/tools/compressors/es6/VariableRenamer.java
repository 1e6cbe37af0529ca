/*
 * Renames variables by visiting the AST to build a scope tree, linking every reference to its
 * declaration, then choosing new names from the global scope down.
 */
package com.sencha.tools.compressors.es6;

import com.sencha.tools.compiler.ast.js.BaseNode;

/**
 * A transformer that renames all variables within the ast to
 * their shortest possible form.
 */
public class VariableRenamer implements CompressorTransform {
    private boolean _keepFunctionNames = true;

    public void compress(BaseNode ast) {
        RenameVisitor vis = new RenameVisitor();
        vis.keepFunctionNames = _keepFunctionNames;
        vis.visit(ast);
        Scope global = vis.global;
        // Linking must run first, because renaming sorts and rewrites through each variable's
        // reference list, which linking fills.
        global.linkVariableReferences();
        global.renameVars();
    }

    public boolean isKeepFunctionNames() {
        return _keepFunctionNames;
    }

    public void setKeepFunctionNames(boolean keepFunctionNames) {
        _keepFunctionNames = keepFunctionNames;
    }

}
