/*
 * Base for operations whose output image is exactly the widget's box size; subclasses supply
 * execute.
 */
package com.sencha.tools.slicer.operations;

import com.sencha.tools.slicer.Model.Slice;

public abstract class BasicImageOperation extends BasicOperation {
  protected BasicImageOperation() {
  }

  protected int getHeight(Slice slice) {
    return slice.getWidget().box.h;
  }

  protected int getWidth(Slice slice) {
    return slice.getWidget().box.w;
  }
}
