/*
 * Parses the text of a compiler directive comment into a name, attributes and an end-tag flag.
 * Subclasses supply the comment-line pattern and the factory that builds directives from lines.
 */
package com.sencha.tools.compiler.sources;

import com.sencha.exceptions.ExParse;
import com.sencha.util.RegexUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class BaseDirective {
    /**
     * The text is split into consecutive regex matches: the first is the name and the rest are
     * attributes. For /if browser="ie" the leading slash makes an end tag, the name is if, and
     * browser maps to ie. A gap of unmatched characters between matches raises ExParse. An
     * attribute without ="..." is stored with a null value, and a repeated key keeps its last
     * value.
     */
    public BaseDirective(String text) {
        String str = text;

        _isEnd = str.startsWith("/");

        if(_isEnd) {
            str = str.substring(1);
        }

        Matcher match = _directiveRe.matcher(str);
        String name = null;
        int end = 0;

        while(match.find()) {
            int start = match.start();

            if(start != end) {
                throw new ExParse("Invalid directive: \"{0}\"", text).raise();
            }

            if(start == 0) {
                name = match.group(1);

                if(match.group(2) != null) {
                }
            }
            else {
                if(_isEnd) {
                }
                
                _attrs.put(match.group(1), match.group(2));
            }

            end = match.end();
        }

        _name = name;
    }

    /**
     * Builds an empty directive with no name or attributes, which subclasses can use to call
     * parseDirective.
     */
    protected BaseDirective() {
    }

    protected abstract Pattern getCommentLineRe();

    protected abstract BaseDirective create(String content);

    protected static final Pattern _directiveRe = RegexUtil.getInstance().get("\\p{Blank}*([\\w\\.\\-]+)(?:\\p{Blank}*[=]\\p{Blank}*\"([^\"]*)\")?", Pattern.CASE_INSENSITIVE);
    protected final Map<String, String> _attrs = new HashMap<String, String>();
    protected boolean _isEnd;
    protected String _name;

    /**
     * Returns null when the whole line does not match the subclass pattern; otherwise group 1 of
     * that pattern is the directive text.
     */
    protected BaseDirective parseDirective(String line) {
        Matcher match = getCommentLineRe().matcher(line);

        if(match.matches()) {
            String inner = match.group(1);

            return create(inner);
        }

        return null;
    }

    public String getAttribute(String key) {
        return _attrs.get(key);
    }

    public boolean hasAttribute(String key) {
        return _attrs.containsKey(key);
    }

    /**
     * Returns the live map, not a copy.
     */
    public Map<String, String> getAttributes() {
        return _attrs;
    }

    public String getName() {
        return _name;
    }

    public boolean isEndTag() {
        return _isEnd;
    }
}
