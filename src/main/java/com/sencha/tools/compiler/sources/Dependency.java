/*
 * Records one directed edge from a source file to a target file and folds in every Reference that
 * creates it. addReference keeps the type of the highest-priority reference seen so far and sets
 * flags for explicit references, usage, glob names and automatic overrides, which callers read
 * through the boolean getters.
 */
package com.sencha.tools.compiler.sources;

import com.sencha.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class Dependency {

  public boolean isExplicit() {
    return _explicit;
  }

  public boolean hasUsage() {
    return _hasUsage;
  }

  public boolean isTransitive() {
    return _transitive;
  }

  public void setTransitive(boolean transitive) {
    _transitive = transitive;
  }

  public static enum Type {
    Requirement, Uses
  }

  public String getKey() {
    // The key pairs both canonical paths, so two edges between the same files in the same
    // direction share one key.
    return StringUtil.formatString("%s:%s", _source.getCanonicalPath(), _target.getCanonicalPath());
  }

  public Dependency(SourceFile source, SourceFile target) {
    _source = source;
    _target = target;
    // An edge starts as Uses at priority 0, so only a reference with priority above 0 changes the
    // type.
    _type = Type.Uses;
    _depPriority = 0;
  }

  public SourceFile getSource() {
    return _source;
  }

  public SourceFile getTarget() {
    return _target;
  }

  public Dependency addReference(Reference ref) {
    _references.add(ref);
    int pri = ref.getPriority();
    // Example: a Uses reference at priority 2 and then a requirement at 5 give Requirement; a
    // later Uses reference at 5 leaves it, since ties keep the earlier type.
    if (pri > _depPriority) {
      _type = ref.isUses() ? Type.Uses : Type.Requirement;
      _depPriority = pri;
    }
    ReferenceType type = ref.getReferenceType();
    if (type.isExplicit()) {
      _explicit = true;
    } else {
      _hasUsage = true;
    }
    switch (type) {
      case ClassExtend:
      case ClassMixin:
      case DirectiveFileRequire:
        // an extension or a mixin or a directive file require is a sort of usage
        _hasUsage = true;
        break;
      case AutoOverrideRequirement:
        _isAutoOverride = true;
        break;
    }
    
    // A reference name ending in "*" marks the edge as coming from a glob.
    if (ref.getReferenceName().endsWith("*")) {
      _hasGlobReference = true;
    }
    
    return this;
  }

  public Type getType() {
    return _type;
  }

  public List<Reference> getReferences() {
    return _references;
  }

  private boolean _explicit = false;
  private boolean _hasUsage = false;
  private boolean _hasGlobReference = false;
  private boolean _isAutoOverride = false;
  private SourceFile _source;
  private SourceFile _target;
  private Type _type;
  private List<Reference> _references = new ArrayList<Reference>();
  private int _depPriority;
  private boolean _transitive = true;

  public boolean isRequirement() {
    return _type == Type.Requirement;
  }

  private Integer _hash;

  @Override
  public int hashCode() {
    if (_hash == null) {
      // Computed from both canonical paths on first call and reused after that.
      _hash = StringUtil.join(new String[]{_source.getCanonicalPath(), _target.getCanonicalPath()}).hashCode();
    }
    return _hash;
  }

  public boolean isAutoOverride() {
    return _isAutoOverride;
  }

  public boolean isAutoOverrideOnly() {
    // True only when the single reference is an AutoOverrideRequirement, the one case that sets
    // that flag.
    return getReferences().size() == 1 && isAutoOverride();
  }

  public boolean hasGlobReference() {
    return _hasGlobReference;
  }
}
