/*
 * Horizontal background variant whose strip starts and ends inside the frame, using frameMax for
 * both side offsets.
 */
package com.sencha.tools.slicer.operations;

import com.sencha.tools.slicer.Model.Slice;

public class HorizontalGradientFrameBackground extends HorizontalGradientBackground {
  protected int getOffsetLeft(Slice slice) {
    return slice.getWidget().getFrameMax();
  }

  protected int getOffsetRight(Slice slice) {
    return slice.getWidget().getFrameMax();
  }
}
