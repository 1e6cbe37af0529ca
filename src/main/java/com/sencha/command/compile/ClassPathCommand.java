/*
 * Adds classpath entries to a ClassPathScope in the shared CompilerContext of the parent
 * CompileCommands. The setters collect a scope name, comma-separated paths, tags and ignore
 * substrings, and execute() then applies them. execute() first picks an existing scope or makes a
 * new one that becomes current, then either attaches one path entry per path or applies the tags
 * and ignores to the scope itself.
 */
package com.sencha.command.compile;

import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.CompilerContext;
import com.sencha.tools.compiler.sources.ClassPathScope;
import com.sencha.util.PathUtil;
import com.sencha.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;

/**
 * Registers classpath entries to a ClasspathScope within a CompilerContext.
 */
public class ClassPathCommand extends BaseCompileCommand {


    public ClassPathCommand(CompileCommands parent) {
        super(parent);
    }

    public void setName(String name) {
        _name = name;
    }

    public void setPath(String path) {
        _path = path;
    }

    public void setTags(String tags) {
        // Each call appends to the list, so setTags("a,b") followed by setTags("c") leaves three
        // tags.
        Collections.addAll(_tags, StringUtil.split(tags, ","));
    }

    public void setIgnores(String ignores) {
        Collections.addAll(_ignores, StringUtil.split(ignores, ","));
    }


    public void setNewScope(boolean enable) {
        _newScope = enable;
    }

    /**
     * A name takes priority over setNewScope: the named scope is looked up, and a name with no
     * match falls through to creating a new scope carrying that name. With no name, the context's
     * current scope is reused unless a new scope was requested.
     */
    public void execute() {
        CompilerContext context = getCompileCommands().getContext();
        ClassPathScope scope = context.getCurrentScope();

        if (_name != null) {
            scope = context.findScope(_name);
        } else if (_newScope) {
            scope = null;
        }

        if (scope == null) {
            scope = new ClassPathScope();

            if (!StringUtil.isNullOrEmpty(_name)) {
                _logger.info("Creating scope for name : {}", _name);
                scope.setName(_name);
            }

            // The new scope is chained to the previous current scope and then made current, so
            // later classpath commands and lookups start from it.
            scope.setParentScope(context.getCurrentScope());
            context.addClassPathScope(scope);
            context.setCurrentScope(scope);
        }

        // With paths, each comma-separated path becomes its own entry carrying the tags and
        // ignores.
        if (!StringUtil.isNullOrEmpty(_path)) {
            for (String path : StringUtil.split(_path, ",")) {
                // Paths are made canonical so that relative entries do not depend on how the path
                // was written.
                String absPath = PathUtil.getCanonicalPath(path);
                final ClassPathScope.PathEntrySpec spec = new ClassPathScope.PathEntrySpec();
                spec.setPath(absPath);
                spec.getTags().addAll(_tags);
                spec.getIgnores().addAll(_ignores);
                scope.addPathEntries(spec);
            }
        } else {
            scope.addTagDuringLoad(_tags.toArray(new String[_tags.size()]));
            scope.addIgnores(_ignores.toArray(new String[_ignores.size()]));
        }
    }

    private static final Logger _logger = SenchaLogManager.getLogger();
    private String _name;
    private String _path;
    private List<String> _tags = new ArrayList<String>();
    private List<String> _ignores = new ArrayList<String>();
    private boolean _newScope;
}
