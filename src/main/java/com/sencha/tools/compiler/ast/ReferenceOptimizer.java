/*
 * Rewrites the AST nodes behind one source file's class references. It fetches that file's
 * references from the scope's symbols and skips those flagged for no simple rewrite, those with no
 * node, and those whose class definition reports requiresAsync. Extend and mixin references then
 * get a Name replacement, and require, uses and Ext require references get an EmptyExpression,
 * each only while its flag is on. A set of visited nodes ensures each node is handled at most once
 * per call.
 */
package com.sencha.tools.compiler.ast;

import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.ast.js.BaseNode;
import com.sencha.tools.compiler.ast.js.EmptyExpression;
import com.sencha.tools.compiler.ast.js.Name;
import com.sencha.tools.compiler.sources.ClassPathScope;
import com.sencha.tools.compiler.sources.Reference;
import com.sencha.tools.compiler.sources.SourceFile;
import com.sencha.tools.compiler.sources.types.ClassDefinition;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;

public class ReferenceOptimizer {
    private static final Logger _logger = SenchaLogManager.getLogger();

    /**
     * Both flags default to true, and each gates one kind of rewrite in optimizeReferences.
     */
    private boolean _removeNodes = true;
    private boolean _unquoteNodes = true;

    //region Properties
    public boolean getRemoveNodes() {
        return _removeNodes;
    }

    public void setRemoveNodes(boolean value) {
        _removeNodes = value;
    }

    public boolean getUnquoteNodes() {
        return _unquoteNodes;
    }

    public void setUnquoteNodes(boolean value) {
        _unquoteNodes = value;
    }
    //endregion

    public void optimizeReferences(ClassPathScope scope, SourceFile sf) {
        Collection<Reference> refs = scope.getScopeSymbols().getReferences(sf);

        Set<BaseNode> processed = new HashSet<BaseNode>();

        for(Reference ref : refs) {
            if (ref.getSkipSimpleRewrite()) {
                continue;
            }

            // Prefer the reference's dedicated reference node and fall back to its general node.
            BaseNode node = ref.getReferenceNode();
            if (node == null) {
                node = ref.getNode();
            }

            // A null node is skipped, and so is a node already handled for an earlier reference,
            // so the first reference to reach a node decides its replacement.
            if (node != null && !processed.contains(node)) {
                ClassDefinition def = node.getClassDefinition();
                // Nodes whose ClassDefinition reports requiresAsync are left without any
                // replacement.
                if (def != null && def.requiresAsync()) {
                    continue;
                }
            } else {
                continue;
            }


            switch(ref.getReferenceType()) {
                case ClassExtend:
                case ClassMixin:
                    // replace the quoted class name with a plain identifier
                    if (getUnquoteNodes()) {
                       // The Name takes the identifier AstUtil resolves from the original node,
                       // and setOptimized attaches it to that node instead of removing the node
                       // here.
                       Name optimized = new Name();
                        optimized.setIdentifier(AstUtil.resolveName(node));
                        node.setOptimized(optimized);
                    }
                    break;

                case ClassRequire:
                case ClassUses:
                case ExtRequire:
                   if (getRemoveNodes()) {
                        // These references are blanked by attaching an EmptyExpression as the
                        // node's replacement.
                        EmptyExpression empty = new EmptyExpression();
                        node.setOptimized(empty);
                    }
                   break;
                default:
                    break;
            }
            // Reached for every node that got past the checks above, even when a flag was off and
            // nothing was attached, so a later reference to the same node cannot rewrite it in
            // this call.
            processed.add(node);
        }
    }
}
