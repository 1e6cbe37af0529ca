/*
 * Defines an Ant script task whose body runs as JavaScript in a JavaScriptHost. Nested text and
 * src files build up one function named after the definition, and nested script entries name extra
 * files to load before it. The first executeScript call evaluates all of this once. Every call
 * then binds attributes, elements and self, calls the function and clears those bindings again.
 */
package com.sencha.ant;

import com.sencha.logging.SenchaLogManager;
import com.sencha.util.FileUtil;
import com.sencha.util.JavaScriptHost;
import com.sencha.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.tools.ant.taskdefs.optional.script.ScriptDef;
import org.apache.tools.ant.taskdefs.optional.script.ScriptDefBase;
import org.slf4j.Logger;

public class ScriptTask extends ScriptDef {
    private static final Logger _logger = SenchaLogManager.getLogger();
    
    /**
     * Each entry adds itself to the owning task's source list when constructed, so createScript
     * only needs to create it.
     */
    public class SourceEntry {
        private String _src;

        public SourceEntry() {
            _sources.add(this);
        }

        public String getSrc() {
            // Ant property references in src are expanded when the path is read, not when it is
            // set.
            return getProject().replaceProperties(_src);
        }

        public void setSrc(String src) {
            _src = src;
        }
    }

    public void addText(String text) {
        _bodyText.append(text).append(StringUtil.NewLine);
    }

    public SourceEntry createScript() {
        return new SourceEntry();
    }

    /**
     * A src file's contents are appended to the body exactly like inline text.
     */
    public void setSrc(File file) {
        addText(FileUtil.readUnicodeFile(file));
    }

    @Override
    public void setName(String name) {
        _defName = name;
        // Dashes become underscores so the name works as a JavaScript function name, e.g.
        // "my-task" defines my_task.
        _funcName = _defName.replace("-", "_");
        
        super.setName(name);
    }

    @Override
    public void execute() {
        // The language is always forced to javascript before the parent's execute runs.
        setLanguage("javascript");
        super.execute();
    }

    private void evaluateScripts() {
        // The _evaluated flag means files load and the function is defined only on the first call;
        // body text added after that is not included.
        if(!_evaluated) {
            _evaluated = true;
            
            for(SourceEntry entry : _sources) {
                _host.load(new File(entry.getSrc()));
            }
            String function = StringUtil.formatString(
                "function %s(){%s}", _funcName, _bodyText
            );
            
            _host.eval(null, function);
            _host.set("project", getProject());
        }
    }
    
    public void executeScript(
        Map attributes, Map elements, ScriptDefBase instance
    ) {
        evaluateScripts();
        _host.set("attributes", attributes);
        _host.set("elements", elements);
        _host.set("self", instance);
        _host.call(_funcName);
        // The per-call bindings are reset to null after the function returns, so they do not carry
        // over into the next call.
        _host.set("attributes", null);
        _host.set("elements", null);
        _host.set("self", null);
    }
    
    private List<SourceEntry> _sources = new ArrayList<SourceEntry>();
    private StringBuilder _bodyText = new StringBuilder();
    private JavaScriptHost _host = new JavaScriptHost();
    private String _defName;
    private String _funcName;
    private boolean _evaluated;
}
