package com.sencha.tools.compiler.ast.js;

/**
 * AST node representing an indexed element reference, such as {@code a[4]},
 * {@code b['foo']} or {@code c[d]()}. Describes the element to retrieve from an
 * array or object, and the target from which to retrieve it.
 * 
 */
public class ElementGet extends BaseNode {

  private BaseNode _target;
  private BaseNode _element;

  @Override
  <T> void doVisit(final NodeVisitor<T> vis) {
    vis.onElementGet(this);
  }

  @Override
  public <T> void descend(final NodeVisitor<T> vis) {
    // The target is visited before the element, matching source order as in the target[element]
    // form.
    vis.visit(_target);
    vis.visit(_element);
  }

  /**
   * Returns the object on which to do the lookup.
   * 
   * @return a BaseNode
   */
  public BaseNode getTarget() {
    return _target;
  }

  /**
   * Sets the object on which to do the element lookup.
   * 
   * @param target
   *          an BaseNode
   */
  public void setTarget(final BaseNode target) {
    _target = target;
  }

  /**
   * Returns the element index to get. Usually a string or an number, but could
   * be any runtime value.
   * 
   * @return an BaseNode evaluating to an element index
   */
  public BaseNode getElement() {
    return _element;
  }

  /**
   * Sets the element index to get.
   * 
   * @param element
   *          an expression evaluating to the element index to get
   */
  public void setElement(final BaseNode element) {
    _element = element;
  }

}
