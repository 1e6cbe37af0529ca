/*
 * Declares one conversion from a Rhino AST node to a BaseNode, given the converter driving it.
 */
package com.sencha.tools.compiler.ast;

import com.sencha.tools.compiler.ast.js.BaseNode;

import org.mozilla.javascript.ast.AstNode;

public
interface NodeConverter {

  public BaseNode convert( AstNode rhinoNode, RhinoAstConverter converter );

}
