/*
 * Accepts a source file when its canonical path matches one of the given glob patterns. Each glob
 * is passed through PathUtil normalization and then RegexUtil conversion before it is compiled.
 */
package com.sencha.tools.compiler.sources.filters;

import com.sencha.tools.compiler.sources.SourceFile;
import com.sencha.util.PathUtil;
import com.sencha.util.RegexUtil;
import com.sencha.util.StringUtil;
import com.sencha.util.filters.Filter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

public class NameFilter extends Filter<SourceFile> {
    private List<Pattern> _patterns = new ArrayList<Pattern>();

    public NameFilter(String... patterns) {
        for (String cls : patterns) {
            _patterns.add(Pattern.compile(RegexUtil.globToRegexText(PathUtil.normalizePathCharacters(cls))));
        }
    }

    public NameFilter(Collection<String> patterns) {
        // Copies the collection into an array and delegates to the varargs constructor, so both
        // constructors build patterns the same way.
        this(patterns.toArray(new String[patterns.size()]));
    }

    @Override
    public boolean test(SourceFile obj) {
        String name = obj.getCanonicalPath();
        for (Pattern p : _patterns) {
            // Uses find(), so a match anywhere in the path counts unless the converted text
            // carries its own anchors.
            if (p.matcher(name).find()) {
                return true;
            }
        }

        return false;
    }

    @Override
    public String toString() {
        return StringUtil.formatString("FileName(%s)", StringUtil.join(_patterns, ", "));
    }
}
