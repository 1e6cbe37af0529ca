/*
 * Declares how a collection of source files is turned into a dependency-ordered list for a
 * class-path scope; the second overload takes an extra flag.
 */
package com.sencha.tools.compiler.sources;

import java.util.Collection;
import java.util.List;

public interface DependencySorter {

    List<SourceFile> sortByDependencies(Collection<SourceFile> symbolDataEntries, ClassPathScope scope);

    List<SourceFile> sortByDependencies(Collection<SourceFile> symbolDataEntries, ClassPathScope scope, boolean sameCacheonly) ;

}
