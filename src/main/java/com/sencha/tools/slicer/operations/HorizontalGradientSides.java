/*
 * Builds two rows, the top and bottom frame edges between the corners. Each is a frameMax-high
 * cell as wide as the stretched section, widened to at least 800 when the widget stretches
 * horizontally. Each copy is stretched toward the slice's stretch side.
 */
package com.sencha.tools.slicer.operations;

import com.sencha.tools.slicer.ImageSprite;
import com.sencha.tools.slicer.Model.Box;
import com.sencha.tools.slicer.Model.Slice;
import com.sencha.tools.slicer.Model.Widget;
import com.sencha.util.Side;

import java.awt.image.BufferedImage;

public class HorizontalGradientSides extends BasicSpriteOperation {
  protected void execute(BufferedImage source, ImageSprite sprite, Slice slice) {
    Widget widget = slice.getWidget();

    Box box = widget.box;

    int F = sprite.getCellHeight();
    int X = box.x;
    int Y = box.y;
    int H = box.h;
    int B = Y + H - F;
    int S = box.w - (F * 2); // width of the stretched portion
    int IW = getCellWidth(slice);
    Side side = slice.getStretch();
    // Stretching left places the copy at the right end of the cell; e.g. width 40 and frame 5 give
    // S 30, so in an 800-wide cell dx is 770.
    int dx = side == Side.LEFT ? IW - S : 0;
    
    // Row 0 gets the top edge and row 1 the bottom, both in column 0.
    sprite.setCell(0, 0).copyFrom(dx, 0, source, X + F, Y, S, F).stretch(side, S) // t
            .setCell(0, 1).copyFrom(dx, 0, source, X + F, B, S, F).stretch(side, S);  // b
  }

  protected int getCellHeight(Slice slice) {
    return slice.getWidget().getFrameMax();
  }

  protected int getCellWidth(Slice slice) {
    Widget widget = slice.getWidget();
    int S = widget.box.w - (widget.getFrameMax() * 2); // width of the stretched portion

    return widget.isStretchHorizontal()
        ? Math.max(800, S)
        : S;
  }

  protected int getNumColumns(Slice slice) {
    return 1;
  }

  protected int getNumRows(Slice slice) {
    return 2;
  }
}
