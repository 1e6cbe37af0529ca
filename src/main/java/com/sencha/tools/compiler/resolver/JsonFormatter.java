/*
 * Serializes the whole dependency list, with path and class name per entry, to JSON and
 * substitutes it once into the template.
 */
package com.sencha.tools.compiler.resolver;

import com.sencha.util.JsonUtil;
import com.sencha.util.StringUtil;

import java.util.Collection;

public class JsonFormatter extends DynamicDependencyFormatter {

    @Override
    protected void formatDependencies(Collection<DynamicDependency> dependencies, StringBuilder builder) {
        String tpl = getTpl();
        String jsonData = JsonUtil.toJson(dependencies, getReadable());
        builder.append(StringUtil.formatTemplate(tpl, jsonData));
    }
}
