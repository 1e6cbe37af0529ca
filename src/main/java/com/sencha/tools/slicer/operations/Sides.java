/*
 * Vertical counterpart of the horizontal sides: a two-column, one-row sprite holding the left and
 * right frame edges between the corners. Each is frameMax wide and as tall as the stretched
 * section, or at least 800 when the widget stretches vertically.
 */
package com.sencha.tools.slicer.operations;

import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.slicer.ImageSprite;
import com.sencha.tools.slicer.Model.Box;
import com.sencha.tools.slicer.Model.Slice;
import com.sencha.tools.slicer.Model.Widget;
import com.sencha.util.Side;

import java.awt.image.BufferedImage;

import org.slf4j.Logger;

public class Sides extends BasicSpriteOperation {

  private static final Logger _logger = SenchaLogManager.getLogger();
 
  protected void execute(BufferedImage source, ImageSprite sprite, Slice slice) {
    Widget widget = slice.getWidget();

    Box box = widget.box;

    int F = sprite.getCellWidth();
    int X = box.x;
    int Y = box.y;
    int W = box.w;
    int R = X + W - F;
    int S = box.h - (F * 2); // height of the stretched portion
    int IH = getCellHeight(slice);
    Side side = slice.getStretch();
    // Stretching from the top places the copy at the bottom of the cell; e.g. height 30 and frame
    // 5 give S 20, so in an 800-high cell dy is 780.
    int dy = side == Side.TOP ? IH - S : 0;

    // Column 0 gets the left edge and column 1 the right, both in row 0.
    sprite.setCell(0, 0).copyFrom(0, dy, source, X, Y + F, F, S).stretch(side, S) // l
        .setCell(1, 0).copyFrom(0, dy, source, R, Y + F, F, S).stretch(side, S); // r
  }
  
  protected int getCellHeight(Slice slice) {
    Widget widget = slice.getWidget();
    int S = widget.box.h - (widget.getFrameMax() * 2); // height of the stretched portion

    return widget.isStretchVertical()
        ? Math.max(800, S)
            : S;
  }

  protected int getCellWidth(Slice slice) {
    return slice.getWidget().getFrameMax();
  }

  protected int getNumColumns(Slice slice) {
    return 2;
  }

  protected int getNumRows(Slice slice) {
    return 1;
  }
}
