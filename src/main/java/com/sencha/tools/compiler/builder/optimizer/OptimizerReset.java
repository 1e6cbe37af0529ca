/*
 * Clears the optimized replacement on every node of each source file's AST, so that the next run
 * starts from the original nodes. It is disabled by default, and Optimizer places it first in its
 * pass list.
 */
package com.sencha.tools.compiler.builder.optimizer;

import com.sencha.tools.compiler.CompilerContext;
import com.sencha.tools.compiler.ast.js.BaseNode;
import com.sencha.tools.compiler.ast.js.BaseNodeVisitor;
import com.sencha.tools.compiler.sources.SourceFile;

public class OptimizerReset extends BaseFileOptimization {

    public OptimizerReset() {
        setEnabled(false);
    }

    @Override
    public void optimizeFile(SourceFile sourceFile, CompilerContext context) {
        BaseNodeVisitor vis = new BaseNodeVisitor() {
            
            @Override
            public void visit(BaseNode node) {
                // Null children are skipped, and the node is cleared before its subtree is
                // visited, so the whole tree is reset.
                if (node != null) {
                    node.setOptimized(null);
                    super.visit(node);
                }
            }
        };
        
        vis.visit(sourceFile.getAstRoot());
    }
}
