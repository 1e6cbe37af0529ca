/*
 * Finds and prints the shortest dependency chain from one source file to another. execute resolves
 * the start and target names to exactly one file each, loads dependency metadata relative to a
 * base path, and indexes it by name in _depMap. findPaths then runs a depth-first search. It uses
 * _depPath as the stack of sets currently being visited, so it can skip cycles, and _pathMap to
 * cache results by name. _targetPath must be set before the search starts. printDepPath echoes the
 * chosen chain with growing indentation and shows the references behind each link, and aliases
 * from setAlias replace displayed names.
 */
package com.sencha.command.compile.app;

import com.sencha.cli.annotations.Configures;
import com.sencha.cli.annotations.Doc;
import com.sencha.cli.annotations.Private;
import com.sencha.cli.annotations.Required;
import com.sencha.command.compile.BaseCompileCommand;
import com.sencha.command.compile.CompileCommands;
import com.sencha.command.environment.BuildEnvironment;
import com.sencha.exceptions.ExArg;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.CompilerContext;
import com.sencha.tools.compiler.app.DependencyMetadata;
import com.sencha.tools.compiler.app.DependencySet;
import com.sencha.tools.compiler.app.NamedDependency;
import com.sencha.tools.compiler.app.NamedReference;
import com.sencha.tools.compiler.sources.ClassPathScope;
import com.sencha.tools.compiler.sources.ClassPathScopeSymbols;
import com.sencha.tools.compiler.sources.Dependency;
import com.sencha.tools.compiler.sources.SourceFile;
import com.sencha.util.Ansi;
import com.sencha.util.CollectionUtil;
import com.sencha.util.PathUtil;
import com.sencha.util.StringUtil;
import com.sencha.util.functional.Func;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.TreeMap;

import org.slf4j.Logger;

@Doc( "Resolves a reference chain (if available) between two source files" )
public class ExplainCommand extends BaseCompileCommand
{
    //-----------------------------------------------------------------------------
    public ExplainCommand( CompileCommands compileCommands )
    {
        super(compileCommands);
    }
    
    //-----------------------------------------------------------------------------
    @Required
    @Doc( "Sets the name of the symbol to use as the starting point of the reference path." )
    public void setStartName(String str)
    {
        _startName = str;
    }

    //-----------------------------------------------------------------------------
    public String getStartName()
    {
        return _startName;
    }
    
    //-----------------------------------------------------------------------------
    @Required
    @Doc( "Sets the name of the symbol to use as the end point of the reference path." )
    public void setTargetName(String str)
    {
        _targetName = str;
    }

    //-----------------------------------------------------------------------------
    public String getTargetName()
    {
        return _targetName;
    }

    //-----------------------------------------------------------------------------
    @Private
    @Doc( "Sets a file name alias (name=alias)" )
    public void setAlias(String str)
    {
        // The value must split on "=" into exactly two parts, e.g. "a.js=Core" maps "a.js" to
        // "Core"; anything else throws ExArg. getAlias looks keys up as the base path joined with
        // a relative name, so the name part must be written in that joined form to match.
        String[] parts = StringUtil.split(str, "=");
        if(parts.length != 2)
        {
            throw new ExArg("Bad alias format {}, expected name=value.", str);
        }
        
        _aliases.put(parts[0], parts[1]);
    }
    
    //-----------------------------------------------------------------------------
    public void execute( @Configures("startName") String startName, @Configures("targetName") String targetName )
    {
        // "." is the fallback when there is no build environment.
        _basePath = ".";

        BuildEnvironment be = getBuildEnvironment();
        if(be != null)
        {
            _basePath = be.getDirectory();
            // The workspace directory, when there is one, replaces the build environment's own
            // directory, so names are made relative to the outermost directory found.
            be = be.getWorkspaceEnvironment();
        }

        // If we found a framework or workspace, use the top-level
        // most directory as the base path.
        if(be != null)
        {
            _basePath = be.getDirectory();
        }

        _logger.info("Loading classes...");

        CompilerContext context = getCompileCommands().getContext();
        ClassPathScope scope = context.getCurrentScope();
        ClassPathScopeSymbols symbols = scope.getScopeSymbols();

        // A defined name can map to several files, and the lists are checked for exactly one entry
        // below.
        List<SourceFile> start = symbols.getFilesForDefinedName(startName);
        List<SourceFile> target = symbols.getFilesForDefinedName(targetName);

        // A name ending in ".js" with no symbol match is treated as a path. If the scope has no
        // file for the canonical path, the null it adds is filtered out by notNull and the list
        // stays empty.
        if(start.size() == 0 && startName.endsWith(".js"))
        {
            start.add(scope.getSourceFile(PathUtil.getCanonicalPath(startName)));
            start = CollectionUtil.wrap(start).notNull();
        }

        if(target.size() == 0 && targetName.endsWith(".js"))
        {
            target.add(scope.getSourceFile(PathUtil.getCanonicalPath(targetName)));
            target = CollectionUtil.wrap(target).notNull();
        }

        // The search runs only when both names resolve to a single file. Otherwise the branches
        // below report which side had zero or several matches, and the start side is checked
        // first.
        if(start.size() == 1 && start.size() == target.size())
        {
            SourceFile begin = start.get(0);
            SourceFile end = target.get(0);

            // Names are made relative to _basePath so they match the names of the loaded
            // DependencySets, which are the map keys.
            String endName = getRelativePath(_basePath, end.getCanonicalPath());
            String beginName = getRelativePath(_basePath, begin.getCanonicalPath());
            _logger.info("Gathering dependencies...");
            List<DependencySet> deps = DependencyMetadata.load(getCompileCommands().getContext(), _basePath);

            // Indexes the loaded dependency sets by getName so files can be looked up by their
            // relative path.
            Map<String, DependencySet> depMap = CollectionUtil.wrap(deps).map(new Func<DependencySet, String>(){

                public String map(DependencySet fileDependencies)
                {
                    return fileDependencies.getName();
                }
                
            });
            
            // A sorted copy of the same entries becomes _depMap, which findPaths uses to look up
            // each dependency by name.
            Map<String, DependencySet> treeMap = new TreeMap<String, DependencySet>(){
                {
                    putAll(depMap);
                }
            };

            _depMap = treeMap;

            // A start file with no metadata entry is reported as unresolved, even though the
            // symbol lookup found it.
            DependencySet beginDep = depMap.get(beginName);
            if(beginDep != null)
            {
                // findPaths compares every dependency name against _targetPath, so it has to be
                // set before the search.
                _targetPath = endName;

                List<List<DependencySet>> paths = this.findPaths(beginDep);

                if(paths.size() == 0)
                {
                    _logger.info("No reference paths found between {} and {}", startName, targetName);
                }
                else
                {
                    // Picks the shortest path, and ties keep the earliest one found; with path
                    // sizes 4, 2, 2, the first size-2 path is printed.
                    List<DependencySet> path = paths.get(0);
                    for(List<DependencySet> p : paths)
                    {
                        if(p.size() < path.size())
                        {
                            path = p;
                        }
                    }

                    this.printDepPath(path);
                }

            }
            else
            {
                _logger.error("Could not resolve a source file for name {}", startName);
            }

        }
        else if(start.size() != 1)
        {
            if(start.size() == 0)
            {
                _logger.error("Could not resolve a source file for name {}", startName);
            }
            else
            {
                _logger.error("Resolved multiple files for name {}.  Try using a direct path to the desired file", startName);
            }
        }
        else if(target.size() != 1)
        {
            if(target.size() == 0)
            {
                _logger.error("Could not resolve a target file for name {}", targetName);
            }
            else
            {
                _logger.error("Resolved multiple files for name {}.  Try using a direct path to the desired file", targetName);
            }
        }
    }

    //-----------------------------------------------------------------------------
    private Stack<DependencySet> _depPath = new Stack<DependencySet>();
    
    /**
     * Sorted name-to-set index built in execute; findPaths relies on it containing every
     * dependency name it meets.
     */
    private Map<String, DependencySet> _depMap;
    /**
     * Relative path of the target file, which findPaths uses as its stop condition.
     */
    private String _targetPath;

    //-----------------------------------------------------------------------------
    private void printDepPath(List<DependencySet> actual)
    {
        // reqs[x] records whether entry x was reached through a Requirement link. The first entry
        // is always flagged, e.g. for [A, B, C] with only B to C a Requirement, the flags are
        // true, false, true.
        boolean[] reqs = new boolean[actual.size()];
        reqs[0] = true;

        String tab = "    ";
        String indent = "";
        String arrow = "--> ";
        for(int x = 0; x < actual.size(); x++ )
        {
            DependencySet d = actual.get(x);
            // next is null for the last entry, so no link details are printed after it.
            DependencySet next = x < actual.size() - 1 ? actual.get(x + 1) : null;

            // The first entry has an empty indent and so no arrow. Each later entry gets "--> "
            // after four more spaces per step.
            if(indent.length() > 0)
            {
                Ansi.print(indent + arrow);
            }

            String alias = this.getAlias(d.getName());
            String name = StringUtil.defaultString(alias, d.getName());

            // Flagged entries are echoed with Ansi.BU and the rest with Ansi.B.
            if(reqs[x])
            {
                Ansi.echo(Ansi.BU(name));
            }
            else
            {
                Ansi.echo(Ansi.B(name));
            }
            
            // The indent grows before the references are printed, so they sit one level deeper
            // than the name above them.
            indent += tab;

            // If we're aliasing the dependency, skip the limited line reference chain that follows
            // and don't include the dependency since it won't help the user at all.
            if(next != null && alias == null)
            {
                // Consecutive entries were linked through this dependency map when findPaths built
                // the path, so the next entry's name is a key here.
                NamedDependency nextDep = d.getDependencies().get(next.getName());
                
                // Flags the next entry when the link to it is a Requirement.
                reqs[x + 1] = reqs[x + 1] || nextDep.getType() == Dependency.Type.Requirement;
                
                for(NamedReference ref : nextDep.getReferences())
                {
                    // Only references with a type description are printed.
                    if(ref.getType().getDescription() != null)
                    {
                        // With a file, the text reads like "app/Main.js:12 (description)"; without
                        // one, only the parenthesised description is shown.
                        String refText = "(" + ref.getType().getDescription() + ")";
                        if(ref.getFile() != null)
                        {
                            refText = ref.getFile() + ":" + ref.getLine() + " (" + ref.getType().getDescription() + ")";
                        }

                        // Active references are additionally wrapped in Ansi.U inside the dimmed
                        // text.
                        if(ref.isActive())
                        {
                            Ansi.echo(indent + Ansi.Dim(Ansi.U(refText)));
                        }
                        else
                        {
                            Ansi.echo(indent + Ansi.Dim(refText));
                        }
                    }
                }
            }
        }
    }
    
    
    //-----------------------------------------------------------------------------
    private Map<String, List<List<DependencySet>>> _pathMap = new HashMap<String, List<List<DependencySet>>>();
    private String _startName;
    private String _targetName;
    /**
     * Set by execute and also used by getAlias to build alias keys.
     */
    private String _basePath;
    
    //-----------------------------------------------------------------------------
    /**
     * Finds all dependency paths between the given dependency set and the specified 
     * target, avoiding cycles.
     */
    public List<List<DependencySet>> findPaths(DependencySet set)
    {
        // Results are cached by set name, so a file reached along several routes is searched only
        // once and then reuses its cached list.
        List<List<DependencySet>> paths = _pathMap.get(set.getName());
        if(paths == null)
        {
            paths = new ArrayList<List<DependencySet>>();
            // The empty list is cached before searching and filled in place, so the cache entry is
            // complete once this call returns.
            _pathMap.put(set.getName(), paths);
            // The set stays on _depPath while its dependencies are explored, so the contains check
            // below stops a walk back into any file already on the current chain.
            _depPath.push(set);

            _logger.debug("visiting {}", set.getName());

            for(String name : set.getDependencies().keySet())
            {
                NamedDependency ndep = set.getDependencies().get(name);
                // When requiresOnly is set, only Requirement dependencies are followed and other
                // dependency types are ignored.
                if(ndep.getType() == Dependency.Type.Requirement || !this.isRequiresOnly())
                {
                    DependencySet file = _depMap.get(name);
                    // A direct dependency on the target yields the two-element path [set, target],
                    // and the search does not continue past the target.
                    if(file.getName().equals(_targetPath))
                    {
                        List<DependencySet> path = new ArrayList<DependencySet>();
                        path.add(set);
                        path.add(file);
                        paths.add(path);
                    }
                    else if(!_depPath.contains(file))
                    {
                        // Each path found from a child is copied with this set prepended, e.g. the
                        // child path [B, T] becomes [A, B, T], so the cached child lists are left
                        // unchanged.
                        for(List<DependencySet> p : this.findPaths(file))
                        {
                            List<DependencySet> np = CollectionUtil.copy(p);
                            np.add(0, set);
                            paths.add(np);
                        }
                    }
                }
            }
            // Popping restores the stack, so this set can be reached again from a different
            // branch.
            _depPath.pop();
        }
        
        return paths;
    }
    
    //-----------------------------------------------------------------------------
    private String getAlias(String name)
    {
        // Alias keys are compared against the base path joined with the relative dependency name.
        String absPath = PathUtil.join(_basePath, name);
        if(_aliases.containsKey(absPath))
        {
            return _aliases.get(absPath);
        }
        
        return null;
    }
    
    //-----------------------------------------------------------------------------
    private String getRelativePath(String base, String path)
    {
        // A single trailing separator is removed, e.g. "app/" becomes "app", so the result can
        // serve as a dependency name key.
        String ret = PathUtil.getRelativePath(base, path);
        
        if(ret.endsWith(File.separator))
        {
            ret = ret.substring(0, ret.length() - 1);
        }
        
        return ret;
    }

    //-----------------------------------------------------------------------------
    private boolean _requiresOnly = false;
    /**
     * Maps a joined base-path name to the text shown in its place by printDepPath.
     */
    private Map<String, String> _aliases = new HashMap<String, String>();

    //-----------------------------------------------------------------------------
    public boolean isRequiresOnly()
    {
        return _requiresOnly;
    }

    //-----------------------------------------------------------------------------
    public void setRequiresOnly(boolean requiresOnly)
    {
        // When true, findPaths follows only Requirement dependencies.
        _requiresOnly = requiresOnly;
    }
    
    //-----------------------------------------------------------------------------
    private static final Logger _logger = SenchaLogManager.getLogger();
}
