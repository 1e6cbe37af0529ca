/*
 * Edits one cell at a time in a sprite sheet laid out as a grid of equal-size cells. setCell moves
 * the cursor to a cell's top-left pixel, and every later copy, flip, stretch or pixel access works
 * on the cell at that cursor until setCell is called again. The cursor starts at cell (0,0), and
 * each mutator returns this so calls can be chained.
 */
package com.sencha.tools.slicer;

import com.sencha.exceptions.ExArg;
import com.sencha.util.ImageUtil;
import com.sencha.util.Side;

import java.awt.image.BufferedImage;

public class ImageSprite
{
	private final BufferedImage _image;
	private final int _cellWidth, _cellHeight;
	private final int _numRows, _numCols;
	private int _x, _y;

	public ImageSprite(BufferedImage image, int cellWidth, int cellHeight, int rows, int columns)
	{
		_image = image;
		_cellWidth = cellWidth;
		_cellHeight = cellHeight;
		_numRows = rows;
		_numCols = columns;		
	}

	/**
	 * dx and dy place the copied region at an offset inside the current cell instead of at its
	 * corner.
	 */
	public ImageSprite copyFrom(int dx, int dy, BufferedImage source, int x, int y, int w, int h)
	{
		ImageUtil.copyPix(source, x, y, w, h, _image, _x + dx, _y + dy);
		return this;
	}

	public ImageSprite copyFrom(BufferedImage source, int x, int y, int w, int h)
	{
		ImageUtil.copyPix(source, x, y, w, h, _image, _x, _y);

		return this;
	}

	/**
	 * Copies a whole cell-size block from source starting at (x, y).
	 */
	public ImageSprite copyFrom(BufferedImage source, int x, int y)
	{
		return copyFrom(source, x, y, _cellWidth, _cellHeight);
	}

	public ImageSprite flipHorz()
	{
		ImageUtil.flipHorz(_image, _x, _y, _cellWidth, _cellHeight);
		return this;
	}

	public int getCellHeight()
	{
		return _cellHeight;
	}

	public int getCellWidth()
	{
		return _cellWidth;
	}

	public ImageSprite setCell(int col, int row)
	{
		// Example: with 16-pixel-wide cells, col 2 puts the cursor at x = 32; col equal to the
		// column count is rejected.
		if(col >= _numCols)
		{
			throw new ExArg("Invalid column {0} for sprite ({1} columns)", col, _numCols);
		}

		if(row >= _numRows)
		{
			throw new ExArg("Invalid row {0} for sprite ({1} rows)", row, _numRows);
		}

		_x = col * _cellWidth;
		_y = row * _cellHeight;

		return this;
	}

	public int[] getCellPixels()
	{
		// Returns the cell as a row-major array of cellWidth × cellHeight ARGB ints, with a scan
		// size of one cell width.
		return _image.getRGB(_x, _y, _cellWidth, _cellHeight, null, 0, _cellWidth);
	}

	/**
	 * A null side leaves the cell unchanged.
	 */
	public ImageSprite stretch(Side side, int start)
	{	
		if(side != null)
		{
			 ImageUtil.stretch(_image, _x, _y, _cellWidth, _cellHeight, side, start);
		}

		return this;
	}

	/**
	 * Expects the same row-major layout and length that getCellPixels returns.
	 */
	public void setCellPixels(int[] pixels)
	{
		_image.setRGB(_x, _y, _cellWidth, _cellHeight, pixels, 0, _cellWidth);
	}

	public ImageSprite stretchDown(int start)
	{
		ImageUtil.stretchDown(_image, _x, _y, _cellWidth, _cellHeight, start);

		return this;
	}

	public ImageSprite stretchRight(int start)
	{
		ImageUtil.stretchRight(_image, _x, _y, _cellWidth, _cellHeight, start);
		return this;
	}
}
