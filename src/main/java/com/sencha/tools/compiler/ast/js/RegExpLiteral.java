package com.sencha.tools.compiler.ast.js;

/**
 * A regular expression literal: the pattern is the value, the flags are kept apart.
 */
public class RegExpLiteral extends ValueLiteral {
    /**
     * The flags are stored apart from the pattern and stay null until set.
     */
    private String _flags;

    @Override
    <T> void doVisit(NodeVisitor<T> vis) {
        vis.onRegExpLiteral(this);
    }

    public String getFlags() {
        return _flags;
    }

    public void setFlags(String flags) {
        _flags = flags;
    }
}
