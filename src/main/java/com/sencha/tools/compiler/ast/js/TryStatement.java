/*
 * Keeps the three parts of a try statement, with catch clauses in a list in the order added;
 * descend visits the try block, each catch clause, then the finally block, in that fixed order.
 */
package com.sencha.tools.compiler.ast.js;

import java.util.ArrayList;
import java.util.List;

/**
 * A try statement: try block, catch clauses in order, then the optional finally block.
 */
public class TryStatement extends BaseNode {
    private BaseNode _tryBlock;
    private List<BaseNode> _catchClauses = new ArrayList<BaseNode>();
    private BaseNode _finallyBlock;

    @Override
    <T> void doVisit(NodeVisitor<T> vis) {
        vis.onTryStatement(this);
    }

    @Override
    public <T> void descend(NodeVisitor<T> vis) {
        vis.visit(_tryBlock);
        for (BaseNode clause : _catchClauses) {
            vis.visit(clause);
        }
        vis.visit(_finallyBlock);
    }

    public BaseNode getTryBlock() {
        return _tryBlock;
    }

    public void setTryBlock(BaseNode tryBlock) {
        _tryBlock = tryBlock;
    }

    public List<BaseNode> getCatchClauses() {
        return _catchClauses;
    }

    public void addCatchClause(BaseNode clause) {
        // Null clauses are skipped, so the catch list holds no nulls, while the try and finally
        // fields may still be null when unset.
        if (clause != null) {
            _catchClauses.add(clause);
        }
    }

    public BaseNode getFinallyBlock() {
        return _finallyBlock;
    }

    public void setFinallyBlock(BaseNode finallyBlock) {
        _finallyBlock = finallyBlock;
    }
}
