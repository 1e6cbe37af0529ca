/*
 * Copies one environment variable into a new Ant property. An exact-case name match is preferred,
 * with a case-insensitive match as fallback. Nothing is set when no variable matches or when the
 * property already exists, since setNewProperty does not override.
 */
package com.sencha.ant;

import java.util.Iterator;
import java.util.Map;

/**
 * Fetches the System variables and copies to an Ant property
 */
public class GetEnvTask extends BaseAntTask {
        private String _name;
        private String _property;

        public void setName(String name) {
                _name = name;
        }

        public void setProperty(String property) {
                _property = property;
        }

        @Override
        public void doExecute() {
                String value = null;

                Map<String,String> env = System.getenv();
                Iterator<String> it = env.keySet().iterator();
                // For example, name "Path" with only "PATH" present takes PATH's value, while an
                // exact "Path" key ends the loop and wins. Among several case-insensitive matches,
                // the last one iterated is kept.
                while (it.hasNext()) {
                        String envName = it.next();
                        if (envName.equals(_name)) {
                                value = env.get(envName);
                                break;
                        } else if (envName.equalsIgnoreCase(_name)) {
                                value = env.get(envName);
                        }
                }

                if (value != null) {
                        getPropertyHelper().setNewProperty(_property, value);
                }
        }
}
