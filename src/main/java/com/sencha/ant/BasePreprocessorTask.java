/*
 * A base for preprocessor tasks. It gathers options from an options attribute string and nested
 * opt elements, expands property references in the file paths, and at execute time passes the
 * options, the source file and the target file to doPreprocess().
 */
package com.sencha.ant;

import com.sencha.logging.SenchaLogManager;
import com.sencha.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.tools.ant.Project;
import org.slf4j.Logger;

public abstract class BasePreprocessorTask
    extends BaseAntTask
{
    private static final Logger _logger = SenchaLogManager.getLogger();
    
    private String   _file;
    private List<Opt> _helpers = new ArrayList<Opt>();
    private Map<String, Object> _options = new HashMap<String, Object>();
    private String _tofile;
    
    
    public void setOptions(String opts)
    {
        Map<String, Object> options = StringUtil.getOptionsFromString(opts);
        
        // Options from repeated setOptions calls are merged, and a repeated key takes its newest
        // value.
        _options.putAll(options);
    }

    public void setFile(String filename)
    {
        // Property references in the path are expanded when the attribute is set.
        _file = getProject().replaceProperties(filename);
    }

    public void setTofile(String filename)
    {
        _tofile = getProject().replaceProperties(filename);
    }

    public Opt createOpt()
    {
        Opt o = new Opt();
        _helpers.add(o);

        return o;
    }

    @Override
    protected void doExecute()
    {
        // Opt elements are applied after the options string, so an opt with the same name
        // overwrites it.
        for (Opt o : _helpers)
        {
            o.apply();
        }
        
        doPreprocess(_options, _file, _tofile);
    }
    
    protected abstract void doPreprocess(Map<String, Object> options, String file, String tofile);

    ///////////////////////////////////////////////////////////////////////////
    // classes

    public class Opt
    {
        
        public void setName(String name)
        {
            _name = name;
        }

        public void setValue(String value)
        {
            _value = value;
        }

        public void apply()
        {
            Project p = getProject();
            // Both name and value are property-expanded when apply() runs.
            _options.put(p.replaceProperties(_name), p.replaceProperties(_value));
        }

        private String _name;
        private String _value;

    }

}
