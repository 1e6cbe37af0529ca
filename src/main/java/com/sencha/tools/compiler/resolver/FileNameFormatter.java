/*
 * Emits one line per dependency by filling the template with its path, each followed by a newline;
 * an empty collection yields empty text.
 */
package com.sencha.tools.compiler.resolver;

import com.sencha.util.StringUtil;

import java.util.Collection;

public class FileNameFormatter extends DynamicDependencyFormatter {

    @Override
    protected void formatDependencies(Collection<DynamicDependency> dependencies, StringBuilder builder) {
        String tpl = getTpl();
        for (DynamicDependency dep : dependencies) {
            builder.append(StringUtil.formatTemplate(tpl, dep.path)).append(StringUtil.NewLine);
        }
        builder.toString();
    }
}
