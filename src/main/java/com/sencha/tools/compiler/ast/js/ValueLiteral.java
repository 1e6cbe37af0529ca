package com.sencha.tools.compiler.ast.js;

/**
 * Base of the nodes whose content is one piece of text (names, strings, keywords, comments).
 * These are terminals: descend visits nothing.
 */
public abstract class ValueLiteral extends BaseNode {
    /**
     * Null until set; each subclass decides what the text holds.
     */
    private String _value;

    public String getValue() {
        return _value;
    }

    public void setValue(String value) {
        _value = value;
    }

    @Override
    public <T> void descend(NodeVisitor<T> vis) {
        // terminal
    }
}
