/*
 * Recognizes build directives written as whole-line CSS comments and hands them to the shared
 * directive parsing in BaseDirective.
 */
package com.sencha.tools.slicer;

import com.sencha.tools.compiler.sources.BaseDirective;
import com.sencha.util.RegexUtil;

import java.util.regex.Pattern;

public class CssDirective extends BaseDirective {

    public CssDirective(String raw) {
        super(raw);
    }

    protected CssDirective() {
    }

    @Override
    protected Pattern getCommentLineRe() {
        return _commentLineRe;
    }

    @Override
    protected BaseDirective create(String directive) {
        return new CssDirective(directive);
    }

    private static final Pattern _commentLineRe =
            RegexUtil.getInstance().get("^\\p{Blank}*/\\*\\p{Blank}*<\\p{Blank}*(.*?)\\p{Blank}*>\\p{Blank}*\\*/$");

    public static CssDirective parse(String directive) {    
        // The empty instance only serves to call parseDirective, which builds results through
        // create.
        return (CssDirective) new CssDirective().parseDirective(directive);
    }
}
