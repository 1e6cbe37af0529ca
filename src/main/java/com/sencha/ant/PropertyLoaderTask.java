package com.sencha.ant;

import com.sencha.exceptions.ExNotFound;
import com.sencha.exceptions.ExState;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.Configuration;
import com.sencha.util.PathUtil;
import com.sencha.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.tools.ant.Project;
import org.slf4j.Logger;

/**
 * Handles loading of ANT properties from a list of configuration files.
 *
 * Properties can be provided from Json as well as the Java properties format.
 *
 * Additionally the prefix attribute allows this task to prefix properties
 * during import.
 *
 * There is also a keyTemplate attribute that determines how the final keys of
 * all properties loaded will be transformed.  Use the token {0} for the prefix
 * value specified and {1} for the property key name.
 */
public class PropertyLoaderTask extends BaseAntTask
{
    /**
     * Prefixes property keys with a specific value.  This is separate from the
     * keyTemplate attribute so individual properties can be prefixed within
     * the context of all templated keys.
     * 
     * @param prefix The prefix
     */
    public void setPrefix(String prefix)
    {
        _prefix = prefix;
    }
    
    /**
     * Renames keys using the given template.  Uses the .NET pattern of naming
     * segments numerically, {0} is always the prefix and {1} is always the
     * key value found in the file being processed.
     * 
     * @param template The template
     */
    public void setKeyTemplate(String template)
    {
        _keyTemplate = template;
    }
    
    /**
     * Marks all file references as required or not.
     * 
     * @param required Yes or no
     */
    public void setRequired(String required)
    {
        // Any value that StringUtil does not count as true, null included, makes files optional by
        // default.
        _required = StringUtil.isTrue(required);
    }
    
    /**
     * Sets a single file as opposed to using multiple file nodes.
     * 
     * @param filename The filename
     */
    public void setFile(String filename)
    {
        _file = filename;
    }
    
    @Override
    protected void doExecute()
    {
        Project proj = getProject();

        // For all existing properties, add them on to the configuration
        // so they can be used as variable replacement in the loaded files
        Configuration config = new Configuration();
        
        // The file attribute is a shortcut for one nested file and cannot be combined with them.
        // Because it is added to _files, it inherits the task prefix and required setting.
        if(!StringUtil.isNullOrEmpty(_file))
        {
            if(_files.size() > 0)
            {
                throw new ExState("The 'file' attribute and nested 'file' nodes " +
                        "may not be specified at the same time").raise();    
            }
            else
            {
                File f = new File();
                f.setPath(_file);
                _files.add(f);
            }
        }

        for(Object prop : proj.getProperties().keySet())
        {
            String key = prop.toString();
            Object value = proj.getProperties().get(prop);

            config.setNewProperty(key, value);
        }

        for(File f : _files)
        {
            java.io.File propFile = PathUtil.getCanonicalFile(f.getPath());

            // A missing optional file is skipped with a debug message. A missing required one
            // stops the task before any property reaches the project.
            if(!propFile.exists())
            {
                if(f.getRequired())
                {
                    throw new ExNotFound("Required property " +
                            "file {0} does not exist", propFile).raise();
                }
                else
                {
                    _logger.debug("Specified property file {} does not exist", propFile);
                    continue;
                }
            }
           
            // Always assign the prefix template on every iteration
            config.setPrefixTemplate(_keyTemplate);

            // Only a case-sensitive .json suffix picks the JSON loader. Any other name is read as
            // a Java properties file.
            if(propFile.getName().endsWith(".json"))
            {
                config.loadJson(propFile, f.getPrefix(), f.getRequired());
            }
            else
            {
                config.loadNewProperties(f.getPrefix(), propFile);
            }
        }
        
        config.evaluatePropertyReferences();

        // Copy the non-null configuration values into the ANT project
        // without overriding properties that are already set.
        for(Map.Entry<String, Object> entry : config.getData().entrySet())
        {
            Object value = entry.getValue();
            if(value == null)
            {
                continue; // Do not attempt to set the null value
            }

            String key = entry.getKey();
            // Values are set through toString.
            proj.setNewProperty(key, value.toString());
        }
    }
    
    /**
     * Ant calls this for each nested file element.
     */
    public File createFile()
    {
        File f = new File();
        _files.add(f);
        return f;
    }
    
    private List<File> _files = new ArrayList<File>();
    private String _prefix;
    /**
     * Joins prefix and key with a dot, so prefix app and key name give app.name.
     */
    private String _keyTemplate = "{0}.{1}";
    private boolean _required;
    private String _file;

    /**
     * A nested file element. A path, required flag or prefix set here overrides the value on the
     * task.
     */
    public class File
    {
        public void setPath(String path)
        {
            _path = path;
        }
        
        public String getPath()
        {
            return _path;
        }
        
        public void setRequired(boolean enable)
        {
            _required = enable;
        }
        
        /**
         * _required is a Boolean so that unset can be told apart from false. setRequired(false) on
         * a file therefore overrides required="true" on the task.
         */
        public boolean getRequired()
        {
            // Inherit from the task if the required attribute isn't set
            return _required != null ? _required : PropertyLoaderTask.this._required;
        }
        
        public void setPrefix(String prefix)
        {
            _prefix = prefix;
        }
        
        /**
         * An empty prefix counts as unset and falls back to the task prefix, so a file cannot
         * clear an inherited prefix.
         */
        public String getPrefix()
        {
            // Property was specifically set
            if(!StringUtil.isNullOrEmpty(_prefix))
            {
                return _prefix;
            }
            
            return PropertyLoaderTask.this._prefix;
        }
        
        private String _path;
        private Boolean _required;
        private String _prefix;
    }

    private static final Logger _logger = SenchaLogManager.getLogger();
}
