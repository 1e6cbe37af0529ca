/*
 * Image helpers built on java.awt BufferedImage: loading and saving through ImageIO with I/O
 * failures rethrown as ExFile, copying rectangles of pixels, mirroring a region or every cell of a
 * sprite grid, stretching a region's edge row or column outward, reducing a region to an indexed
 * palette image, and parsing color names or hex strings into RGB ints. Most pixel methods read a
 * region into an int ARGB array with getRGB using the region width as scan size, change that
 * array, then write it back with setRGB, so they change the image passed in and return it. Color
 * parsing reads a static name table filled once by the class's static initializer.
 */
package com.sencha.util;

import com.sencha.exceptions.ExArg;
import com.sencha.exceptions.ExFile;
import com.sencha.logging.SenchaLogManager;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.slf4j.Logger;

public class ImageUtil {

    public static BufferedImage load(File file) {
        try {
            // ImageIO.read returns null rather than throwing when no registered reader accepts the
            // file, so callers can get null back.
            return ImageIO.read(file);
        } catch (IOException ex) {
            throw new ExFile(ex, "Failed to load image : {0}", file).raise();
        }
    }

    public static BufferedImage load(String file) {
        return load(new File(file));
    }

    public static void save(BufferedImage image, File file) {
        PathUtil.ensurePathExists(file, false);
        // Any existing file is deleted first, so ImageIO.write creates the file from scratch.
        if (file.exists()) {
            file.delete();
        }
        try {
            // The format name handed to ImageIO is whatever FileUtil.getExt returns for this file.
            ImageIO.write(image, FileUtil.getExt(file), file);
        } catch (IOException ex) {
            throw new ExFile(ex, "Failed to save image: {0}", file).raise();
        }
    }

    public static void save(BufferedImage image, String file) {
        save(image, new File(file));
    }

    public static BufferedImage copyPix(BufferedImage image,
            int x, int y, int w, int h, int destX, int destY) {
        // Because the whole source rectangle is read into an array before anything is written,
        // source and destination may overlap within the same image.
        return copyPix(image, x, y, w, h, image, destX, destY);
    }

    public static BufferedImage copyPix(BufferedImage src, int x, int y, int w, int h,
            BufferedImage dest, int destX, int destY) {
        // The array holds w*h ARGB ints in row order, row r starting at index r*w.
        int[] samples = src.getRGB(x, y, w, h, null, 0, w);
        dest.setRGB(destX, destY, w, h, samples, 0, w);
        return dest;
    }

    public static BufferedImage copyPix(BufferedImage src, int x, int y, int w, int h,
            BufferedImage dest) {
        return copyPix(src, x, y, w, h, dest, 0, 0);
    }

    public static BufferedImage flipHorz(BufferedImage image, int x, int y, int w, int h) {
        int[] pixels = image.getRGB(x, y, w, h, null, 0, w);
        // For odd widths the middle column is never swapped; with w = 5, mid = 2 swaps columns 0
        // with 4 and 1 with 3 and leaves column 2.
        int mid = w / 2;
        for (int r = 0; r < h; r++) {
            // beg and end walk inward from the two ends of row r.
            int beg = (r * w);
            int end = beg + w - 1;
            for (int c = 0; c < mid; c++) {
                int pix = pixels[beg];
                pixels[beg] = pixels[end];
                pixels[end] = pix;
                ++beg;
                --end;
            }
        }
        image.setRGB(x, y, w, h, pixels, 0, w);
        return image;
    }

    public static BufferedImage flipHorz(BufferedImage image) {
        return flipHorz(image, 0, 0, image.getWidth(), image.getHeight());
    }

    /**
     * Mirrors each cell in place, so cells keep their grid positions but each one's content is
     * reversed left to right.
     */
    public static void flipSpriteCellsHorz(BufferedImage image, int cols, int rows) {
        int width = image.getWidth();
        int height = image.getHeight();
        int CW = width / cols;
        int CH = height / rows;
        // Integer division drops any remainder, so the product check catches sizes that do not
        // split evenly; width 100 with 3 columns gives CW = 33 and 99 != 100, which throws ExArg;
        // cols or rows of zero fail earlier with an ArithmeticException from the division.
        if ((CW * cols) != width) {
            throw new ExArg("Image width {0} does not evenly divide in {1} columns",
                    width, cols).raise();
        }
        if ((CH * rows) != height) {
            throw new ExArg("Image height {0} does not evenly divide in {1} rows",
                    height, rows).raise();
        }
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                _logger.debug("Flip sprite cell ({},{})", r, c);
                ImageUtil.flipHorz(image, c * CW, r * CH, CW, CH);
            }
        }
    }

    /**
     * For TOP and LEFT, size counts back from the far edge to get the start row or column. For
     * RIGHT and BOTTOM, size is passed on as the start index itself. With h = 10 and size = 3, TOP
     * fills rows 0..6 from row 7.
     */
    public static void stretch(BufferedImage image, int x, int y, int w, int h,
            Side side, int size) {
        // A null side throws NullPointerException from the enum switch.
        switch (side) {
            case TOP:
                stretchUp(image, x, y, w, h, h - size - 1);
                break;
            case RIGHT:
                stretchRight(image, x, y, w, h, size);
                break;
            case BOTTOM:
                stretchDown(image, x, y, w, h, size);
                break;
            case LEFT:
                stretchLeft(image, x, y, w, h, w - size - 1);
                break;
        }
    }

    /**
     * Copies row start-1 down over rows start..h-1; start must be at least 1 so a source row
     * exists.
     */
    public static void stretchDown(BufferedImage image, int x, int y, int w, int h, int start) {
        if (start < h) {
            int[] pixels = image.getRGB(x, y, w, h, null, 0, w);
            int below = start * w;
            int above = below - w;
            int count = ((h - start) * w);
            // Copying runs forward with the source one row behind the target, so each row read was
            // just written and row start-1 spreads to every row below. With w = 2, h = 4, start =
            // 2: below = 4, above = 2, count = 4, and indexes 4..7 all end up copies of row 1.
            while (count > 0) {
                pixels[below++] = pixels[above++];
                --count;
            }
            image.setRGB(x, y, w, h, pixels, 0, w);
        }
    }

    /**
     * Copies column start+1 leftward over columns start..0 in every row, so start must be at most
     * w-2. Through stretch with w = 10, size = 3: start = 6, and column 7 fills columns 0..6.
     */
    public static void stretchLeft(BufferedImage image, int x, int y, int w, int h, int start) {
        if (start >= 0) {
            int[] pixels = image.getRGB(x, y, w, h, null, 0, w);
            for (int yoff = 0; yoff < h; yoff++) {
                int index = yoff * w + start;
                int pix = pixels[index + 1];
                // index steps left from column start to column 0, writing the same saved pixel.
                for (int xoff = start; xoff >= 0; xoff--) {
                    pixels[index--] = pix;
                }
            }
            image.setRGB(x, y, w, h, pixels, 0, w);
        }
    }

    /**
     * Mirror of stretchLeft: column start-1 fills columns start..w-1 in every row, so start must
     * be at least 1.
     */
    public static void stretchRight(BufferedImage image, int x, int y, int w, int h, int start) {
        if (start < w) {
            int[] pixels = image.getRGB(x, y, w, h, null, 0, w);
            for (int yoff = 0; yoff < h; yoff++) {
                int index = yoff * w + start;
                int pix = pixels[index - 1];
                for (int xoff = start; xoff < w; xoff++) {
                    pixels[index++] = pix;
                }
            }
            image.setRGB(x, y, w, h, pixels, 0, w);
        }
    }

    /**
     * Copies row start+1 upward over rows start..0, so start must be at most h-2.
     */
    public static void stretchUp(BufferedImage image, int x, int y, int w, int h, int start) {
        if (start >= 0) {
            int[] pixels = image.getRGB(x, y, w, h, null, 0, w);
            int above = (start+1) * w;
            int below = above + w;
            // Both indexes pre-decrement, so the first write puts the last pixel of row start+1
            // into the last pixel of row start; walking backward with the source one row below
            // makes the copied row spread to row 0. With w = 2, start = 1: above = 4, below = 6,
            // and indexes 3..0 receive indexes 5..2.
            while (above > 0) {
                pixels[--above] = pixels[--below];
            }
            image.setRGB(x, y, w, h, pixels, 0, w);
        }
    }

    private static BufferedImage copyAllPixels(BufferedImage src, BufferedImage dest) {
        // Both rasters must be backed by DataBufferByte or the cast throws ClassCastException; the
        // bytes are copied raw with no color conversion, so both images need the same layout and
        // dest's buffer must be at least as long as src's.
        byte[] srcbuff = ((DataBufferByte) src.getRaster().getDataBuffer()).getData();
        byte[] dstbuff = ((DataBufferByte) dest.getRaster().getDataBuffer()).getData();
        System.arraycopy(srcbuff, 0, dstbuff, 0, srcbuff.length);
        return dest;
    }

    private static BufferedImage copyPixBuf(BufferedImage src, int x, int y, int w, int h,
            BufferedImage dest, int destX, int destY) {
        byte[] srcbuff = ((DataBufferByte) src.getRaster().getDataBuffer()).getData();
        byte[] dstbuff = ((DataBufferByte) dest.getRaster().getDataBuffer()).getData();
        // Each copied run is w*4 bytes, four bytes per pixel; the source offset begins at the
        // start of the buffer and both offsets advance by one run per row.
        int twidth = w * 4;
        int dstOffset = destX + destY * w;
        int srcOffset = 0;
        for (int i = 0; i < h; i++) {
            System.arraycopy(srcbuff, srcOffset, dstbuff, dstOffset, twidth);
            dstOffset += twidth;
            srcOffset += twidth;
        }
        return dest;
    }

    public static BufferedImage convertToPng8(BufferedImage image, int x, int y, int w, int h) {
        byte[] red = new byte[256];
        byte[] grn = new byte[256];
        byte[] blu = new byte[256];
        byte[] alf = new byte[256];
        // Maps each distinct ARGB value to its palette index in order of first appearance; a
        // region whose pixels are blue, red, blue gets blue at index 0 and red at index 1.
        Map<Integer, Integer> colorsToIndexes = new HashMap<Integer, Integer>();
        int count = 0;
        int[] pixels = image.getRGB(x, y, w, h, null, 0, w);
        int end = w * h;

        for (int index = 0; index < end; index++) {
            int pixel = pixels[index];
            Integer pix = pixel;
            if (!colorsToIndexes.containsKey(pix)) {
                // The put happens before the size check, so the 257th distinct color is what
                // triggers the early return below.
                colorsToIndexes.put(pix, count);
                if (count >= 256) {
                    // Too many colors for an indexed palette; keep the region as is
                    return image.getSubimage(x, y, w, h);
                }
                // Each 32-bit ARGB value is split into its four bytes to fill the palette arrays
                // at the same index.
                alf[count] = (byte) ((pixel >> 24) & 0xff);
                red[count] = (byte) ((pixel >> 16) & 0xff);
                grn[count] = (byte) ((pixel >> 8) & 0xff);
                blu[count] = (byte) ((pixel) & 0xff);
                count++;
            }
        }
        // The palette has exactly count entries, one per distinct color found.
        IndexColorModel cm = new IndexColorModel(8, count, red, grn, blu, alf);

        BufferedImage png8 = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_INDEXED, cm);
        // setRGB on the indexed image maps each ARGB value through the palette, and every color in
        // the region already has an entry.
        return copyPix(image, x, y, w, h, png8);
    }

    public static BufferedImage convertToPng8(BufferedImage image) {
        return convertToPng8(image, 0, 0, image.getWidth(), image.getHeight());
    }

    ////////////////////////////////////////////////////////////////////
    // Initialize logging module
    ////////////////////////////////////////////////////////////////////
    private static final Logger _logger = SenchaLogManager.getLogger();

    ////////////////////////////////////////////////////////////////////
    // CSS Color Name parsing
    ////////////////////////////////////////////////////////////////////
    /**
     * Parse a CSS color into a int value.<br/> 
     * Colors can be name or hex values.<br/>
     * 000 = 000000<br/>
     * ff0000 = red
     */
    public static int parseColor(String color) {
        // Names are tried first with an exact, case-sensitive key; hyphenated and hyphen-free
        // forms both exist in the table.
        Integer value = _colorNames.get(color);
        if (value != null) {
            return value.intValue();
        }
        // The pattern accepts an optional '#' followed by any number of hex digits, so lengths
        // other than 3 or 6 also pass.
        Matcher m = _colorRe.matcher(color);
        if (!m.matches()) {
            throw new ExArg("Invalid color: {0}", color).raise();
        }
        String hex = m.group(1);
        // Three-digit shorthand doubles each digit: "f80" becomes "ff8800", giving 0xff8800.
        if (hex.length() == 3) {
            String r = hex.substring(0, 1);
            String g = hex.substring(1, 2);
            String b = hex.substring(2, 3);
            hex = r + r + g + g + b + b;
        }
        // The result carries no alpha byte, so "#ff0000" yields 0x00ff0000. Other lengths parse as
        // written: "ff" gives 255, while 8 digits starting at 8 or above, or more than 8 digits,
        // overflow int and Integer.parseInt throws NumberFormatException.
        return Integer.parseInt(hex, 16);
    }

    /**
     * Must be declared before the static block below, since static initializers run in textual
     * order and addColor writes into this map.
     */
    private static final Map<String, Integer> _colorNames
            = new HashMap<String, Integer>();

    private static void addColor(String name, int value) {
        _colorNames.put(name, value);
        // Also stores the name with hyphens removed, so "alice-blue" and "aliceblue" both resolve;
        // for names without hyphens the second put just repeats the first.
        _colorNames.put(name.replace("-", ""), value);
    }

    private static final Pattern _colorRe = Pattern.compile(
            "^\\#?([A-Fa-f0-9]+)$");

    static {
        // Table of CSS color names
        addColor("red", 0xff0000);
        // A later addColor with the same name replaces the value, so "green" ends up 0x008000 from
        // its second entry below, while the repeated "red" entries store the same value each time.
        addColor("green", 0x00ff00);
        addColor("red", 0xff0000);
        addColor("alice-blue", 0xf0f8ff);
        addColor("antique-white", 0xfaebd7);
        addColor("aqua", 0x00ffff);
        addColor("aquamarine", 0x7fffd4);
        addColor("azure", 0xf0ffff);
        addColor("beige", 0xf5f5dc);
        addColor("bisque", 0xffe4c4);
        addColor("black", 0x000000);
        addColor("blanche-dalmond", 0xffebcd);
        addColor("blue", 0x0000ff);
        addColor("blue-violet", 0x8a2be2);
        addColor("brown", 0xa52a2a);
        addColor("burly-wood", 0xdeb887);
        addColor("cadet-blue", 0x5f9ea0);
        addColor("chartreuse", 0x7fff00);
        addColor("chocolate", 0xd2691e);
        addColor("coral", 0xff7f50);
        addColor("cornflower-blue", 0x6495ed);
        addColor("corn-silk", 0xfff8dc);
        addColor("crimson", 0xdc143c);
        addColor("dark-blue", 0x00008b);
        addColor("dark-cyan", 0x008b8b);
        addColor("dark-goldenrod", 0xb8860b);
        addColor("dark-gray", 0xa9a9a9);
        addColor("dark-green", 0x006400);
        addColor("dark-khaki", 0xbdb76b);
        addColor("dark-magenta", 0x8b008b);
        addColor("dark-olive-green", 0x556b2f);
        addColor("dark-orange", 0xff8c00);
        addColor("dark-orchid", 0x9932cc);
        addColor("dark-red", 0x8b0000);
        addColor("dark-salmon", 0xe9967a);
        addColor("dark-sea-green", 0x8fbc8f);
        addColor("dark-slate-blue", 0x483d8b);
        addColor("dark-slate-gray", 0x2f4f4f);
        addColor("dark-turquoise", 0x00ced1);
        addColor("dark-violet", 0x9400d3);
        addColor("deep-pink", 0xff1493);
        addColor("deep-skyblue", 0x00bfff);
        addColor("dim-gray", 0x696969);
        addColor("dodger-blue", 0x1e90ff);
        addColor("fire-brick", 0xb22222);
        addColor("floral-white", 0xfffaf0);
        addColor("forest-green", 0x228b22);
        addColor("gainsboro", 0xdcdcdc);
        addColor("ghost-white", 0xf8f8ff);
        addColor("goldenrod", 0xdaa520);
        addColor("gray", 0x808080);
        addColor("green", 0x008000);
        addColor("green-yellow", 0xadff2f);
        addColor("honeydew", 0xf0fff0);
        addColor("hot-pink", 0xff69b4);
        addColor("indian-red", 0xcd5c5c);
        addColor("indigo", 0x4b0082);
        addColor("ivory", 0xfffff0);
        addColor("khaki", 0xf0e68c);
        addColor("lavender", 0xe6e6fa);
        addColor("lavender-blush", 0xfff0f5);
        addColor("lawn-green", 0x7cfc00);
        addColor("lemon-chiffon", 0xfffacd);
        addColor("light-blue", 0xadd8e6);
        addColor("light-coral", 0xf08080);
        addColor("light-cyan", 0xe0ffff);
        addColor("light-goldenrod-yellow", 0xfafad2);
        addColor("light-green", 0x90ee90);
        addColor("light-grey", 0xd3d3d3);
        addColor("light-pink", 0xffb6c1);
        addColor("light-salmon", 0xffa07a);
        addColor("light-sea-green", 0x20b2aa);
        addColor("light-skyblue", 0x87cefa);
        addColor("light-slate-gray", 0x778899);
        addColor("light-steel-blue", 0xb0c4de);
        addColor("light-yellow", 0xffffe0);
        addColor("lime", 0x00ff00);
        addColor("lime-green", 0x32cd32);
        addColor("linen", 0xfaf0e6);
        addColor("magenta", 0xff00ff);
        addColor("maroon", 0x800000);
        addColor("medium-aquamarine", 0x66cdaa);
        addColor("medium-blue", 0x0000cd);
        addColor("medium-orchid", 0xba55d3);
        addColor("medium-purple", 0x9370db);
        addColor("medium-sea-green", 0x3cb371);
        addColor("medium-slate-blue", 0x7b68ee);
        addColor("medium-spring-green", 0x00fa9a);
        addColor("medium-turquoise", 0x48d1cc);
        addColor("medium-violet-red", 0xc71585);
        addColor("midnight-blue", 0x191970);
        addColor("mint-cream", 0xf5fffa);
        addColor("misty-rose", 0xffe4e1);
        addColor("moccasin", 0xffe4b5);
        addColor("navajo-white", 0xffdead);
        addColor("navy", 0x000080);
        addColor("old-lace", 0xfdf5e6);
        addColor("olive", 0x808000);
        addColor("olivedrab", 0x6b8e23);
        addColor("orange", 0xffa500);
        addColor("orange-red", 0xff4500);
        addColor("orchid", 0xda70d6);
        addColor("pale-goldenrod", 0xeee8aa);
        addColor("pale-green", 0x98fb98);
        addColor("pale-turquoise", 0xafeeee);
        addColor("pale-violetred", 0xdb7093);
        addColor("papaya-whip", 0xffefd5);
        addColor("peach-puff", 0xffdab9);
        addColor("powder-blue", 0xb0e0e6);
        addColor("purple", 0x800080);
        addColor("red", 0xff0000);
        addColor("rosy-brown", 0xbc8f8f);
        addColor("royal-blue", 0x4169e1);
        addColor("saddle-brown", 0x8b4513);
        addColor("salmon", 0xfa8072);
        addColor("sandy-brown", 0xf4a460);
        addColor("sea-green", 0x2e8b57);
        addColor("sea-shell", 0xfff5ee);
        addColor("sienna", 0xa0522d);
        addColor("silver", 0xc0c0c0);
        addColor("sky-blue", 0x87ceeb);
        addColor("slate-blue", 0x6a5acd);
        addColor("slate-gray", 0x708090);
        addColor("spring-green", 0x00ff7f);
        addColor("steel-blue", 0x4682b4);
        addColor("teal", 0x008080);
        addColor("thistle", 0xd8bfd8);
        addColor("tomato", 0xff6347);
        addColor("turquoise", 0x40e0d0);
        addColor("violet", 0xee82ee);
        addColor("wheat", 0xf5deb3);
        addColor("white", 0xffffff);
        addColor("whitesmoke", 0xf5f5f5);
        addColor("yellow", 0xffff00);
        // Last entry of the table; parseColor resolves only names added in this block, in their
        // hyphenated or hyphen-free form, and anything else must match the hex pattern.
        addColor("yellow-green", 0x9acd32);
    }
}
