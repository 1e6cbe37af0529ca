/*
 * Turns one Ext.define call's parts into replacement source text, or returns null to keep the
 * call.
 */
package com.sencha.tools.compiler.sources;

import com.sencha.tools.compiler.ast.js.BaseNode;
import com.sencha.tools.compiler.ast.js.FunctionNode;
import com.sencha.tools.compiler.ast.js.StringLiteral;

public interface DefineRewriterPlugin {
    String process(StringLiteral className, BaseNode config, FunctionNode onCreated, ClassPathScopeSymbols scope, boolean includeMetadata, boolean addLocalXTypes);
}
