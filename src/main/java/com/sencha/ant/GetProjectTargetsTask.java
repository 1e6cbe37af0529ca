/*
 * Builds a help text made of the project description and every documented target, sorted by name,
 * and stores it in a new Ant property. Targets without a description, and those whose name
 * contains "-impl.", are left out.
 */
package com.sencha.ant;

import com.sencha.logging.SenchaLogManager;
import com.sencha.util.ObjectUtil;
import com.sencha.util.StringUtil;

import java.util.Hashtable;
import java.util.Map;
import java.util.TreeMap;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.Target;
import org.slf4j.Logger;

public class GetProjectTargetsTask extends BaseAntTask {

        private static final Logger _logger = SenchaLogManager.getLogger();

        private String _propertyName;

        public void setProperty(String propertyName) {
                _propertyName = propertyName;
        }

        @SuppressWarnings(value = "unchecked")
        @Override
        protected void doExecute() {
                Project proj = this.getProject();

                StringBuilder builder = new StringBuilder();
                builder
                        .append(StringUtil.NewLine)
                        .append("Project Description :")
                        .append(StringUtil.NewLine)
                        .append(proj.getDescription())
                        .append(StringUtil.NewLine)
                        .append(StringUtil.NewLine)
                        .append("Available Targets : ")
                        .append(StringUtil.NewLine)
                ;
                // Raw Hashtable mapping target names to Target objects, hence the unchecked
                // suppression.
                final Hashtable targets = proj.getTargets();

                Map<String, String> output = new TreeMap<String, String>();
                // the TreeMap keeps targets sorted by name
                for (Object key : targets.keySet()) {
                        Target target = (Target) targets.get(key);
                        String description = ObjectUtil.toString(target.getDescription());
                        // A target with no description counts as undocumented and is not listed.
                        if (StringUtil.isNullOrEmpty(description)) {
                                continue;
                        }

                        String name = target.getName();
                        // Names such as "app-impl.build" are skipped even when they have a
                        // description.
                        if (name.contains("-impl.")) {
                                continue;
                        }

                        // The name is right-aligned in a 40-character column and longer names are
                        // not cut. For example, "build" is preceded by 35 spaces.
                        String value = StringUtil.formatString("%40s : %s", name, description);
                        output.put(name, value);
                }

                for (String key : output.keySet()) {
                        builder
                                .append(output.get(key))
                                .append(StringUtil.NewLine);
                }

                // setNewProperty leaves an existing property unchanged, so a second run with the
                // same property name keeps the first text.
                proj.setNewProperty(_propertyName, builder.toString());
        }

}
