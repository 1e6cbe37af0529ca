/*
 * Fills a three-column, four-row sprite of frameMax squares. Column 0 holds the four corners,
 * column 1 four copies of the left edge block under the top-left corner, and column 2 four copies
 * of the matching right edge block.
 */
package com.sencha.tools.slicer.operations;

import com.sencha.tools.slicer.ImageSprite;
import com.sencha.tools.slicer.Model.Box;
import com.sencha.tools.slicer.Model.Slice;

import java.awt.image.BufferedImage;

public class HorizontalGradientCorners extends BasicSpriteOperation {
  protected void execute(BufferedImage source, ImageSprite sprite, Slice slice) {
    Box box = slice.getWidget().box;

    // Cells are square, so the cell width is the frame size used for every offset below.
    int F = sprite.getCellWidth();
    int X = box.x;
    int Y = box.y;
    int W = box.w;
    int H = box.h;
    // R and B are where the right column and bottom row of frame squares start; e.g. y 20, height
    // 30 and frame 5 give B 45.
    int R = X + W - F;
    int B = Y + H - F;

    // corners
    sprite.setCell(0, 0)
            .copyFrom(source, X, Y) // tl
            .setCell(0, 1).copyFrom(source, R, Y) // tr
            .setCell(0, 2).copyFrom(source, X, B) // bl
            .setCell(0, 3).copyFrom(source, R, B); // br
    
    // middle vertical left
    sprite.setCell(1, 0).copyFrom(source, X, Y + F)
            .setCell(1, 1).copyFrom(source, X, Y + F)
            .setCell(1, 2).copyFrom(source, X, Y + F)
            .setCell(1, 3).copyFrom(source, X, Y + F);

    // middle vertical right
    sprite.setCell(2, 0).copyFrom(source, R, Y + F)
            .setCell(2, 1).copyFrom(source, R, Y + F)
            .setCell(2, 2).copyFrom(source, R, Y + F)
            .setCell(2, 3).copyFrom(source, R, Y + F);
  }

  protected int getCellHeight(Slice slice) {
    return slice.getWidget().getFrameMax();
  }

  protected int getCellWidth(Slice slice) {
    return slice.getWidget().getFrameMax();
  }

  protected int getNumColumns(Slice slice) {
    return 3;
  }

  protected int getNumRows(Slice slice) {
    return 4;
  }
}
