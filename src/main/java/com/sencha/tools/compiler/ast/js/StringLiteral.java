package com.sencha.tools.compiler.ast.js;

/**
 * A string literal. The value is stored unescaped, without quotes; the quote character is kept
 * so the printer can write the string back the way it was.
 */
public class StringLiteral extends ValueLiteral {
    /**
     * Defaults to a double quote, so literals built in code print with double quotes unless set
     * otherwise.
     */
    private char _quoteCharacter = '"';

    @Override
    <T> void doVisit(NodeVisitor<T> vis) {
        vis.onStringLiteral(this);
    }

    public char getQuoteCharacter() {
        return _quoteCharacter;
    }

    public void setQuoteCharacter(char quoteCharacter) {
        _quoteCharacter = quoteCharacter;
    }
}
