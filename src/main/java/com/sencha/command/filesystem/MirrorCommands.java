/*
 * Horizontally mirrors images for right-to-left layouts, either one file at a time or a whole
 * folder. AllCommand walks a folder and mirrors each matching file, flipping it as a whole or cell
 * by cell when its base name contains a COLSxROWS pattern. ImageCommand and SpriteCommand share
 * Base, whose execute loads one file, calls the subclass process hook to flip it in place,
 * optionally quantizes, and saves. All three paths first call the shared checkUpToDate, which
 * decides from the overwrite flag and file timestamps whether the output must be written.
 */
package com.sencha.command.filesystem;

import com.sencha.cli.Command;
import com.sencha.cli.Commands;
import com.sencha.cli.annotations.Doc;
import com.sencha.cli.annotations.Required;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.slicer.Quantizer;
import com.sencha.util.Converter;
import com.sencha.util.ImageUtil;
import com.sencha.util.PathUtil;
import com.sencha.util.StringUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

/**
 * Commands for making mirror images for RTL languages.
 */
@Doc("Commands for making mirror images for RTL languages")
public class MirrorCommands extends Commands {
    ////////////////////////////////////////////////////////////////////////////
    // Public

    /**
     * Horizontally flip a folder of images and sprites based on naming
     * convention
     */
    @Doc("Horizontally flip a folder of images and sprites based on naming convention")
    public static class AllCommand extends Command {
        ////////////////////////////////////////////////////////////////////////
        // Getters / Setters

        public boolean getDryRun() {
            return _dryRun;
        }

        @Doc("When set no images will be saved but all normal work is still done")
        public void setDryRun(boolean b) {
            _dryRun = b;
        }

        @Doc("Comma-separated list of image extensions (default is \"gif,png\")")
        public void setExtensions(String ext) {
            // Each call adds to the set rather than replacing it, so repeated calls accumulate.
            // Entries are split on commas without trimming, so each one must match the file
            // extension text exactly.
            _extensions.addAll(Arrays.asList(ext.split(",")));
        }

        public String getFormat() {
            return _format;
        }

        @Doc("The image format to write all output files (e.g., \"-f=png\")")
        public void setFormat(String format) {
            _format = format;
        }

        public boolean getOverwrite() {
            return _overwrite;
        }

        @Doc("Disable up-to-date check and always generate output file")
        public void setOverwrite(boolean b) {
            _overwrite = b;
        }

        @Doc("The output folder for generated images (defaults to input folder)")
        public void setOutputDir(String out) {
            // Canonicalized when set; while this stays null, execute writes outputs into the input
            // folder itself.
            _outDir = PathUtil.getCanonicalFile(out);
        }

        public boolean getQuantize() {
            return _quantize;
        }

        @Doc("Enable basic color quantization (useful with -format=gif)")
        public void setQuantize(boolean b) {
            _quantize = b;
        }

        public boolean getRecurse() {
            return _recurse;
        }

        @Doc("Process the input folder recursively (i.e., include sub-folders)")
        public void setRecurse(boolean b) {
            _recurse = b;
        }

        /** The output file suffix (e.g., "-rtl"). */
        public String getSuffix() {
            return _suffix;
        }

        @Required
        @Doc("The suffix of output files (e.g., \"-rtl\")")
        public void setSuffix(String s) {
            _suffix = s;
        }

        ////////////////////////////////////////////////////////////////////////
        // Command

        public void execute(@Doc("The input folder to process") File inDir) {
            // Defaults are applied only when no extension was given; they are stored in the field,
            // so a later execute on the same instance keeps them.
            if (_extensions.isEmpty()) {
                _extensions.add("gif");
                _extensions.add("png");
            }
            process(inDir, _outDir == null ? inDir : _outDir);
        }

        ////////////////////////////////////////////////////////////////////////
        // Implementation

        private void process(File src, File outDir, String baseName, String ext) {
            // The output name is the base name plus the suffix plus either the forced format or
            // the source extension; e.g. "arrow.png" with suffix "-rtl" gives "arrow-rtl.png", or
            // "arrow-rtl.gif" when the format is "gif".
            File dest = new File(outDir, baseName + _suffix + '.'
                    + StringUtil.defaultString(_format, ext));
            // When this returns false the file is skipped entirely: nothing is loaded, flipped or
            // saved.
            boolean go = checkUpToDate(src, dest, _overwrite);

            if (go) {
                // matches() must cover the whole base name, so it needs exactly one
                // digits-x-digits group with no other digits anywhere; "icons-4x2" is a 4-column,
                // 2-row sprite, while "btn2-3x1" fails and is flipped as a plain image.
                Matcher m = _spriteRe.matcher(baseName);
                BufferedImage image;

                if (m.matches()) {
                    // Group 1 is read as the column count and group 2 as the row count.
                    int cols = Converter.convert(m.group(1), Integer.class);
                    int rows = Converter.convert(m.group(2), Integer.class);

                    _logger.debug("Loading {}x{} sprite {}", cols, rows, src);
                    image = ImageUtil.load(src);
                    ImageUtil.flipSpriteCellsHorz(image, cols, rows);
                } else {
                    _logger.debug("Loading image {}", src);
                    image = ImageUtil.load(src);
                    ImageUtil.flipHorz(image);
                }

                // A dry run still loads and flips every image; it skips only quantization and
                // saving.
                if (_dryRun) {
                    _logger.debug("DRYRUN: Not saving {}x{} mirror image to {}",
                            image.getWidth(), image.getHeight(), dest);
                } else {
                    if (_quantize) {
                        _logger.trace("Quantizing {}x{} image",
                                image.getWidth(), image.getHeight());
                        // Unlike Base.execute, this overload is called without a background color.
                        image = Quantizer.quantize(image,
                                                   Quantizer.TransparencyMethod.ALPHA,
                                                   true);
                    }

                    _logger.debug("Saving {}x{} mirror image to {}",
                            image.getWidth(), image.getHeight(), dest);
                    ImageUtil.save(image, dest);
                }
            }
        }

        /**
         * Subfolders are mapped to a same-named folder under the current output folder, so the
         * output tree mirrors the input tree.
         */
        private void process(File inDir, File outDir) {
            // listFiles is used only to visit the entries; all work, including recursion, happens
            // inside accept, and the returned array is discarded.
            inDir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    String name = file.getName();
                    String ext = PathUtil.getExtension(file);

                    if (file.isDirectory()) {
                        if (_recurse) {
                            process(file, new File(outDir, name));
                        }
                    } else if (_extensions.contains(ext)) {
                        // Strips the extension and the dot before it, e.g. "arrow.png" gives
                        // "arrow".
                        String baseName =
                                name.substring(0, name.length() - ext.length() - 1);

                        // Files whose base name already ends with the suffix are skipped, so
                        // earlier outputs such as "arrow-rtl.png" are not mirrored again when
                        // output goes into the input folder.
                        if (!baseName.endsWith(_suffix)) {
                            process(file, outDir, baseName, ext);
                        }
                    }

                    // Returning false keeps the listing empty, since nothing needs collecting.
                    return false;
                }
            });
        }

        /**
         * Non-digits, then columns, an "x", rows, then non-digits.
         */
        private static final Pattern _spriteRe =
                Pattern.compile("^[^\\d]*(\\d+)x(\\d+)[^\\d]*$");

        private boolean _dryRun;
        private Set<String> _extensions = new HashSet<>();
        private String _format;
        private File _outDir;
        private boolean _overwrite;
        private boolean _quantize;
        private boolean _recurse;
        private String _suffix;
    }

    /** Horizontally flip an image. */
    @Doc("Horizontally flip an image")
    public static class ImageCommand extends Base {
        ////////////////////////////////////////////////////////////////////////
        // Implementation

        @Override
        protected void process(BufferedImage image) {
            // Flips the loaded image in place; Base.execute then saves that same instance.
            ImageUtil.flipHorz(image);
        }
    }

    /** Horizontally flip a "sprite" (multi-cell image). */
    @Doc("Horizontally flip a \"sprite\" (multi-cell image)")
    public static class SpriteCommand extends Base {
        ////////////////////////////////////////////////////////////////////////
        // Getters / Setters

        public int getColumns() {
            return _cols;
        }

        /** The number of columns in the sprite. */
        @Required
        @Doc("The number of columns in the sprite.")
        public void setColumns(int cols) {
            _cols = cols;
        }

        public int getRows() {
            return _rows;
        }

        /** The number of rows in the sprite. */
        @Required
        @Doc("The number of rows in the sprite.")
        public void setRows(int rows) {
            _rows = rows;
        }

        ////////////////////////////////////////////////////////////////////////
        // Implementation

        @Override
        protected void process(BufferedImage image) {
            // Uses the required column and row counts to split the image into a grid of cells
            // before flipping.
            ImageUtil.flipSpriteCellsHorz(image, _cols, _rows);
        }

        /**
         * Both counts stay 0 until their required setters run.
         */
        private int _cols;
        private int _rows;
    }

    public AllCommand createAll() {
        return new AllCommand();
    }

    public ImageCommand createImage() {
        return new ImageCommand();
    }

    public SpriteCommand createSprite() {
        return new SpriteCommand();
    }

    ////////////////////////////////////////////////////////////////////////////
    // Implementation

    private static boolean checkUpToDate(File in, File out, boolean overwrite) {
        // True on overwrite, on a missing output, or when the output is strictly older than the
        // input; equal timestamps count as up to date, e.g. input and output both at time 1000 are
        // skipped, while an output at 999 is rebuilt.
        boolean go = false;

        if (overwrite) {
            go = true;
            _logger.info("Mirror image (overwrite): {} => {}", in, out);
        } else if (!out.exists()) {
            go = true;
            _logger.info("Mirror image (create): {} => {}", in, out);
        } else if (out.lastModified() < in.lastModified()) {
            go = true;
            _logger.info("Mirror image (update): {} => {}", in, out);
        } else {
            _logger.debug("Mirror image (up-to-date/skip) {} => {}", in, out);
        }

        return go;
    }

    ////////////////////////////////////////////////////////////////////////////
    // Helper classes

    protected static abstract class Base extends Command {
        ////////////////////////////////////////////////////////////////////////
        // Public

        /** The background color for alpha removal during color quantization */
        @Doc("The background color for alpha removal during color quantization")
        public void setBackgroundColor(String color) {
            // The parsed color is kept for later quantization in execute and logged in base 16.
            _backgroundColor = ImageUtil.parseColor(color);
            _logger.info("Color is #{}", Integer.toString(_backgroundColor, 16));
        }

        public boolean getOverwrite() {
            return _overwrite;
        }

        /** Disable up-to-date check and always generate output file */
        @Doc("Disable up-to-date check and always generate output file")
        public void setOverwrite(boolean b) {
            _overwrite = b;
        }

        public boolean getQuantize() {
            return _quantize;
        }

        /** Enable basic color quantization (useful when output is gif) */
        @Doc("Enable basic color quantization (useful when output is gif)")
        public void setQuantize(boolean b) {
            _quantize = b;
        }

        ////////////////////////////////////////////////////////////////////////
        // Command

        public void execute(@Doc("The input image") File src,
                            @Doc("The output image") File dest) {
            // Loads, flips via the subclass hook, optionally quantizes, then saves, all only when
            // the up-to-date check says to proceed.
            boolean go = checkUpToDate(src, dest, _overwrite);

            if (go) {
                _logger.debug("Loading {}", src);
                BufferedImage image = ImageUtil.load(src);

                // Subclasses must modify the image in place, because the same instance is what
                // gets quantized and saved.
                process(image);

                if (_quantize) {
                    _logger.trace("Quantizing {}x{} image",
                                  image.getWidth(), image.getHeight());
                    // Uses the color from setBackgroundColor, or 0 when that option was never
                    // given.
                    image = Quantizer.quantize(image, _backgroundColor,
                                               Quantizer.TransparencyMethod.ALPHA,
                                               true);
                }

                _logger.debug("Saving {}x{} mirror image to {}",
                              image.getWidth(), image.getHeight(), dest);
                ImageUtil.save(image, dest);
            }
        }

        ////////////////////////////////////////////////////////////////////////
        // Implementation

        /** Mirrors the given image in place. */
        protected abstract void process(BufferedImage image);

        ////////////////////////////////////////////////////////////////////////
        // Instance data

        private int _backgroundColor;
        private boolean _overwrite;
        private boolean _quantize;
    }

    /**
     * One static logger shared by this class and all its nested commands.
     */
    private static final Logger _logger = SenchaLogManager.getLogger();
}
