/*
 * Accepts a source file when any class it declares, or any name it explicitly defines, matches one
 * of the given regular expressions.
 */
package com.sencha.tools.compiler.sources.filters;

import com.sencha.tools.compiler.sources.SourceFile;
import com.sencha.tools.compiler.sources.types.ClassDefinition;
import com.sencha.util.StringUtil;
import com.sencha.util.filters.Filter;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class DefineFilter extends Filter<SourceFile> {
    private List<Pattern> _patterns = new ArrayList<Pattern>();

    public DefineFilter(String... classes) {
        for (String cls : classes) {
            // An invalid expression throws PatternSyntaxException here, at construction time, not
            // during filtering.
            _patterns.add(Pattern.compile(cls));
        }
    }

    @Override
    public boolean test(SourceFile obj) {
        for (ClassDefinition cls : obj.getSymbols().getClasses()) {
            if (testName(cls.getClassName())) {
                return true;
            }
        }

        for (String cls : obj.getSymbols().getExplicitDefines()) {
            if (testName(cls)) {
                return true;
            }
        }

        return false;
    }

    private boolean testName(String name) {
        for (Pattern p : _patterns) {
            // find() searches anywhere in the name, so the pattern Ext\.grid matches both
            // Ext.grid.Panel and My.Ext.grid.View; with no patterns, nothing matches.
            if (p.matcher(name).find()) {
                return true;
            }
        }

        return false;
    }

    @Override
    public String toString() {
        return StringUtil.formatString("Define(%s)", StringUtil.join(_patterns, ", "));
    }
}
