/*
 * Caches, per source file, the transitive closure of its requirement or uses edges taken from the
 * scope's symbols, plus the set of target files reached. getDependencies stores an empty set for
 * the file before filling it, and processDependencies adds each direct edge and then the target's
 * own closure by calling getDependencies again. getRequirements and getUses project those edges
 * onto their targets in first-seen order. Caches are keyed by file only, so the scope passed on
 * the first call for a file decides what later calls return.
 */
package com.sencha.tools.compiler.sources;

import com.sencha.util.CollectionUtil;
import com.sencha.util.functional.Action;
import com.sencha.util.functional.Filter;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Caches the transitive requirement and uses lists of source files.
 */
public class DependencyBuffer {

  private Map<SourceFile, Set<Dependency>> _requirementDependencyMap = new HashMap<SourceFile, Set<Dependency>>();
  private Map<SourceFile, Set<Dependency>> _usesDependencyMap = new HashMap<SourceFile, Set<Dependency>>();
  private Map<SourceFile, Collection<SourceFile>> _requirementsMap = new HashMap<SourceFile, Collection<SourceFile>>();
  private Map<SourceFile, Collection<SourceFile>> _usesMap = new HashMap<SourceFile, Collection<SourceFile>>();

  private void processDependencies(SourceFile sourceFile, final ClassPathScope scope,
          final Set<Dependency> deps, final boolean requirements) {
    Collection<Dependency> dependencies = requirements ? 
            scope.getScopeSymbols().getRequirements(sourceFile) 
            : scope.getScopeSymbols().getUses(sourceFile);
    
    CollectionUtil.wrap(dependencies)
            .filter(new Filter<Dependency>() {
      @Override
      public boolean test(Dependency input) {
        // Self-edges and edges already in the set are skipped, so a file revisited through another
        // path is not expanded twice.
        return input.getTarget() != input.getSource() && !deps.contains(input);
      }
    })
            .apply(new Action<Dependency>() {
      @Override
      public void process(Dependency input) {
        SourceFile target = input.getTarget();
        deps.add(input);
        deps.addAll(getDependencies(target, scope, requirements));
      }
    });

  }

  public Collection<Dependency> getDependencies(SourceFile sourceFile, ClassPathScope scope, boolean requirements) {
    Map<SourceFile, Set<Dependency>> cachedDeps = requirements ? _requirementDependencyMap : _usesDependencyMap;
    Set<Dependency> fileDeps = cachedDeps.get(sourceFile);
    if (fileDeps == null) {
      fileDeps = new LinkedHashSet<Dependency>();
      // Storing the set before filling it stops cycles: if A requires B and B requires A,
      // expanding B returns A's partly filled set instead of recursing forever, giving A {A→B,
      // B→A} and B {B→A, A→B}.
      cachedDeps.put(sourceFile, fileDeps);
      processDependencies(sourceFile, scope, fileDeps, requirements);
    }
    return fileDeps;
  }  

  public Collection<Dependency> getRequirementDependencies(SourceFile sourceFile, ClassPathScope scope) {
    return getDependencies(sourceFile, scope, true);
  }
  
  public Collection<Dependency> getUsesDependencies(SourceFile sourceFile, ClassPathScope scope) {
    return getDependencies(sourceFile, scope, false);
  }  

  public Collection<SourceFile> getRequirements(SourceFile sourceFile, ClassPathScope scope) {
    Collection<SourceFile> requirements = _requirementsMap.get(sourceFile);
    if (requirements == null) {
      final Set<SourceFile> reqs = new LinkedHashSet<SourceFile>();
      // Several edges to the same target collapse to one entry, kept in the order the edges were
      // found.
      CollectionUtil.wrap(getRequirementDependencies(sourceFile, scope)).apply(new Action<Dependency>() {
        @Override
        public void process(Dependency input) {
          reqs.add(input.getTarget());
        }
      });
      requirements = reqs;
      _requirementsMap.put(sourceFile, requirements);
    }
    return requirements;
  }
  
  public Collection<SourceFile> getUses(SourceFile sourceFile, ClassPathScope scope) {
    Collection<SourceFile> usedFiles = _usesMap.get(sourceFile);
    if (usedFiles == null) {
      final Set<SourceFile> uses = new LinkedHashSet<SourceFile>();
      CollectionUtil.wrap(getUsesDependencies(sourceFile, scope)).apply(new Action<Dependency>() {
        @Override
        public void process(Dependency input) {
          uses.add(input.getTarget());
        }
      });
      usedFiles = uses;
      _usesMap.put(sourceFile, usedFiles);
    }
    return usedFiles;
  }

}
