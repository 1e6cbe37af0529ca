/*
 * Pairs a name, passed to NamedObject, with its AST node and answers doc-tag questions by asking a
 * node; the no-leaf forms use the source node.
 */
package com.sencha.tools.compiler.sources.types;

import com.sencha.tools.compiler.ast.js.BaseNode;
import com.sencha.tools.compiler.meta.Tag;
import com.sencha.util.NamedObject;

import java.util.Set;

public class BaseTypeElement extends NamedObject
{
    private BaseNode _node;

    public BaseTypeElement(String name, BaseNode node)
    {
        super(name);
        _node = node;
    }

    public BaseNode getSourceNode()
    {
        return _node;
    }

    /**
     * Returns the same node as getSourceNode here, but ClassConfig overrides it with a derived
     * node, so use getSourceNode for the raw one.
     */
    public BaseNode getNode()
    {
        return _node;
    }

    public Set<String> getDocTags(BaseNode leaf)
    {
        return leaf.getTags().keySet();
    }

    public Set<String> getDocTags()
    {
        return getDocTags(getSourceNode());
    }

    public boolean nodeHasTag(BaseNode leaf, String tagName)
    {
        return leaf.hasTag(tagName);
    }

    public boolean hasTag(String tagName)
    {
        return nodeHasTag(getSourceNode(), tagName);
    }

    public Tag getTag(BaseNode leaf, String tagName)
    {
        return leaf.getTag(tagName);
    }
}
