/*
 * Wraps a list of compiler source files and adds filtering that builds a new list, leaving the
 * receiver unchanged.
 */
package com.sencha.command.compile;

import com.sencha.tools.compiler.sources.SourceFile;
import com.sencha.util.CollectionUtil;
import com.sencha.util.filters.Filter;

import java.util.ArrayList;
import java.util.List;

public class SourceFileList extends CollectionUtil.MonadicList<SourceFile> {

    public SourceFileList(List<SourceFile> list) {
        super(list);
    }

    public SourceFileList() {
        this(new ArrayList<SourceFile>());
    }

    public SourceFileList filter(Filter<SourceFile> filters) {
        SourceFileList filtered = new SourceFileList();
        filtered.addAll(Filter.filter(this, filters));
        return filtered;
    }

    /**
     * Keeps only the files whose getEnabled returns true, in a fresh list built through filter.
     */
    public SourceFileList getEnabled() {
        return filter(new Filter<SourceFile>() { @Override public boolean test(SourceFile obj) {
                    return obj.getEnabled();
        } });
    }
}
