/*
 * Defines a raster operation that cuts slices from an image and hands each result to a Writer.
 * DefaultWriter is a Writer that fixes the file extension, reduces PNG output to png8 or otherwise
 * quantizes when enabled, saves under the output directory and counts saved files. The format,
 * directory and quantize flag must be set before save is called.
 */
package com.sencha.tools.slicer;

import com.sencha.logging.SenchaLogManager;
import com.sencha.util.ImagePool;
import com.sencha.util.ImageUtil;

import java.awt.image.BufferedImage;
import java.io.File;

import org.slf4j.Logger;

/**
 * Applies a raster operation to an image, writing any resulting images using a "writer".
 */
public interface Operation
{
    public static interface Writer
    {
        /**
         * @param image image to save
         * @param name local name to use when saving image
         */
        public void save (BufferedImage image, String name);
    }

    public static class DefaultWriter implements Writer
    {
        public int getSaveCount() {
            return _saveCount;
        }

        public String getFormat() {
            return _format;
        }

        /**
         * A leading dot is dropped, so ".png" and "png" both store "png".
         */
        public void setFormat (String extension) {
            if (extension.startsWith(".")) {
                _format = extension.substring(1);
            } else {
                _format = extension;
            }
        }

        public File getOutDir() {
            return _outDir;
        }

        public void setOutDir (File path) {
            _outDir = path;
        }

        public boolean getQuantized() {
            return _quantized;
        }

        public void setQuantized (boolean b) {
            _quantized = b;
        }

        public void save (BufferedImage image, String name)
        {
            // A .gif or .png name has its last three characters replaced by the format when one is
            // set, e.g. "a.png" with "gif" gives "a.gif"; any other name gets the format appended,
            // or ".gif" when none is set.
            if (name.endsWith(".gif") || name.endsWith(".png")) {
                if (_format != null) {
                    name = name.substring(0, name.length() - 3) + _format;
                }
            } else {
                if (_format == null) {
                    name += ".gif";
                } else {
                    name += "." + _format;
                }
            }

            // PNG output is always reduced to png8; other output is quantized only when the flag,
            // on by default, is set.
            if (name.endsWith(".png")) {
                _logger.trace("Reducing image to png8 {}", name);

                image = ImageUtil.convertToPng8(image);

            } else if (getQuantized()) {
                _logger.trace("Quantizing image {}", name);

                image = Quantizer.quantize(image, Quantizer.TransparencyMethod.ALPHA, true);
            }

            File f = new File(_outDir, name);

            _logger.debug("Saving sliced image to {}", f);

            ImageUtil.save(image, f);

            // Counts only saves that returned without throwing.
            _saveCount++;
        }

        private String _format;

        private File _outDir;

        private boolean _quantized = true;

        private int _saveCount = 0;

        private static final Logger _logger = SenchaLogManager.getLogger();
    }

    public void perform (ImagePool scratch, BufferedImage image, Model.Slice slice, Writer writer);
}
