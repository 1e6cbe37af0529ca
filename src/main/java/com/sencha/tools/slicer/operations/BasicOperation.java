/*
 * Template for generating one slice image. perform asks the subclass for the size, borrows a
 * scratch image of that size from the pool, and lets execute draw into it. It then saves the w × h
 * region under the slice's path.
 */
package com.sencha.tools.slicer.operations;

import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.slicer.Model.Slice;
import com.sencha.tools.slicer.Operation;
import com.sencha.util.ImagePool;

import java.awt.image.BufferedImage;

import org.slf4j.Logger;

public abstract class BasicOperation implements Operation {
  private static final Logger _logger = SenchaLogManager.getLogger();
  public void perform(ImagePool scratch, BufferedImage source, Slice slice, Operation.Writer writer) {
    _logger.debug("Generating image content for {}", slice.getPath());

    int w = getWidth(slice);

    int h = getHeight(slice);

    ImagePool.Entry entry = scratch.get(w, h);

    try {
      // Zero width or height skips drawing and saving, but the pooled entry is still released by
      // the finally block.
      if (w != 0 && h != 0) {
        BufferedImage image = entry.getImage();

        execute(source, image, slice);

        // The subimage trims the pooled image to exactly w × h.
        writer.save(image.getSubimage(0, 0, w, h), slice.getPath());
      }
      else {
        _logger.debug("No slice generated for {} : {} x {}", slice.getPath(), w, h);
      }
    }
    finally {
      entry.release();
    }
  }

  protected BasicOperation() {
    super();
  }

  protected abstract void execute(BufferedImage source, BufferedImage dest, Slice slice);

  protected abstract int getHeight(Slice slice);

  protected abstract int getWidth(Slice slice);
}
