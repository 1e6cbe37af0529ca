/*
 * Writes indented XML text into a StringBuilder as calls arrive, keeping a stack of open elements.
 * A start tag is left open after its name so attributes can follow. The first child element or
 * text closes it with ">" and deepens the indent; endElement then writes either a self-closing
 * "/>" or a matching close tag. Calls must nest, one endElement per beginElement, and attributes
 * belong right after beginElement. Example: beginElement("a"), addAttribute("x", 1),
 * beginElement("b"), endElement(), endElement() gives <a x="1">, a tab-indented <b/> and </a>,
 * each on its own line.
 */
package com.sencha.util;

import java.util.Stack;

public class XmlBuilder
{

    // ----------------------------------------------------------------------
    // Constructors:
    // ----------------------------------------------------------------------

    public XmlBuilder(StringBuilder xml)
    {
        // A caller-supplied builder is appended to, not cleared, so output follows any text
        // already in it.
        _xml = xml == null ? new StringBuilder() : xml;
    }

    public XmlBuilder()
    {
        this(null);
    }

    // ----------------------------------------------------------------------
    // Public Instance Methods:
    // ----------------------------------------------------------------------

    public XmlBuilder
    beginElement(String name)
    {
        // Closes the parent's start tag before the child's "<name" is written.
        startContent();

        _elementStack.push(new Element(name));
        return this;
    }

    public XmlBuilder
    endElement()
    {
        // Stack.pop throws EmptyStackException when no element is open.
        Element cur = _elementStack.pop();
        cur.end();

        return this;
    }

    public XmlBuilder
    addAttribute(String name, Object value)
    {
        // Appended straight to the buffer, so it lands inside a tag only while the current start
        // tag is still open. Null values are skipped.
        if(value != null)
        {
            String str = value.toString();
            String esc = StringUtil.escapeXmlAttr(str);
            _xml.append(' ').append(name).append("=\"").append(esc).append('"');
        }
        return this;
    }

    public XmlBuilder
    addText(String s)
    {
        if(s != null)
        {
            startContent();

            String esc = StringUtil.escapeXml(s);

            // Text gets the current indent and always ends with a newline.
            _xml.append(_indent).append(esc);

            if(!s.endsWith("\n"))
            {
                _xml.append('\n');
            }
        }
        return this;
    }

    public String
    getIndentText()
    {
        return _indentText;
    }

    public void
    setIndentText(String s)
    {
        // Each close trims the indent by this text's length, so change it only while no element is
        // open.
        _indentText = s;
    }

    @Override
    public String
    toString()
    {
        return _xml.toString();
    }

    // ----------------------------------------------------------------------
    // Private Instance Methods:
    // ----------------------------------------------------------------------

    private void
    startContent()
    {
        if(!_elementStack.isEmpty())
        {
            Element cur = _elementStack.lastElement();
            cur.startContent();
        }
    }

    // ----------------------------------------------------------------------
    // Inner Class - Element :
    // ----------------------------------------------------------------------

    private class Element
    {
        /**
         * Inner rather than static, so it writes into the builder's _xml and adjusts its shared
         * _indent.
         */
        Element(String name) {
            _name = name;
            _xml.append(_indent).append('<').append(name);
        }

        public String getName() {
            return _name;
        }

        public void
        end()
        {
            // No child or text was added, so the start tag is still open and closes itself.
            if(_empty) {
                _xml.append("/>\n");
            }
            else {
                if(_indent.length() > 0) {
                    _indent = _indent.substring(0, _indent.length() - _indentText.length());
                }
                _xml.append(_indent).append("</").append(_name).append(">\n");
            }
        }

        public void
        startContent()
        {
            if(_empty) {
                _empty = false;
                _xml.append(">\n");
                _indent += _indentText;
            }
        }

        private String _name;
        private boolean _empty = true;

    }

    // ----------------------------------------------------------------------
    // Private Instance Fields:
    // ----------------------------------------------------------------------

    private final Stack<Element> _elementStack = new Stack<Element>();
    private final StringBuilder _xml;
    private String _indentText = "\t";
    private String _indent = "";


}
