/*
 * Selects or deselects source files in the compiler context's current scope, and _enable decides
 * whether each path includes or excludes. Setters collect criteria into lists and flags. execute
 * then takes one of three paths in priority order: the all flag acts on the whole context, named
 * save sets act on their stored files, and otherwise doFilter combines tag, class-definition,
 * file-name, package and JSON-list filters into one chain. With the recursive option that chain
 * picks the starting files of a transitive dependency walk instead of being applied directly.
 * Comma-separated option values are split without trimming.
 */
package com.sencha.command.compile;

import com.sencha.cli.annotations.Doc;
import com.sencha.cli.annotations.Private;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.CompilerContext;
import com.sencha.tools.compiler.SaveSet;
import com.sencha.tools.compiler.sources.ClassPathScope;
import com.sencha.tools.compiler.sources.SourceFile;
import com.sencha.tools.compiler.sources.filters.DefineFilter;
import com.sencha.tools.compiler.sources.filters.NameFilter;
import com.sencha.tools.compiler.sources.filters.TagFilter;
import com.sencha.util.JsonUtil;
import com.sencha.util.StringUtil;
import com.sencha.util.filters.Filter;
import com.sencha.util.filters.FilterChain;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;

public class BaseFilterCommand extends BaseCompileCommand {

    BaseFilterCommand(CompileCommands compileCommands) {
        super(compileCommands);
    }

    public void execute() {
        // The all flag wins over every other option, and only _enable decides whether the whole
        // context is included or excluded.
        if (_all) {
            if (_enable) {
                getCompileCommands().getContext().includeAll();
            } else {
                getCompileCommands().getContext().excludeAll();
            }
        } else if (_setNames.size() > 0) {
            doSetOperation();
        } else {
            doFilter();
        }
    }

    protected void doSetOperation() {
        _logger.debug("performing set name filter");
        CompilerContext context = getCompileCommands().getContext();
        ClassPathScope scope = context.getCurrentScope();

        // Each named set is applied to the current scope in turn, so listing several sets includes
        // or excludes all of their files.
        for (String s : _setNames) {
            SaveSet set = context.getSaveSet(s);
            if (_enable) {
                scope.include(set.getSourceFiles());
            } else {
                scope.exclude(set.getSourceFiles());
            }
        }
    }

    protected void doFilter() {
        _logger.debug("loading cache filters");
        // Only criteria that were actually given add a filter to the chain.
        FilterChain<SourceFile> filters = new FilterChain<SourceFile>();
        if (_tags.size() > 0) {
            filters.add(new TagFilter(_tags.toArray(new String[_tags.size()])));
        }
        if (_defines.size() > 0) {
            filters.add(new DefineFilter(_defines.toArray(new String[_defines.size()])));
        }
        if (_files.size() > 0) {
            filters.add(new NameFilter(_files.toArray(new String[_files.size()])));
        }
        if (_usedPackageDeps) {
            // Keeps files whose owning scope is both directly required and marked as used.
            filters.add(new Filter<SourceFile>() {
                protected boolean test(SourceFile obj) {
                    return obj.getScope().isDirectlyRequired() && obj.getScope().isUsed();
                }
            });
        }
        if (_jsonData != null) {
            // The JSON file must hold an array of path strings. They go into a hash set so each
            // source file is tested with one lookup on its canonical path, so entries match only
            // in that exact canonical form.
            final List<String> files = (List<String>)JsonUtil.loadJson(new File(_jsonData), List.class);
            final Set<String> paths = new HashSet<String>();
            paths.addAll(files);
            filters.add(new Filter<SourceFile>() {
                protected boolean test(SourceFile obj) {
                    return paths.contains(obj.getCanonicalPath());
                }
            });
        }
        // Negating _not means the not option flips matching for the whole chain, not for a single
        // criterion.
        filters.setInclusive(!_not);

        // perform the filtering
        ClassPathScope scope = getCompileCommands().getContext().getCurrentScope();
        _logger.debug("filtering source files for scope {}", scope.getIdentifier());
        if (_enable) {
            // With recursion the scope follows dependencies outward from the matched files, and
            // follows 'uses' links only when getIncludeUses is true.
            if (_recursive) {
                scope.enableTransitiveDependencies(filters, getIncludeUses());
            } else {
                scope.include(filters);
            }
        } else {
            if (_recursive) {
                scope.disableTransitiveDependencies(filters, getIncludeUses());
            } else {
                scope.exclude(filters);
            }
        }
    }

    @Doc("Enable traversal of dependency relationships when selecting files")
    public void setRecursive(boolean enable) {
        _recursive = enable;
    }

    @Doc("Selects all files with the specified '//@tag' values")
    public void setTag(String tag) {
        // Repeated options accumulate, so "a,b" adds the two tags "a" and "b" exactly as written,
        // spaces included.
        Collections.addAll(_tags, tag.split(","));
    }

    @Doc("Selects the specified file names (supports glob patterns)")
    public void setFile(String filename) {
        Collections.addAll(_files, filename.split(","));
    }

    @Doc("Selects all files with class definitions in the given namespace(s)")
    public void setNamespace(String namespace) {
        for (String ns : namespace.split(",")) {
            // Builds one regex per namespace. For example, "Ext.ux" becomes ^Ext.ux($|\.), which
            // matches Ext.ux itself and Ext.ux.grid but not Ext.uxFoo.
            _defines.add(StringUtil.formatString("^%s($|\\.)", ns));
        }
    }

    @Doc("Selects files according to the specified class names")
    public void setClass(String classes) {
        for (String cls : classes.split(",")) {
            // Anchored at both ends, so "Ext.Loader" becomes ^Ext.Loader$ and matches only that
            // exact defined name, not names nested under it.
            _defines.add(StringUtil.formatString("^%s$", cls));
        }
    }

    @Doc("Selects files from on a previously saved set (ignores other options)")
    public void setSet(String setnames) {
        Collections.addAll(_setNames, setnames.split(","));
    }

    @Doc("Select all files in global cache (ignores other options)")
    public void setAll(boolean enable) {
        _all = true;
    }

    @Doc("Inverts the matching criteria")
    public void setNot(boolean enable) {
        _not = enable;
    }

    @Doc("Enables / disables inclusion of 'uses' dependencies in transitive scan (-recursive)")
    public void setIncludeUses(boolean enable) {
        _includeUses = enable;
    }

    public boolean getIncludeUses() {
        return _includeUses;
    }

    public boolean getUsedPackageDeps() {
        return _usedPackageDeps;
    }

    @Private
    @Doc("Enables / disables inclusion of all files from required packages referenced by used packages.")
    public void setUsedPackageDeps(boolean usedPackageDeps) {
        this._usedPackageDeps = usedPackageDeps;
    }

    public String getJsonData() {
        return _jsonData;
    }

    @Doc("Specifies a json formatted array of files to select.")
    public void setJsonData(String jsonData) {
        this._jsonData = jsonData;
    }

    private final Logger _logger = SenchaLogManager.getLogger();
    /**
     * Decides include (true) or exclude (false) on every path of execute. It is protected and has
     * no setter in this class.
     */
    protected boolean _enable = false;
    private boolean _recursive = false;
    private boolean _all = false;

    private List<String> _tags = new ArrayList<String>();
    /**
     * Holds the regex patterns built by setNamespace and setClass for DefineFilter.
     */
    private List<String> _defines = new ArrayList<String>();
    private List<String> _files = new ArrayList<String>();
    private List<String> _setNames = new ArrayList<String>();

    private boolean _not = false;
    /**
     * Defaults to true, so recursive walks follow 'uses' dependencies unless this is turned off.
     */
    private boolean _includeUses = true;
    private boolean _usedPackageDeps;

    /**
     * A path to a JSON file that doFilter reads, not JSON text.
     */
    private String _jsonData;
}
