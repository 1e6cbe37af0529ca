/*
 * Accepts a source file whose symbol tag map has at least one of the given tag names as a key; tag
 * values are not examined.
 */
package com.sencha.tools.compiler.sources.filters;

import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.sources.SourceFile;
import com.sencha.util.StringUtil;
import com.sencha.util.filters.Filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;

public class TagFilter extends Filter<SourceFile> {
    private static final Logger _logger = SenchaLogManager.getLogger();

    private List<String> _tags = new ArrayList<String>();

    public TagFilter(String... tags) {
        _tags.addAll(Arrays.asList(tags));
    }

    @Override
    public boolean test(SourceFile obj) {
        // The guard keeps the symbol and key-set lookups for the log arguments from running unless
        // trace logging is on.
        if (_logger.isTraceEnabled()) {
            _logger.trace("Checking for {} in {}", _tags, obj.getSymbols().getTags().keySet());
        }
        
        // With an empty tag list the loop never runs and every file is rejected.
        for (String tag : _tags) {
            if (obj.getSymbols().getTags().containsKey(tag)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public String toString() {
        return StringUtil.formatString("Tag(%s)", StringUtil.join(_tags, ", "));
    }
}
