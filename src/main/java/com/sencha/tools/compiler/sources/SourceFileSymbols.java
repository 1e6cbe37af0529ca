/*
 * Describes the symbol data gathered for one source file: its classes, explicit defines,
 * references, tags, override target and tail-file flag. The add methods return the symbols object
 * so calls can be chained. The dependency sorter reads isTailFile to hold a file back until every
 * other queued file has been processed.
 */
package com.sencha.tools.compiler.sources;

import com.sencha.tools.compiler.sources.types.ClassDefinition;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface SourceFileSymbols
{
    ClassPathScopeSymbols getScopeSymbols();

    SourceFileSymbols addClassDefinition(ClassDefinition def);

    SourceFileSymbols addExplicitDefine(String sym);

    Reference addReference(Reference ref);

    void addReferences(Reference... refs);

    List<Reference> getReferences();

    SourceFileSymbols addTag(String tag);

    SourceFileSymbols addTags(String[] tags);

    SourceFileSymbols addTags(Collection<String> tags);

    List<ClassDefinition> getClasses();

    boolean getEnabled();

    /**
     * If the file isn't considered a override, this method will return an empty string.
     * 
     * @return The override targets set by Ext.define statement
     */
    String getOverrideTarget();

    Set<String> getExplicitDefines();

    void setOverrideTarget(String target);

    SourceFile getOverrideTargetFile();

    void setOverrideTargetFile(SourceFile sourceFile);

    /**
     * True when getOverrideTarget is non-empty; the sorter then keeps the file from loading ahead
     * of the file it overrides.
     */
    boolean isOverride();

    boolean isAutoOverride();

    boolean isOptimizerFile();

    boolean isCmdFile();

    SourceFile getSourceFile();

    Map<String, Boolean> getTags();

    boolean isTailFile();

    void setTailFile(boolean enable);
}
