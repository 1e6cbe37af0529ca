/*
 * Writes the dependencies as a JSON array of external-reference specs, one per dependency, each
 * naming the dependency's class and marked as used, and inserts that array into the template;
 * paths are ignored.
 */
package com.sencha.tools.compiler.resolver;

import com.sencha.tools.compiler.sources.ClassPathScope;
import com.sencha.util.JsonUtil;
import com.sencha.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ExternalReferenceFormatter extends DynamicDependencyFormatter {

    @Override
    protected void formatDependencies(Collection<DynamicDependency> dependencies, StringBuilder builder) {
        String tpl = getTpl();
        List<ClassPathScope.ExternalReferenceSpec> refSpecs = new ArrayList<ClassPathScope.ExternalReferenceSpec>();
        for (DynamicDependency dep : dependencies) {
            ClassPathScope.ExternalReferenceSpec erSpec = new ClassPathScope.ExternalReferenceSpec();
            erSpec.setRefName(dep.className);
            erSpec.setUses(true);
            refSpecs.add(erSpec);
        }
        // The list is serialized once as a whole, so even an empty collection still produces
        // exactly one filled template.
        String jsonData = JsonUtil.toJson(refSpecs, getReadable());
        builder.append(StringUtil.formatTemplate(tpl, jsonData));
    }
}
