/*
 * Packs six frame pieces into a one-column, six-row sprite of frameMax-sized squares: first the
 * top and bottom edges just right of the top-left corner, then the four corners.
 */
package com.sencha.tools.slicer.operations;

import com.sencha.tools.slicer.ImageSprite;
import com.sencha.tools.slicer.Model.Box;
import com.sencha.tools.slicer.Model.Slice;

import java.awt.image.BufferedImage;

public class Corners extends BasicSpriteOperation {
  protected void execute(BufferedImage source, ImageSprite sprite, Slice slice) {
    Box box = slice.getWidget().box;

    int F = sprite.getCellWidth();
    int X = box.x;
    int Y = box.y;
    int W = box.w;
    int H = box.h;
    // Left edge of the right-hand pieces; e.g. x 10, width 40 and frame 5 give R 45, and B follows
    // the same way vertically.
    int R = X + W - F;
    int B = Y + H - F;

    sprite.setCell(0, 0).copyFrom(source, X + F, Y) // t
        .setCell(0, 1).copyFrom(source, X + F, B) // b
        .setCell(0, 2).copyFrom(source, X, Y) // tl
        .setCell(0, 3).copyFrom(source, R, Y) // tr
        .setCell(0, 4).copyFrom(source, X, B) // bl
        .setCell(0, 5).copyFrom(source, R, B); // br
  }

  protected int getCellHeight(Slice slice) {
    return slice.getWidget().getFrameMax();
  }

  protected int getCellWidth(Slice slice) {
    return slice.getWidget().getFrameMax();
  }

  protected int getNumColumns(Slice slice) {
    return 1;
  }

  protected int getNumRows(Slice slice) {
    return 6;
  }
}
