/*
 * Drives a SAX parse and hands each element to a tree of Parslet objects, starting from the root
 * parslet given to the constructor. A stack mirrors the open elements. startElement asks the top
 * parslet to create a child through one of its create methods and pushes it, characters goes to
 * the top, and endElement pops the child and lets its parent finish it. Children receive their
 * attributes through bean properties, and a Location of file, line and column for messages. All
 * parse overloads funnel into parse(InputStream, boolean), which builds a fresh SAX parser from
 * this instance's factory and turns failures into the project's exceptions.
 */
package com.sencha.util;

import com.sencha.exceptions.BasicException;
import com.sencha.exceptions.ExArg;
import com.sencha.exceptions.ExDenied;
import com.sencha.exceptions.ExNotFound;
import com.sencha.exceptions.ExParse;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.tools.ant.filters.StringInputStream;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlParser
    extends DefaultHandler
{
    public XmlParser(Parslet rootParslet)
    {
        // Validation is turned on and external entity resolution is switched off. If the parser
        // rejects either feature, the exception is swallowed and its defaults stay.
        _saxFactory.setValidating(true);

        // Do not resolve external entities from parsed documents
        try {
            _saxFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            _saxFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        }
        catch (Exception ex) {
            // parser does not support these features; keep its defaults
        }

        _rootParslet = rootParslet;
        // The root sits at the bottom of the stack and is not popped by a balanced document, since
        // each end tag pops only what its start tag pushed.
        _parsletStack.add(_rootParslet);
    }

    public void
    parse(String xml)
    {
        parse(new StringInputStream(xml), true);
    }

    public void
    parse(File file)
    {
        // Kept so Location values can name the file. parse(String) and parse(InputStream) leave
        // whatever value was set before.
        _file = file;
        FileInputStream input = null;

        try {
            input = new FileInputStream(file);
        }
        catch (FileNotFoundException ex) {
            throw new ExNotFound(ex, "File '{}' not found", file.getAbsolutePath()).raise();
        }

        parse(input,
                  true);
    }

    public void
    parse(InputStream input, boolean close)
    {
        try {
            // A new SAXParser is made per call, with this object as the handler, so the parslet
            // stack receives the events.
            SAXParser parser = _saxFactory.newSAXParser();
            BufferedInputStream bufInStream = new BufferedInputStream(input);
			InputSource inputSrc = new InputSource(bufInStream);
			parser.parse(inputSrc, this);
        }
        catch (SAXParseException e) {
            // Reports the line and column from the SAX error. Every other exception goes through
            // BasicException.raise.
            ExParse wrap = new ExParse(e, "Sax error on line {0} column {1} : {2}", e.getLineNumber(), e.getColumnNumber(), e.getMessage());
            wrap.raise();
        }
        catch (Exception ex) {
            throw BasicException.raise(ex);
        }
        finally {
            // With close set, the stream is closed even when parsing throws; parse(File) and
            // parse(String) always pass true.
            if (close) {
            	StreamUtil.close(input);
            }
        }
    }

    public static class Location
    {
        /**
         * A null locator gives -1 for both numbers, which toString prints as "?:?". With a locator
         * and file the text looks like "/dir/a.xml:12:5".
         */
        public Location(File file, org.xml.sax.Locator locator) {
            _fileName = file == null ? null : file.getAbsolutePath();

            if (locator == null)
            {
                _columnNumber = _lineNumber = -1;
            }
            else
            {
                _lineNumber = locator.getLineNumber();
                _columnNumber = locator.getColumnNumber();
            }
        }

        @Override public String
        toString()
        {
            String str;

            if (_lineNumber < 0)
            {
                str = ":?:?";
            }
            else {
                str = ":" + _lineNumber + ":" + _columnNumber;
            }

            str = (_fileName == null ? "?" : _fileName) + str;

            return str;
        }

        public int getColumnNumber()
        {
            return _columnNumber;
        }

        public int getLineNumber()
        {
            return _lineNumber;
        }

        public String getFileName()
        {
            return _fileName;
        }

        private final String _fileName;
        private final int _lineNumber;
        private final int _columnNumber;

    }

    /**
     * Handler for one element. Subclasses declare allowed child elements through public create
     * methods returning a Parslet, and receive attributes through bean properties.
     */
    public static class Parslet
    {

        /**
         * SAX may deliver one text run in several calls, so text accumulates in a lazily created
         * buffer. getText works only after at least one call.
         */
        public void
        addText(char[] ch, int start, int length)
        {
            if (_text == null) {
                _text = new StringBuilder();
            }
            _text.append(ch, start, length);
        }

        public String
        getText()
        {
            return _text.toString();
        }

        public void
        applyAttributes(Attributes attributes)
        {
            BeanInfoCache cache = BeanInfoCache.getInstance();
            BeanInfoCache.Entry self = cache.getEntry(getClass());
            int n = attributes.getLength();

            for (int i = 0; i < n; i++) {
                Object target;
                String name = attributes.getQName(i);
                Object value = attributes.getValue(i);
                // Attribute "id" looks for a property "idAttribute" on this parslet, and "data-x"
                // for "data-x-attribute". Failing that, getAttributeTarget(name) may supply
                // another object whose property named exactly like the attribute is set. Unmatched
                // attributes are ignored.
                String selfName = name + (name.indexOf('-') < 0 ? "Attribute" : "-attribute");
                BeanInfoCache.Property prop = self.getProperty(selfName);


                if (prop == null) {
                    target = getAttributeTarget(name);
                    if (target != null) {
                        prop = cache.getEntry(target).getProperty(name);
                    }
                }
                else
                {
                    target = this;
                }

                if (prop != null) {
                    prop.writeValue(target, value);
                }
            }
        }

        /**
         * The default has no other target, so only the parslet's own attribute properties are
         * filled.
         */
        public Object getAttributeTarget(String attributeName)
        {
            return null;
        }

        public String getUri() {
            return _uri;
        }

        public String getLocalName() {
            return _localName;
        }

        public String getQualifiedName() {
            return _qualifiedName;
        }

        public Location getLocation()
        {
            return _location;
        }

        /**
         * Called by startChild before start, so the attributes and location are in place when
         * start applies them.
         */
        public void
        prepare(String uri, String localName, String qName, Attributes attributes, Location loc)
        {
            _attributes = attributes;
            _uri = uri;
            _localName = localName;
            _qualifiedName = qName;
            _location = loc;
        }

        public Parslet
        startChild(String uri, String localName, String qName, Attributes attributes, Location location)
        {
            // The map of create methods is built on the first child, once per parslet instance.
            if (_childParsers == null) {
                _childParsers = new HashMap<String, Method>();
                init();
            }

            Method method = _childParsers.get(qName);
            if (method == null) {
                throw new ExParse("Element \"{0}\" cannot contain element \"{1}\" at {2}", getQualifiedName(), qName, location).raise();
            }

            try {
                Object[] args = null;

                // A create method with one parameter gets the element's Attributes; otherwise it
                // is invoked with no arguments.
                if (method.getParameterTypes().length == 1) {
                    args = new Object[] { attributes };
                }
                method.setAccessible(true);
                Parslet child = (Parslet) method.invoke(this, args);
                child.prepare(uri, localName, qName, attributes, location);
                child.start();
                return child;
            }
            catch (IllegalAccessException ex) {
                // Reflection failures map to ExDenied and ExArg, and an exception thrown inside
                // the create method goes through BasicException.raise.
                throw new ExDenied(ex).raise();
            }
            catch (IllegalArgumentException ex) {
                throw new ExArg(ex).raise();
            }
            catch (InvocationTargetException ex) {
                throw BasicException.raise(ex);
            }
        }

        public void
        endChild(Parslet child)
        {
            child.end();
        }

        protected void
        start()
        {
            // The default start fills bean properties from the attributes; an override that does
            // not call it skips that step.
            applyAttributes(_attributes);
        }

        protected void
        end()
        {
        }

        protected void
        init()
        {
            // getMethods covers public methods, inherited ones included. "createItem" yields
            // "item", which StringUtil.dashify then turns into the key that qName must match.
            Method[] methods = getClass().getMethods();
            for (Method method : methods) {
                String name = method.getName();
                if (name.startsWith("create") && Parslet.class.isAssignableFrom(method.getReturnType())) {
                    name = Character.toLowerCase(name.charAt(6)) + name.substring(7);
                    name = StringUtil.dashify(name);
                    _childParsers.put(name, method);
                }
            }
        }

        private StringBuilder   _text;
        private Attributes      _attributes;
        private String          _uri;
        private String          _localName;
        private String          _qualifiedName;
        private Location        _location;
        private Map<String, Method> _childParsers;
    }

    @Override public void
    setDocumentLocator(Locator locator)
    {
        _locator = locator;
    }


    @Override public void
    startElement(String uri, String localName, String qName, Attributes attributes)
    {
        Parslet parslet = getCurrentParslet(Mode.PEEK);
        // The location is captured here, so each parslet keeps the position of its own start tag.
        Parslet child = parslet.startChild(uri, localName, qName, attributes, new Location(_file, _locator));
        _parsletStack.add(child);
    }

    @Override public void
    characters(char[] ch, int start, int length)
    {
        Parslet parslet = getCurrentParslet(Mode.PEEK);
        parslet.addText(ch, start, length);
    }

    @Override public void
    endElement(String uri, String localName, String qName)
    {
        // Pops the finished child, then peeks its parent, which calls the child's end.
        Parslet child = getCurrentParslet(Mode.POP);
        Parslet parslet = getCurrentParslet(Mode.PEEK);
        parslet.endChild(child);
    }

    private enum Mode {
        PEEK,
        POP
    }

    /**
     * Reads the last list entry, and POP also removes it.
     */
    private Parslet
    getCurrentParslet(Mode mode)
    {
        int index = _parsletStack.size() - 1;
        Parslet top = _parsletStack.get(index);

        if (mode == Mode.POP) {
            _parsletStack.remove(index);
        }

        return top;
    }

    private final SAXParserFactory _saxFactory = SAXParserFactory.newInstance();
    private final List<Parslet> _parsletStack = new ArrayList<Parslet>();
    private final Parslet _rootParslet;
    private File _file;
    private Locator _locator;
}
