/*
 * Holds the symbols for one source file. It fills them as soon as it is constructed: it copies the
 * class-path entry's tags, then runs a DeclarationVisitor over the file's AST with this object as
 * its context. Tags, explicit defines, class definitions and references live in mutable
 * collections that are returned directly to callers. The override target, and so isOverride, is
 * derived lazily from the collected class definitions and cached. Scope symbols are looked up from
 * the file's scope on first use.
 */
package com.sencha.tools.compiler.sources;

import com.sencha.exceptions.ExParse;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.ast.js.RootNode;
import com.sencha.tools.compiler.sources.types.ClassDefinition;
import com.sencha.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Symbol data collected for a single source file
 */

class SymbolData implements SourceFileSymbols
{
    private static final Logger _logger          = SenchaLogManager.getLogger();
    private SourceFile                           _file;
    private boolean                              _isTailFile = false;

    /**
     * Keeps insertion order and drops duplicate symbols.
     */
    private Set<String>                          _explicitDefines = new LinkedHashSet<String>();
                                                 
    /**
     * Used as a set: every value stored is true, and isAutoOverride and isOptimizerFile test only
     * whether a key is present.
     */
    private Map<String, Boolean>                 _tags            = new HashMap<String, Boolean>();
    private List<ClassDefinition>                _classes         = new ArrayList<ClassDefinition>();

    /**
     * Null until first computed; after that, an empty string marks a file that is not an override.
     */
    private String                               _overrideTarget;
    private ClassPathScopeSymbols                _scopeSymbols;
    private List<Reference>                      _references = new ArrayList<Reference>();
    private SourceFile                           _overrideTargetFile;


    /**
     * The file's AST root and class-path entry are read during construction, so both must be
     * available when this object is created.
     */
    public SymbolData(SourceFile file)
    {
        _file = file;
        loadFileSymbols();
    }

   

    private void loadTags()
    {
        // Tags from the class-path entry are stored untrimmed, unlike those added through addTag.
        for (String tag : getSourceFile().getClassPathEntry().getTags())
        {
            _tags.put(tag, true);
        }
    }

    // populate symbols we found in this file
    private void loadFileSymbols()
    {
        loadTags();

        DeclarationVisitor vis = new DeclarationVisitor();
        vis.setContext(this);
        vis.setCurrentFile(_file);
        RootNode root = _file.getAstRoot();
        vis.visit(root);
    }

    public ClassPathScope getScope()
    {
        return getScopeSymbols().getScope();
    }

    public void setTailFile(boolean enable)
    {
        _isTailFile = enable;
    }

    public boolean isTailFile()
    {
        return _isTailFile;
    }

    public void setOverrideTarget(String name)
    {
        _overrideTarget = name;
    }

    public String getOverrideTarget()
    {
        if (_overrideTarget == null)
        {
            // If several classes declare an override, the last one in list order wins. The result
            // is cached, so classes added after the first call change nothing unless
            // setOverrideTarget is used.
            for (ClassDefinition def : getClasses())
            {
                // get the override target if there is one defined in this classes
                if (!StringUtil.isNullOrEmpty(def.getOverride()))
                {
                    _overrideTarget = def.getOverride();
                }
            }

            if (_overrideTarget == null)
            {
                _overrideTarget = "";
            }
        }

        return _overrideTarget;
    }

    public void setOverrideTargetFile(SourceFile file)
    {
        _overrideTargetFile = file;
    }

    public SourceFile getOverrideTargetFile()
    {
        return _overrideTargetFile;
    }

    public boolean isOverride()
    {
        return !StringUtil.isNullOrEmpty(getOverrideTarget());
    }

    public boolean isAutoOverride()
    {
        return _tags.containsKey("overrides");
    }

    public boolean isOptimizerFile()
    {
        return _tags.containsKey("Ext.cmd.derive");
    }

    public boolean isCmdFile()
    {
        // A file counts as a Cmd file when its canonical path starts with the Cmd directory; this
        // is a plain string prefix test.
        String cmdPath = getSourceFile().getScope().getCompilerContext().getBuildEnvironment().getCmdEnvironment().getDirectory();

        return getSourceFile().getCanonicalPath().startsWith(cmdPath);
    }

    public List<ClassDefinition> getClasses()
    {
        return _classes;
    }

    public Set<String> getExplicitDefines()
    {
        return _explicitDefines;
    }

    public Map<String, Boolean> getTags()
    {
        return _tags;
    }

    public Reference addReference(Reference ref)
    {
        _references.add(ref);
        return ref;
    }

    public void addReferences(Reference... refs)
    {
        for(Reference ref: refs)
        {
            addReference(ref);
        }
    }

    public List<Reference> getReferences()
    {
        return _references;
    }

    public SourceFile getSourceFile()
    {
        return _file;
    }

    public boolean getEnabled()
    {
        return getSourceFile().getEnabled();
    }

    public void setEnabled(boolean enable)
    {
        getSourceFile().setEnabled(enable);
    }

    public SymbolData addTag(String tag)
    {
        // Tags are trimmed before storing, so " foo " and "foo" become one tag.
        _tags.put(tag.trim(), true);
        return this;
    }

    public SymbolData addTags(String[] tags)
    {
        for (String tag : tags)
        {
            addTag(tag);
        }

        return this;
    }

    public SymbolData addTags(Collection<String> tags)
    {
        for (String tag : tags)
        {
            addTag(tag);
        }

        return this;
    }

    public SymbolData addExplicitDefine(String sym)
    {
        getExplicitDefines().add(sym);
        return this;
    }

    public SymbolData addClassDefinition(ClassDefinition def)
    {
        _classes.add(def);
        return this;
    }

    public String getFullPath()
    {
        return getSourceFile().getCanonicalPath();
    }

    public String toString()
    {
        return getFullPath();
    }

    public void processSymbols()
    {
        try
        {
            // Runs the same visit as the constructor, but any exception is rethrown as ExParse
            // naming the file's canonical path.
            DeclarationVisitor vis = new DeclarationVisitor();
            vis.setContext(this);
            vis.setCurrentFile(_file);
            RootNode root = _file.getAstRoot();
            vis.visit(root);
        }
        catch (Exception ex)
        {
            throw new ExParse(ex, "Failed parsing {0}", getSourceFile().getCanonicalPath()).raise();
        }
    }

    @Override
    public ClassPathScopeSymbols getScopeSymbols()
    {
        // Cached on the first call, so later scope changes on the file are not picked up.
        if(_scopeSymbols==null)
        {
            _scopeSymbols = _file.getScope().getScopeSymbols();
        }
        return _scopeSymbols;
    }
}
