/*
 * Strategy that turns a single Closure ParseTree into a BaseNode, receiving a ClosureASTConverter
 * it can call for other trees.
 */
package com.sencha.tools.compiler.ast;

import com.google.javascript.jscomp.parsing.parser.trees.ParseTree;
import com.sencha.tools.compiler.ast.js.BaseNode;

public interface ClosureNodeConverter {

    public BaseNode convert(ParseTree tree, ClosureASTConverter closureConverter);

}
