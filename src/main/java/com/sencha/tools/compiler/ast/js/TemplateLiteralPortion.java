package com.sencha.tools.compiler.ast.js;

/**
 * A text portion of a template literal; the value is the raw text as written between the
 * backquotes and substitutions.
 */
public class TemplateLiteralPortion extends ValueLiteral {
    /**
     * The value is raw source text; escape sequences are not decoded.
     */
    @Override
    <T> void doVisit(NodeVisitor<T> vis) {
        vis.onTemplateLiteralPortion(this);
    }
}
