package com.sencha.tools.compiler.ast.js;

/**
 * A piece of an E4X literal. Only the text is kept, if the converter sets it.
 */
public class XmlFragment extends ValueLiteral {
    /**
     * The text stays null when the converter did not set it.
     */
    @Override
    <T> void doVisit(NodeVisitor<T> vis) {
        vis.onXmlFragment(this);
    }
}
