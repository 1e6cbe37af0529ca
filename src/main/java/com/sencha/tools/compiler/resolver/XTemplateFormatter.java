/*
 * Renders the template once per dependency with an XTemplate transformer, exposing the path as
 * "path" and the class name as "class", and appends a newline after each result.
 */
package com.sencha.tools.compiler.resolver;

import com.sencha.tools.generator.XTemplateTransformer;
import com.sencha.util.StringUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class XTemplateFormatter extends DynamicDependencyFormatter {

    @Override
    protected void formatDependencies(Collection<DynamicDependency> dependencies, StringBuilder builder) {
        String tpl = getTpl();
        // One context map is reused, and both keys are overwritten on each pass, so no value
        // carries over between entries.
        Map<String, Object> ctx = new HashMap<String, Object>();
        XTemplateTransformer transformer = new XTemplateTransformer(tpl);
        for (DynamicDependency dep : dependencies) {
            ctx.put("path", dep.path);
            ctx.put("class", dep.className);
            builder.append(transformer.transform(ctx)).append(StringUtil.NewLine);
        }
    }
}
