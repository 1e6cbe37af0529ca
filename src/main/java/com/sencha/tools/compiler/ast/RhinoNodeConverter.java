package com.sencha.tools.compiler.ast;

import com.sencha.tools.compiler.ast.js.BaseNode;

import org.mozilla.javascript.ast.AstNode;

/**
 * Specialized interface for an individual Rhino AST node type
 */
public interface RhinoNodeConverter {
    /**
     * Casts node to its concrete type and calls the matching typed overload on converter, so
     * dispatch follows the runtime type of the node instead of its static type.
     */
    BaseNode convert(AstNode node, RhinoAstConverter converter);
}
