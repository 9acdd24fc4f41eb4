import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;

public class TextureTest {
    private static final int BACKGROUND = 0x123456;
    /** Red, green and blue at full strength, as a texel keeps them at brightness 0.5. */
    private static final int RED = 0xf80000;
    private static final int GREEN = 0x00f800;
    private static final int BLUE = 0x0000ff;

    private int[] dest;

    @Before
    public void reset() {
        Rasteriser.smallTextures = true;
        Rasteriser.clipColumns = true;
        Rasteriser.translucency = 0;
        // A failed load keeps what the slot held, so earlier tests' textures are cleared.
        Arrays.fill(Rasteriser.textures, null);
        Rasteriser.releaseTexturePool();
        Rasteriser.allocateTexturePool();
        dest = Fixtures.target(64, 64);
    }

    /** A full-size image whose left half is palette index left and right half index right. */
    private static byte[] halves(int size, int[] palette, int left, int right) throws IOException {
        return Fixtures.image(size, size, palette, 0, 0, size, size, (x, y) -> x < size / 2 ? left : right);
    }

    /**
     * Fills the framebuffer with BACKGROUND and draws the texture over all of it: the texture plane
     * lies at depth 512, where a unit is a pixel, and spans the 64x64 framebuffer.
     */
    private int[] drawTexture(int textureId) {
        Arrays.fill(dest, BACKGROUND);
        Rasteriser.drawTexturedTriangle(0, 0, 128, 0, 128, 0, 0, 0, 0,
                -32, 32, -32, -32, -32, 32, 512, 512, 512, textureId);
        return dest;
    }

    /** The colours drawn in the middle of the left and of the right half. */
    private int[] leftAndRight(int textureId) {
        int[] pixels = drawTexture(textureId);
        return new int[] {pixels[16 + 32 * 64], pixels[48 + 32 * 64]};
    }

    @Test
    public void colourTableAndTexturePalettes() throws IOException {
        Rasteriser.loadTextures(Fixtures.archive(Map.of(
                "0", halves(64, new int[] {0, 0x000100}, 1, 1))));
        Rasteriser.setBrightness(0.6);
        int[] table = Rasteriser.hslToRgb;
        // Hue 0, saturation 7, lightness 64 is a strong red; lightness 0 is black, stored as 1.
        int red = table[7 << 7 | 64];
        assertTrue((red >> 16) > (red >> 8 & 0xff) && (red >> 16) > (red & 0xff));
        assertEquals(1, table[0]);
        assertEquals(0, Arrays.stream(table).filter(rgb -> rgb == 0).count());
        Rasteriser.setBrightness(0.9);
        // A larger gamma darkens.
        assertTrue((Rasteriser.hslToRgb[7 << 7 | 64] >> 16) < (red >> 16));
        // Palette index 1 turns black under this gamma, and becomes 1: opaque, not transparent.
        assertEquals(1, drawTexture(0)[32 + 32 * 64]);
    }

    @Test
    public void loadingPadsHalvesAndSkipsBrokenEntries() throws IOException {
        Map<String, byte[]> entries = new HashMap<>();
        // 64x64 stored as 16x8 at (8, 4).
        entries.put("0", Fixtures.image(64, 64, new int[] {0, 0xff0000}, 8, 4, 16, 8, (x, y) -> 1 + x % 2));
        byte[] whole = Fixtures.image(64, 64, new int[] {0}, 0, 0, 64, 64, (x, y) -> 0);
        entries.put("1", Arrays.copyOf(whole, whole.length - 1));
        // "2" is missing. "3" is 128x128 stored as 100x90 at (10, 20).
        entries.put("3", Fixtures.image(128, 128, new int[] {0}, 10, 20, 100, 90, (x, y) -> 1 + (x + y) % 5));
        Rasteriser.loadTextures(Fixtures.archive(entries));
        IndexedImage[] textures = Rasteriser.textures;

        assertEquals(64, textures[0].width);
        byte[] padded = textures[0].pixels;
        assertEquals(4096, padded.length);
        assertEquals(1, padded[8 + 4 * 64]);
        assertEquals(2, padded[23 + 11 * 64]);
        assertEquals(0, padded[7 + 4 * 64] + padded[24 + 11 * 64] + padded[8 + 12 * 64] + padded[8 + 3 * 64]);

        assertNull(textures[1]);
        assertNull(textures[2]);

        assertEquals(64, textures[3].width);
        byte[] halved = textures[3].pixels;
        assertEquals(4096, halved.length);
        // (x, y) is the full image's (2x, 2y), which is the stored part's (2x - 10, 2y - 20).
        assertEquals(1, halved[5 + 10 * 64]);
        assertEquals(1 + (2 + 2) % 5, halved[6 + 11 * 64]);
        assertEquals(1 + (98 + 88) % 5, halved[54 + 54 * 64]);
        assertEquals(0, halved[4 + 10 * 64] + halved[5 + 9 * 64] + halved[55 + 54 * 64] + halved[54 + 55 * 64]);
    }

    @Test
    public void texturedTriangleInBothLayouts() throws IOException {
        Archive archive = Fixtures.archive(Map.of(
                "0", halves(64, new int[] {0, 0xff0000}, 0, 1),
                "2", halves(128, new int[] {0x00ff00, 0x0000ff}, 0, 1),
                "24", halves(64, new int[] {0, 0xff0000}, 0, 1)));
        for (boolean small : new boolean[] {true, false}) {
            Rasteriser.smallTextures = small;
            Rasteriser.releaseTexturePool();
            Rasteriser.allocateTexturePool();
            Rasteriser.loadTextures(archive);
            Rasteriser.setBrightness(0.5);
            // Colour 0 leaves the background; the opaque texture covers it.
            assertEquals("64x64 layout " + small, Arrays.toString(new int[] {BACKGROUND, RED}),
                    Arrays.toString(leftAndRight(0)));
            assertEquals("64x64 layout " + small, Arrays.toString(new int[] {GREEN, BLUE}),
                    Arrays.toString(leftAndRight(2)));
            // Id 1 is drawn with texture 24's texels, and its colour 0 too leaves the background.
            assertEquals("64x64 layout " + small, Arrays.toString(new int[] {BACKGROUND, RED}),
                    Arrays.toString(leftAndRight(1)));
        }
    }

    @Test
    public void poolRebuildsOnReleaseAndEvictsTheLeastRecentlyUsed() throws IOException {
        Map<String, byte[]> entries = new HashMap<>();
        for (int id = 0; id < 22; id++)
            entries.put(String.valueOf(id), halves(64, new int[] {0, 0xff0000, 0x0000ff}, 1, 1));
        Rasteriser.loadTextures(Fixtures.archive(entries));
        Rasteriser.setBrightness(0.5);
        IndexedImage[] textures = Rasteriser.textures;
        // Twenty textures take all twenty buffers (id 1 is drawn as 24, so it is left out).
        for (int id = 0; id < 21; id++)
            if (id != 1)
                drawTexture(id);
        drawTexture(0);
        // Texels are rebuilt from the image only when a texture gets a buffer again.
        Arrays.fill(textures[0].pixels, (byte) 2);
        Arrays.fill(textures[2].pixels, (byte) 2);
        // A second call keeps the pool and what it holds.
        Rasteriser.allocateTexturePool();
        // No buffer is free: texture 2, the least recently used, gives up its own.
        drawTexture(21);
        assertEquals(RED, leftAndRight(0)[1]);
        assertEquals(BLUE, leftAndRight(2)[1]);
        Rasteriser.releaseTexture(0);
        assertEquals(BLUE, leftAndRight(0)[1]);
    }

    @Test
    public void averageColourIsCachedAndNeverZero() throws IOException {
        Rasteriser.loadTextures(Fixtures.archive(Map.of(
                "0", halves(64, new int[] {0xff0000, 0}, 0, 1),
                "2", halves(64, new int[] {0}, 0, 0))));
        Rasteriser.setBrightness(0.5);
        // Red 255 and 0 average 127, and 127 / 256 to the power 1.4, times 256, is 95.
        assertEquals(0x5f0000, Rasteriser.getAverageTextureColor(0));
        assertEquals(1, Rasteriser.getAverageTextureColor(2));
        Rasteriser.setBrightness(0.9);
        assertEquals(0x5f0000, Rasteriser.getAverageTextureColor(0));
    }
}
