/*
 * Builds a tree of dotted names in which each node maps one name segment to its child node and
 * holds an optional class definition and an ordered list of source files. addDefinedName splits a
 * name on dots, creates any missing nodes along the path and attaches the definition and file to
 * the last node. merge combines another tree into this one, recursing where both have a child of
 * the same name. flatten, getClassMap and getSourceFileMap build views keyed by full dotted name;
 * each is built once and reused until merge clears them on the node it is called on.
 */
package com.sencha.tools.compiler.sources;

import com.sencha.command.compile.SourceFileList;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.sources.types.ClassDefinition;
import com.sencha.util.StringUtil;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;

public class DefinedNameMap extends TreeMap<String, DefinedNameMap> {

  /**
   * The root is built with no name and no parent, so its own segment is left out of every full
   * name and flattened key.
   */
  public DefinedNameMap() {
  }

  public DefinedNameMap(String name, DefinedNameMap parent) {
    _name = name;
    _parent = parent;
  }

  public DefinedNameMap getParent() {
    return _parent;
  }

  public String getName() {
    return _name;
  }

  private static final Logger _logger = SenchaLogManager.getLogger();
  private String _name;
  private DefinedNameMap _parent;
  private ClassDefinition _classDefinition;
  private SourceFileList _sourceFiles = new SourceFileList();
  /**
   * Mirrors _sourceFiles for membership checks so addSourceFile can skip a file already added
   * while the list keeps first-added order.
   */
  private LinkedHashSet<SourceFile> _sourceFileSet = new LinkedHashSet<SourceFile>();
  /**
   * Lazily built views; invalidate resets these three, while _fullName is cached on its own.
   */
  private DefinedNameMap _flattened;
  private Map<String, ClassDefinition> _classes;
  private Map<String, List<SourceFile>> _sourceFileMap;
  private String _fullName;

  public void addSourceFile(SourceFile sf) {
    if (!_sourceFileSet.contains(sf)) {
      _sourceFiles.add(sf);
      _sourceFileSet.add(sf);
    }
  }

  public SourceFileList getSourceFiles() {
    return _sourceFiles;
  }

  public void setClassDefinition(ClassDefinition def) {
    _classDefinition = def;
  }

  public ClassDefinition getClassDefinition() {
    return _classDefinition;
  }

  public void addDefinedName(String name, SourceFile file) {
    addDefinedName(name, file, null);
  }

  public void addDefinedName(String name, ClassDefinition def) {
    if (def != null) {
      addDefinedName(name, def.getSourceFile(), def);
    }
  }

  /**
   * A null or empty name adds nothing; for "a.b.C" the nodes a, b and C are reused or created, and
   * only C gets the definition and file, where a null value leaves C's existing one unchanged.
   */
  public void addDefinedName(String name, SourceFile file, ClassDefinition def) {
    if (StringUtil.isNullOrEmpty(name)) {
      return;
    }
    String[] parts = StringUtil.split(name, ".");
    DefinedNameMap parent = this;
    DefinedNameMap child = null;
    for (String part : parts) {
      child = parent.get(part);
      if (child == null) {
        child = new DefinedNameMap(part, parent);
        parent.put(part, child);
      }
      parent = child;
    }
    // The null check covers the case where the split yields no parts and the loop never runs.
    if (child != null) {
      if (def != null) {
        child.setClassDefinition(def);
      }
      if (file != null) {
        child.addSourceFile(file);
      }
    }
  }

  /**
   * Merge names from the passed in definedNames object with this object
   *
   * @param defs Names to merge
   */
  public void merge(DefinedNameMap defs) {
    invalidate();
    // The class definition of the merged-in map overwrites this one unless it is null.
    if (defs.getClassDefinition() != null) {
      setClassDefinition(defs.getClassDefinition());
    }
    _sourceFiles.addAll(defs.getSourceFiles());
    // A child only the other tree has is adopted as is, so its parent still points into that tree;
    // where both trees have the child, a fresh node is filled by merging both subtrees into it and
    // neither original is changed.
    for (Map.Entry<String, DefinedNameMap> entry : defs.entrySet()) {
      String name = entry.getKey();
      DefinedNameMap mine = get(name);
      DefinedNameMap other = entry.getValue();
      DefinedNameMap merged;
      if (mine == null) {
        merged = other;
      } else {
        merged = new DefinedNameMap(name, this);
        merged.merge(mine);
        merged.merge(other);
      }
      put(name, merged);
    }
  }

  private void invalidate() {
    _flattened = null;
    _classes = null;
    _sourceFileMap = null;
  }

  /**
   * Example from an unnamed root with child a holding child b: the root adds nothing, a is put
   * under "a", then b gets prefix "a." and is put under "a.b".
   */
  private void flatten(String prefix, Map<String, DefinedNameMap> map) {
    if (!StringUtil.isNullOrEmpty(prefix)) {
      prefix += ".";
    }
    if (!StringUtil.isNullOrEmpty(_name)) {
      if (StringUtil.isNullOrEmpty(prefix)) {
        prefix = _name;
      } else {
        prefix += _name;
      }
    }

    if (!StringUtil.isNullOrEmpty(prefix)) {
      map.put(prefix, this);
    }

    for (Map.Entry<String, DefinedNameMap> entry : entrySet()) {
      entry.getValue().flatten(prefix, map);
    }
  }

  public DefinedNameMap flatten() {
    if (_flattened == null) {
      // The result is itself a DefinedNameMap whose keys are full dotted names and whose values
      // are the tree's own nodes, not copies.
      _flattened = new DefinedNameMap(_name, _parent);
      flatten(_name, _flattened);
    }
    return _flattened;
  }

  /**
   * Holds only nodes that carry a class definition, keyed by full dotted name in sorted order.
   */
  public Map<String, ClassDefinition> getClassMap() {
    if (_classes == null) {

      _classes = new TreeMap<String, ClassDefinition>();
      for (Map.Entry<String, DefinedNameMap> entry : flatten().entrySet()) {
        String key = entry.getKey();
        DefinedNameMap value = entry.getValue();
        ClassDefinition def = value.getClassDefinition();
        if (def != null) {
          _classes.put(key, def);
        }
      }
    }
    return _classes;
  }

  /**
   * Skips nodes with no files; each value is the node's own list, so files added to that node
   * later show through.
   */
  public Map<String, List<SourceFile>> getSourceFileMap() {
    if (_sourceFileMap == null) {
      _sourceFileMap = new TreeMap<String, List<SourceFile>>();
      for (Map.Entry<String, DefinedNameMap> entry : flatten().entrySet()) {
        SourceFileList files = entry.getValue().getSourceFiles();
        if (files.size() > 0) {
          _sourceFileMap.put(entry.getKey(), files);
        }
      }
    }
    return _sourceFileMap;
  }

  /**
   * Walks one segment per step from this node and yields null once a segment is missing.
   */
  public DefinedNameMap findByName(String name) {
    String[] parts = StringUtil.split(name, ".");
    DefinedNameMap found = this;
    for (String part : parts) {
      if (found == null) {
        return null;
      }
      found = found.get(part);
    }
    return found;
  }

  /**
   * Joins ancestor names with dots, skipping the unnamed root, so b under a under the root gives
   * "a.b"; the result is computed once and cached.
   */
  public String getFullName() {
    if (StringUtil.isNullOrEmpty(_name)) {
      return _name;
    }
    if (_fullName == null) {
      String fullName = null;
      if (_parent != null) {
        fullName = _parent.getFullName();
      }
      if (!StringUtil.isNullOrEmpty(fullName)) {
        fullName += ".";
      }
      if (!StringUtil.isNullOrEmpty(fullName)) {
        fullName += _name;
      } else {
        fullName = _name;
      }
      _fullName = fullName;
    }
    return _fullName;
  }

}
