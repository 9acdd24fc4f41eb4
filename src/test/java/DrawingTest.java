/*
 * Checks the rasteriser's scanline fill on small framebuffers made by Fixtures.target: the row
 * table and origin, row and column clipping, Gouraud shading in blocks or per pixel, independence
 * from vertex order, and translucent blending. Each drawing call takes the three y coordinates,
 * then the three x coordinates, then the colour. The Rasteriser flags are static and outlive a
 * test, so reset restores them before every test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;

public class DrawingTest {
    @Before
    public void reset() {
        Rasteriser.clipColumns = false;
        Rasteriser.shadeInBlocks = true;
        Rasteriser.translucency = 0;
    }

    @Test
    public void rowTableFromTargetOrExplicitSize() {
        Fixtures.target(10, 7);
        // A 10x7 target gives one offset per row, each a multiple of the width, and the origin at
        // half of each size rounded down (10 / 2 = 5, 7 / 2 = 3).
        assertArrayEquals(new int[] {0, 10, 20, 30, 40, 50, 60}, Rasteriser.rowOffsets);
        assertEquals(5, Rasteriser.originX);
        assertEquals(3, Rasteriser.originY);

        // The explicit size replaces the target's, so 6x3 gives three rows and origin (3, 1).
        Rasteriser.buildRowOffsets(6, 3);
        assertArrayEquals(new int[] {0, 6, 12}, Rasteriser.rowOffsets);
        assertEquals(3, Rasteriser.originX);
        assertEquals(1, Rasteriser.originY);
    }

    @Test
    public void flatTriangleIsClippedToRowsAndColumns() {
        int[] dest = Fixtures.target(8, 8);
        DrawingTarget.clipBottom = 6;
        DrawingTarget.clipRight = 5;
        Rasteriser.clipColumns = true;
        // Covers the whole framebuffer and more on every side.
        Rasteriser.drawFlatTriangle(-20, -20, 40, -20, 40, -20, 0xabcdef);
        // Only pixels with y below clipBottom 6 and x below clipRight 5 are filled; the rest keep
        // 0.
        for (int y = 0; y < 8; y++)
            for (int x = 0; x < 8; x++)
                assertEquals(x + "," + y, y < 6 && x < 5 ? 0xabcdef : 0, dest[x + y * 8]);
    }

    @Test
    public void gouraudRowInBlocksOrPerPixel() {
        Rasteriser.setBrightness(0.5);
        // Read after setBrightness, since the expected colours come from the table it sets.
        int[] table = Rasteriser.hslToRgb;
        int c0 = 0x1420;
        for (boolean blocks : new boolean[] {true, false}) {
            Rasteriser.shadeInBlocks = blocks;
            int[] dest = Fixtures.target(32, 32);
            // Row 0 runs from colour c0 at x 0 to c0 + 64 at x 32.
            Rasteriser.drawGouraudTriangle(0, 0, 32, 0, 32, 0, c0, c0 + 64, c0);
            // Per pixel the index rises by 64 / 32 = 2 a column. In blocks, every 4 columns share
            // the index at the block's start, so x 5 reads c0 + 8.
            for (int x = 0; x < 32; x++)
                assertEquals("x " + x, table[blocks ? c0 + 8 * (x / 4) : c0 + 2 * x], dest[x]);
        }
    }

    @Test
    public void gouraudLeftClipKeepsTheGradient() {
        Rasteriser.setBrightness(0.5);
        int[] table = Rasteriser.hslToRgb;
        int c0 = 0x1420;
        Rasteriser.clipColumns = true;
        for (boolean blocks : new boolean[] {true, false}) {
            Rasteriser.shadeInBlocks = blocks;
            int[] dest = Fixtures.target(32, 32);
            // The same gradient as above, starting 8 columns left of the framebuffer.
            Rasteriser.drawGouraudTriangle(0, 0, 32, -8, 24, -8, c0, c0 + 64, c0);
            // Clipped columns still advance the gradient. Framebuffer x 0 is triangle x 8, so per
            // pixel it reads c0 + 16, and blocks count on from there.
            for (int x = 0; x < 24; x++)
                assertEquals("x " + x, table[blocks ? c0 + 16 + 8 * (x / 4) : c0 + 2 * (x + 8)], dest[x]);
        }
    }

    @Test
    public void anyVertexOrderFillsTheSamePixels() {
        Rasteriser.setBrightness(0.5);
        int color = 0x2345;
        // All six vertex permutations must give the first order's flat pixels exactly. A
        // one-colour Gouraud triangle must cover the same pixels with hslToRgb[color].
        int[][] orders = {{0, 1, 2}, {1, 2, 0}, {2, 0, 1}, {0, 2, 1}, {2, 1, 0}, {1, 0, 2}};
        int[] xs = {1, 14, 4};
        int[] ys = {1, 5, 13};
        int[] firstFlat = null;
        for (int[] o : orders) {
            int[] flat = Fixtures.target(16, 16);
            Rasteriser.drawFlatTriangle(ys[o[0]], ys[o[1]], ys[o[2]], xs[o[0]], xs[o[1]], xs[o[2]], 0xffffff);
            int[] gouraud = Fixtures.target(16, 16);
            Rasteriser.drawGouraudTriangle(ys[o[0]], ys[o[1]], ys[o[2]], xs[o[0]], xs[o[1]], xs[o[2]],
                    color, color, color);
            if (firstFlat == null)
                firstFlat = flat;
            assertArrayEquals(Arrays.toString(o), firstFlat, flat);
            for (int p = 0; p < flat.length; p++)
                assertEquals(flat[p] == 0 ? 0 : Rasteriser.hslToRgb[color], gouraud[p]);
        }
        // (5, 5) lies inside the triangle, so an empty fill cannot pass.
        assertEquals(0xffffff, firstFlat[5 + 5 * 16]);
    }

    @Test
    public void translucentSpansBlendWithThePixelTheyWrite() {
        Rasteriser.setBrightness(0.5);
        Rasteriser.clipColumns = true;
        // At 128 a span halves the pixel it covers, so 0xfefefe becomes 0x7f7f7f and black stays
        // 0.
        Rasteriser.translucency = 128;
        for (boolean blocks : new boolean[] {true, false}) {
            Rasteriser.shadeInBlocks = blocks;
            // 6 wide, so spans end in a part block; columns 0-2 black, 3-5 near white.
            int[] dest = Fixtures.target(6, 4);
            for (int p = 0; p < dest.length; p++)
                dest[p] = p % 6 < 3 ? 0 : 0xfefefe;
            // Black flat spans over rows 0-1, and Gouraud spans of colour 0 (0x000001) over rows 2-3.
            Rasteriser.drawFlatTriangle(0, 0, 2, 0, 6, 0, 0);
            Rasteriser.drawFlatTriangle(0, 2, 2, 6, 6, 0, 0);
            Rasteriser.drawGouraudTriangle(2, 2, 4, 0, 6, 6, 0, 0, 0);
            Rasteriser.drawGouraudTriangle(2, 4, 4, 0, 0, 6, 0, 0, 0);
            // Both span kinds must blend every pixel, including the 2-pixel part block at the end
            // of each 6-wide row.
            for (int p = 0; p < dest.length; p++)
                assertEquals("pixel " + p, p % 6 < 3 ? 0 : 0x7f7f7f, dest[p]);
        }
    }
}
