/*
 * Horizontal counterpart of the vertical background. It builds a one-row strip from the row just
 * under the top frame, between the left and right offsets. When the output is wider than that row,
 * it stretches the copy toward the slice's stretch side.
 */
package com.sencha.tools.slicer.operations;

import com.sencha.tools.slicer.Model.Box;
import com.sencha.tools.slicer.Model.Slice;
import com.sencha.tools.slicer.Model.Widget;
import com.sencha.util.ImageUtil;
import com.sencha.util.Side;

import java.awt.image.BufferedImage;

public class HorizontalGradientBackground extends BasicOperation {
  protected void execute(BufferedImage source, BufferedImage dest, Slice slice) {
    Widget widget = slice.getWidget();

    Box box = widget.box;

    int F = widget.getFrameMax();

    int X = box.x;
    int Y = box.y;
    int O = getOffsetLeft(slice);
    int BW = getBackgroundWidth(slice);
    int IW = getWidth(slice);
    int H = getHeight(slice);

    Side side = slice.getStretch();

    if (side == Side.LEFT) {
      // Stretching left puts the copy at the right end; e.g. BW 30 in an 800-pixel row fills
      // columns 770 to 799.
      ImageUtil.copyPix(source, X + O, Y + F, BW, H, dest, IW - BW, 0);

      if (BW < IW) {
        // stretch to the left
        ImageUtil.stretchLeft(dest, 0, 0, IW, H, IW - BW - 1);
      }
    }      
    else {
      ImageUtil.copyPix(source, X + O, Y + F, BW, H, dest, 0, 0);

      if (BW < IW) {
        ImageUtil.stretchRight(dest, 0, 0, IW, H, BW);
      }
    }
  }
  

  protected int getHeight(Slice slice) {
    return 1;
  }

  /**
   * When the widget stretches horizontally the image is at least 800 pixels wide, leaving room
   * beyond the copied row.
   */
  protected int getWidth(Slice slice) {
    int W = getBackgroundWidth(slice);

    return slice.getWidget().isStretchHorizontal()
        ? Math.max(800, W)
        : W;
  }

  protected int getOffsetLeft(Slice slice) {
    return slice.getWidget().border.l;
  }

  protected int getOffsetRight(Slice slice) {
    return slice.getWidget().border.r;
  }

  private int getBackgroundWidth(Slice slice) {
    return slice.getWidget().box.w - getOffsetLeft(slice) - getOffsetRight(slice);
  }
}
