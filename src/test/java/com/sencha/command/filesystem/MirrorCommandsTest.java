/*
 * Writes a 4x1 ARGB PNG with one red pixel at x=0 and runs the two "fs mirror" commands on it,
 * reading each output back with ImageUtil. The image test expects the whole row flipped; the
 * sprite test expects a flip inside each cell of a 2x1 grid.
 */
package com.sencha.command.filesystem;

import static org.junit.Assert.assertEquals;

import com.sencha.cli.Arguments;
import com.sencha.command.SenchaRunner;
import com.sencha.util.ImageUtil;

import java.awt.image.BufferedImage;
import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * "fs mirror image" and "fs mirror sprite" on a made PNG.
 */
public class MirrorCommandsTest {

    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    /**
     * Opaque ARGB values: alpha ff with full red or full blue.
     */
    private static final int RED = 0xffff0000, BLUE = 0xff0000ff;

    /** 4x1: red at the far left, blue elsewhere. */
    private File made() {
        BufferedImage img = new BufferedImage(4, 1, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < 4; x++) {
            img.setRGB(x, 0, x == 0 ? RED : BLUE);
        }
        File f = new File(_tmp.getRoot(), "in.png");
        ImageUtil.save(img, f);
        return f;
    }

    @Test
    public void imageIsFlippedWhole() {
        // The out folder is never created here, so the command has to make it.
        File out = new File(_tmp.getRoot(), "out/in-rtl.png");
        SenchaRunner.run(new Arguments("fs", "mirror", "image", made().getPath(), out.getPath()));
        BufferedImage img = ImageUtil.load(out);
        // Flipping four pixels maps x to 3 - x, so red moves from 0 to 3 and x=0 takes the blue
        // from x=3.
        assertEquals(RED, img.getRGB(3, 0));
        assertEquals(BLUE, img.getRGB(0, 0));
    }

    @Test
    public void spriteCellsAreFlippedInPlace() {
        File out = new File(_tmp.getRoot(), "sprite-rtl.png");
        // Two columns and one row split the 4-pixel row into two 2-pixel cells, x 0 to 1 and x 2
        // to 3.
        SenchaRunner.run(new Arguments("fs", "mirror", "sprite", "-columns", "2", "-rows", "1",
            made().getPath(), out.getPath()));
        BufferedImage img = ImageUtil.load(out);
        // the left cell (red, blue) becomes (blue, red); the right cell stays blue
        assertEquals(BLUE, img.getRGB(0, 0));
        assertEquals(RED, img.getRGB(1, 0));
        // x=2 is checked against the whole-image flip, which would have put red at x=3 and blue at
        // x=2 too, so only x=0 and x=1 tell the two modes apart.
        assertEquals(BLUE, img.getRGB(2, 0));
    }
}
