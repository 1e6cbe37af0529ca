/*
 * Checks the slicer. A manifest places widgets in one theme image by box, border and corner
 * radius. audit counts manifest problems, and perform cuts out each named slice and hands it to a
 * writer that saves it as a PNG under the output folder. The sizes checked follow from a 40x30 box
 * with border 2 and radius 4 on every side.
 */
package com.sencha.tools.slicer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sencha.util.FileUtil;
import com.sencha.util.ImagePool;
import com.sencha.util.ImageUtil;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Slices a made widget image (40x30, border 2, radius 4) as "fs slice" does.
 */
public class ModelTest {

    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    /**
     * The format arguments are the widget id, the box's x offset and the inner slices map.
     */
    private static final String WIDGET =
        "{\"id\":\"%s\",\"box\":{\"x\":%d,\"y\":0,\"w\":40,\"h\":30},\"border\":{\"t\":2,\"r\":2,\"b\":2,\"l\":2},"
        + "\"radius\":{\"tl\":4,\"tr\":4,\"br\":4,\"bl\":4},\"slices\":{%s}}";

    /**
     * Wraps the widget JSON strings in a format 2.0 manifest written to one file in the temporary
     * root; a second call overwrites that file.
     */
    private File manifest(String... widgets) {
        File f = new File(_tmp.getRoot(), "manifest.json");
        FileUtil.writeFile(f, "{\"format\":\"2.0\",\"widgets\":[" + String.join(",", widgets) + "]}");
        return f;
    }

    private BufferedImage image() {
        // 80 pixels wide leaves room for a widget box at x 40; only the left 40x30 is painted.
        BufferedImage img = new BufferedImage(80, 30, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.BLUE);
        // An arc of 8 matches the manifest's corner radius of 4; the white fill from 2 to 37
        // across and 2 to 27 down leaves a 2-pixel blue border around a 36x26 inside.
        g.fillRoundRect(0, 0, 40, 30, 8, 8);
        g.setColor(Color.WHITE);
        g.fillRect(2, 2, 36, 26);
        g.dispose();
        return img;
    }

    private BufferedImage load(File out, String name) {
        File f = new File(out, name);
        // The assertion message carries the file name if the writer did not save it.
        assertTrue(name + " written", f.isFile());
        return ImageUtil.load(f);
    }

    @Test
    public void slicesCornersSidesAndBackground() throws Exception {
        File png = new File(_tmp.getRoot(), "theme.png");
        ImageUtil.save(image(), png);
        Model.Manifest m = Model.Manifest.load(manifest(String.format(WIDGET, "btn", 0,
            "\"corners\":\"btn/corners\",\"sides\":\"btn/sides\",\"bg\":\"btn/bg\"")));
        // The single widget passes audit with zero problems.
        assertEquals(0, m.audit(new Model.LoggingAuditor(false)));

        File out = _tmp.newFolder("out");
        Operation.DefaultWriter writer = new Operation.DefaultWriter();
        writer.setOutDir(out);
        writer.setFormat("png");
        BufferedImage source = ImageUtil.load(png);
        ImagePool scratch = new ImagePool();
        // The pool makes scratch images of the same type as the loaded source.
        scratch.setImageType(source.getType());
        m.perform(scratch, source, writer);
        // One file is saved per named slice: corners, sides and bg.
        assertEquals(3, writer.getSaveCount());

        // frame = max(border, radius) = 4: corners are six 4x4 cells in a column
        BufferedImage corners = load(out, "btn/corners.png");
        assertEquals(4, corners.getWidth());
        assertEquals(24, corners.getHeight());
        // sides: left and right bands, 4 wide, box height less both frames
        BufferedImage sides = load(out, "btn/sides.png");
        assertEquals(8, sides.getWidth());
        // Width is 4 + 4 = 8, and height is 30 - 2 * 4 = 22.
        assertEquals(22, sides.getHeight());
        // background: one column between the top and bottom borders, the inside colour
        BufferedImage bg = load(out, "btn/bg.png");
        assertEquals(1, bg.getWidth());
        // Height is 30 less the 2 + 2 border rows, which gives 26; row 10 lies inside the white
        // fill.
        assertEquals(26, bg.getHeight());
        assertEquals(Color.WHITE.getRGB(), bg.getRGB(0, 10));
        // the top-left corner cell starts with the widget's own top-left pixel
        assertEquals(source.getRGB(0, 0), corners.getRGB(0, 8));
    }

    @Test
    public void stretchTopKeepsTheBandsFirstRow() throws Exception {
        BufferedImage source = image();
        // A red pixel at the top of the left band, on row 4, the first row below the 4-pixel
        // frame.
        source.setRGB(0, 4, Color.RED.getRGB());
        Model.Manifest m = Model.Manifest.load(manifest(String.format(WIDGET, "s", 0, "\"sides\":\"s/sides\"")
            .replace("\"slices\"", "\"stretch\":\"top\",\"slices\"")));
        File out = _tmp.newFolder("out");
        Operation.DefaultWriter writer = new Operation.DefaultWriter();
        writer.setOutDir(out);
        writer.setFormat("png");
        m.perform(new ImagePool(), source, writer);
        // the band (rows 4..25) ends the cell and the rows above repeat its first row
        assertEquals(Color.RED.getRGB(), load(out, "s/sides.png").getRGB(0, 0));
    }

    @Test
    public void gradientWithoutStretchOrSlicesSlicesNothing() {
        Model.Manifest m = Model.Manifest.load(manifest(String.format(WIDGET, "g", 0, "")
            .replace("\"slices\"", "\"gradient\":\"top\",\"slices\"")));
        Operation.DefaultWriter writer = new Operation.DefaultWriter();
        // The writer has no output folder set; with a gradient and no slices, nothing is saved.
        m.perform(new ImagePool(), image(), writer);
        assertEquals(0, writer.getSaveCount());
    }

    @Test
    public void twoWidgetsOnOneImagePathConflict() {
        Model.Manifest m = Model.Manifest.load(manifest(
            String.format(WIDGET, "a", 0, "\"corners\":\"same\""),
            String.format(WIDGET, "b", 40, "\"corners\":\"same\"")));
        // Both widgets write their corners to the same path, same, and audit counts that as one
        // problem.
        assertEquals(1, m.audit(new Model.LoggingAuditor(true)));
    }
}
