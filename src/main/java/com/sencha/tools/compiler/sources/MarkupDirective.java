/*
 * Recognizes directives written on one line inside an HTML comment, such as <!-- <foo bar> -->. It
 * does this by giving BaseDirective a comment pattern and a factory for this type. parse keeps the
 * raw source line on each directive it returns.
 */
package com.sencha.tools.compiler.sources;

import com.sencha.exceptions.BasicException;
import com.sencha.exceptions.ExParse;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.RegexUtil;

import java.util.regex.Pattern;

import org.slf4j.Logger;

public class MarkupDirective extends BaseDirective {
    private static Logger _logger = SenchaLogManager.getLogger();
    
    /**
     * The raw input line; set by parse only when a directive was recognized.
     */
    private String _line;
    
    public void setLine(String line) {
    	_line = line;
    }
    
    public String getLine() {
    	return _line;
    }
    
    public MarkupDirective(String text) {
        super(text);
    }
    
    /**
     * Used by parse as an empty instance whose parseDirective does the matching.
     */
    protected MarkupDirective() {}

    @Override
    protected Pattern getCommentLineRe() {
        return _commentLineRe;
    }
    
    @Override
    protected BaseDirective create(String directive) {
        // A directive that fails to parse yields null instead of an exception; details are logged
        // only at debug level.
        try {
            return new MarkupDirective(directive);
        } catch (ExParse ex) {
            if (_logger.isDebugEnabled()) {
                _logger.debug("parse error : {}\n{}", ex.getMessage(), BasicException.stringify(ex));
            }

            return null;
        }
    }
    
    /**
     * Matches optional blanks, "<!--", blanks, then "<" and ">", then "-->" with optional trailing
     * blanks. The group captures the text between them, so "<!-- <foo bar> -->" captures "foo
     * bar".
     */
    private static final Pattern _commentLineRe = RegexUtil.getInstance().get("^\\p{Blank}*<\\!\\-\\-\\p{Blank}*<(.*)\\p{Blank}*>\\p{Blank}*\\-\\-\\>\\p{Blank}*$");
    
    public static MarkupDirective parse(String line) {
    	MarkupDirective directive = (MarkupDirective)new MarkupDirective().parseDirective(line);
    	
    	if (directive != null) {
    		directive.setLine(line);
    	}
    	
    	return directive;
    }
}
