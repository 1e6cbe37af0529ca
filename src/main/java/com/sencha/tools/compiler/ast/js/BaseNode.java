package com.sencha.tools.compiler.ast.js;

import com.sencha.tools.compiler.ast.AstUtil;
import com.sencha.tools.compiler.meta.Note;
import com.sencha.tools.compiler.meta.Tag;
import com.sencha.tools.compiler.sources.SourceFile;
import com.sencha.tools.compiler.sources.types.ClassDefinition;
import com.sencha.tools.compiler.sources.types.ClassMember;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Class BaseNode is the base type of all nodes in the AST.
 */
public abstract class BaseNode {
  /**
   * A value of -1 in the line, offset and position fields means no source location was recorded.
   */
  private int _line = -1; // -1 ---> no info

  private int _offset = -1; // -1 ---> no info
  private int _position = -1; // -1 ---> no info
  private String _fileName;
  private BaseNode _parent;
  private BaseNode _optimized;
  private BaseNode _optimizedTarget;
  private List<Comment> _comments = new ArrayList<Comment>();
  private SourceFile _sourceFile;
  private ClassDefinition _classDefinition;
  private ClassMember _member;
  private Map<String,Tag> _tags;

  public int getLine() {
    return _line;
  }

  public void setLine(final int line) {
    _line = line;
  }

  public int getOffset() {
    return _offset;
  }

  public void setOffset(final int offset) {
    _offset = offset;
  }

  public int getPosition() {
    return _position;
  }

  public void setPosition(final int position) {
    _position = position;
  }

  public String getFileName() {
    return _fileName;
  }

  public void setFileName(final String fileName) {
    _fileName = fileName;
  }

  public BaseNode getParent() {
    return _parent;
  }

  public BaseNode setParent(final BaseNode parent) {
    _parent = parent;
    return this;
  }

  /**
   * This follows the replacement chain to its end, so a node replaced twice returns the last
   * replacement; with no replacement it returns itself.
   */
  public BaseNode getOptimized() {
    if (_optimized != null) {
      return _optimized.getOptimized();
    }
    return this;
  }

  /**
   * Links both ways, so the replacement can reach this node's comments through getAllComments.
   * Passing null clears the forward link but leaves any earlier back link.
   */
  public void setOptimized(final BaseNode optimized) {
    _optimized = optimized;
    if (optimized != null) {
      optimized.setOptimizedTarget(this);
    }
  }

  public List<Comment> getComments() {
    // The live list is returned, and callers share it.
    return _comments;
  }

  public void addComment(final Comment comment) {
    _comments.add(comment);
  }

  /**
   * The primary visitor method.
   * 
   * @param vis
   *          a NodeVisitor instance
   */
  abstract <T> void doVisit(NodeVisitor<T> vis);

  /**
   * Override in node types with children
   * 
   * @param visitor
   *          the node visitor
   */
  public abstract <T> void descend(final NodeVisitor<T> visitor);

  /**
   * Collects the comments of the parent chain (or, without a parent, of the
   * node this one was optimized from) followed by this node's own comments.
   * 
   * @return
   */
  public Collection<Comment> getAllComments() {
    // A LinkedHashSet keeps ancestor comments before this node's own and drops a comment that is
    // reached twice.
    Set<Comment> comments = new LinkedHashSet<Comment>();
    // if we have a parent, defer to their comments
    if ((_parent != null) && (_parent != null)) {
      comments.addAll(_parent.getAllComments());
    } else if (_optimizedTarget != null) {
      if (_optimizedTarget != null) {
        comments.addAll(_optimizedTarget.getAllComments());
      }
    }
    // Own comments are added last, so when getTags runs, a tag on this node overwrites a
    // same-named tag from an ancestor.
    comments.addAll(this.getComments());
    return comments;
  }

  /**
   * gets all the tags for the element
   * 
   * @return
   */
  public Map<String,Tag> getTags() {
    // Tags are computed once and cached. Comments or parents added later are not reflected until
    // the map is rebuilt, and nothing shown rebuilds it.
    if (_tags == null) {
      _tags = new HashMap<String,Tag>();
      for (Comment comment : this.getAllComments()) {
        Note note = comment.getNote();
        for (Tag tag : note.getTags()) {
          // When a name repeats, the later tag replaces the earlier one.
          _tags.put(tag.getName(), tag);
        }
      }
    }
    return _tags;
  }

  /**
   * does it have this tag?
   * 
   * @param name
   * @return
   */
  public boolean hasTag(final String name) {
    return this.getTags().containsKey(name);
  }

  /**
   * get me the tag by name if one exists, otherwise null
   * 
   * @param name
   * @return
   */
  public Tag getTag(final String name) {
    return this.getTags().get(name);
  }

  public List<Tag> getAllTags() {
    // Unlike getTags, this keeps every tag, including duplicate names, in comment order.
    List<Tag> tags = new ArrayList<Tag>();
    Collection<Comment> comments = this.getAllComments();
    for (Comment c : comments) {
      tags.addAll(c.getNote().getTags());
    }
    return tags;
  }


  /**
   * return the 'first' tag in an optional list, as ordered, that exists
   * @param names
   * @return
   */
  public Tag getOptionalTag(final String... names) {
    Map<String,Tag> tags = this.getTags();
    // The first name in argument order that has a tag wins. With no names or no match, the result
    // is null.
    for( String name : names ) {
      Tag t = tags.get( name );
      if( t != null  ) return t;
    }
    return null;
  }

  public SourceFile getSourceFile() {
    return this._sourceFile;
  }

  public void setSourceFile(final SourceFile sourceFile) {
    this._sourceFile  = sourceFile;
  }
  
  /**
   * A node's own definition wins; otherwise the lookup walks up the parents and returns null at
   * the root.
   */
  public ClassDefinition getClassDefinition() {
    if (_classDefinition != null) {
      return (_classDefinition);
    }

    final BaseNode _FnParent = getParent();

    if (_FnParent != null) {
      return _FnParent.getClassDefinition();
    }

    return null;
  }

  public void setClassDefinition(final ClassDefinition classDefinition) {
    _classDefinition = classDefinition;
  }
  
  /**
   * This resolves the same way as getClassDefinition: the node's own member first, then the
   * nearest ancestor.
   */
  public ClassMember getMember() {
    if (_member != null) {
      return (_member);
    }

    final BaseNode _FnParent = getParent();

    if (_FnParent != null) {
      return _FnParent.getMember();
    }

    return null;
  }

  public void setMember(final ClassMember member) {
    _member = member;
  }    

  /**
   * Construct a source-code representation of the AST.
   * 
   * @return source code for the tree
   * @see AstUtil
   */
  public String toSource() {
    return this.toSource(0);
  }

  /**
   * Construct a source-code representation of the AST. The depth is
   * currently ignored.
   * 
   * @param depth
   *          the initial indentation level
   * @return source code for the tree
   * @see AstUtil
   */
  public String toSource(final int depth) {
    // The depth argument is ignored; the output always comes from AstUtil.toSource for this node.
    return AstUtil.toSource(this);
  }

  /**
   * Same as {@link #getLine()}.
   * 
   * @return
   */
  public int getLineno() {
    return this.getLine();
  }

  public BaseNode getOptimizedTarget() {
    return _optimizedTarget;
  }

  public void setOptimizedTarget(final BaseNode optimizedTarget) {
    _optimizedTarget = optimizedTarget;
  }
}
