package com.sencha.tools.compiler.ast.js;

/**
 * An E4X literal made of fragments.
 */
public class XmlLiteral extends NodeContainer<XmlFragment> {
    /**
     * The fragments are its elements, in order.
     */
    @Override
    <T> void doVisit(NodeVisitor<T> vis) {
        vis.onXmlLiteral(this);
    }
}
