package com.sencha.ant;

import com.sencha.command.SenchaConfigManager;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.Configuration;

import java.io.File;
import java.util.Map;

import org.apache.tools.ant.Project;
import org.slf4j.Logger;

public class LoadJsonPropertiesTask extends BaseAntTask
{
    /**
     * Sets the JSON file
     *
     * @param file The file to use
     */
    public void setFile(File file) {
        _file = file;
    }
    /**
     * Sets the prefix to use if any.
     *
     * @param prefix
     *            The prefix for the property name.
     */
    public void setPrefix(String prefix) {
        _prefix = prefix;
    }

    /**
     * Sets the properties file behavior on loading failure
     * 
     * @param required True to be required
     */
    public void setRequired(boolean required)
    {
        _required = required;
    }
    
    /**
     * The main entry point affiliating this task into ANT
     **/
    @Override
    public void doExecute() {
        // Every entry in this configuration is offered to the project below, not only the entries
        // from the file.
        Configuration config = new SenchaConfigManager().getConfig();
        // References are evaluated only after the file has been loaded.
        config.loadJson(_file, _prefix, _required);
        config.evaluatePropertyReferences();

        /* Copy the non-null configuration values into the ANT project
         * without overriding properties that are already set.
         */
        Project proj = getProject();
        for (Map.Entry<String, Object> prop : config.getData().entrySet()) {
            String key = prop.getKey();
            Object val = prop.getValue();
            if (val != null) {
                // Values are converted with toString, so non-string JSON values arrive in their
                // string form.
                proj.setNewProperty(key, val.toString());
            }
        }
    }

    private File _file;
    /**
     * Defaults to false, so a missing file is passed to loadJson as not required.
     */
    private boolean _required;
    private String _prefix;

    private static final Logger _logger = SenchaLogManager.getLogger();

}
