/*
 * Lays a slice out as a grid of equal cells. The image measures columns × cell width by rows ×
 * cell height. The generic execute wraps the destination in an ImageSprite of that grid before
 * calling the sprite-based execute that subclasses implement.
 */
package com.sencha.tools.slicer.operations;

import com.sencha.tools.slicer.ImageSprite;
import com.sencha.tools.slicer.Model.Slice;

import java.awt.image.BufferedImage;

public abstract class BasicSpriteOperation extends BasicOperation {
  protected BasicSpriteOperation() {
    super();
  }

  protected abstract void execute(BufferedImage source, ImageSprite sprite, Slice slice);

  protected abstract int getCellHeight(Slice slice);

  protected abstract int getCellWidth(Slice slice);

  protected abstract int getNumColumns(Slice slice);

  protected abstract int getNumRows(Slice slice);

  protected void execute(BufferedImage source, BufferedImage dest, Slice slice) {
    int cellWidth = getCellWidth(slice);
    int cellHeight = getCellHeight(slice);
    int numCols = getNumColumns(slice);
    int numRows = getNumRows(slice);

    // The constructor takes rows before columns.
    ImageSprite sprite = new ImageSprite(dest, cellWidth, cellHeight, numRows, numCols);

    execute(source, sprite, slice);
  }

  protected int getHeight(Slice slice) {
    int cellHeight = getCellHeight(slice);

    int numRows = getNumRows(slice);

    // E.g. 6 rows of 5-pixel cells give a 30-pixel-high image.
    return numRows * cellHeight;
  }

  protected int getWidth(Slice slice) {
    int cellWidth = getCellWidth(slice);

    int numCols = getNumColumns(slice);

    return numCols * cellWidth;
  }
}
