/*
 * Takes the background strip from inside the frame, using frameMax for both offsets instead of the
 * border widths.
 */
package com.sencha.tools.slicer.operations;

import com.sencha.tools.slicer.Model.Slice;

public class FrameBackground extends Background {

  protected int getOffsetTop(Slice slice) {
    return slice.getWidget().getFrameMax();
  }

  protected int getOffsetBottom(Slice slice) {
    return slice.getWidget().getFrameMax();
  }
}
