/*
 * Builds a one-pixel-wide vertical background strip for a widget. execute copies the column just
 * inside the left frame, between the top and bottom offsets, into the destination. When the output
 * is taller than that column, it stretches the copy toward the slice's stretch side. Subclasses
 * change the offsets.
 */
package com.sencha.tools.slicer.operations;

import com.sencha.tools.slicer.Model.Box;
import com.sencha.tools.slicer.Model.Slice;
import com.sencha.tools.slicer.Model.Widget;
import com.sencha.util.ImageUtil;
import com.sencha.util.Side;

import java.awt.image.BufferedImage;

public class Background extends BasicOperation {
  protected void execute(BufferedImage source, BufferedImage dest, Slice slice) {
    Widget widget = slice.getWidget();

    Box box = widget.box;

    int F = widget.getFrameMax();

    int X = box.x;
    int Y = box.y;
    int OT = getOffsetTop(slice);
    getOffsetBottom(slice);
    int BH = getBackgroundHeight(slice);
    int IH = getHeight(slice);
    int W = getWidth(slice);
    Side side = slice.getStretch();
    // Stretching from the top puts the copy at the bottom; e.g. BH 26 in an 800-row image lands at
    // rows 774 to 799.
    if (side == Side.TOP) {
      ImageUtil.copyPix(source, X + F, Y + OT, W, BH, dest, 0, IH - BH);
      if (BH < IH) {
        // stretch the original (its now at the bottom of the image)
        ImageUtil.stretchUp(dest, 0, 0, W, IH, IH - BH - 1);
      }
    }
    else {
      ImageUtil.copyPix(source, X + F, Y + OT, W, BH, dest, 0, 0);
      if (BH < IH) {
        // stretch the original
        ImageUtil.stretchDown(dest, 0, 0, W, IH, BH);
      }
    }
  }

  /**
   * When the widget stretches vertically the image is at least 800 rows, leaving room beyond the
   * copied column.
   */
  protected int getHeight(Slice slice) {
    int H = getBackgroundHeight(slice);
    return slice.getWidget().isStretchVertical()
        ? Math.max(800, H)
        : H;
  }

  protected int getWidth(Slice slice) {
    return 1;
  }

  protected int getOffsetTop(Slice slice) {
    return slice.getWidget().border.t;
  }

  protected int getOffsetBottom(Slice slice) {
    return slice.getWidget().border.b;
  }

  private int getBackgroundHeight(Slice slice) {
    return slice.getWidget().box.h - getOffsetTop(slice) - getOffsetBottom(slice);
  }
}
