/**
 * Software triangle rasteriser: flat, Gouraud and perspective-textured triangles are filled row by
 * row into DrawingTarget.pixels. All state is static and shared by every caller. Rows are clipped
 * to [0, DrawingTarget.clipBottom), and columns to [0, DrawingTarget.clipRight) when clipColumns
 * is set.
 */
final class Rasteriser extends DrawingTarget {
    /**
     * Selects the 64x64 texture layout (4096 texels per shade level) when true and 128x128 (16384
     * per level) when false. allocateTexturePool, getTexturePixels and drawTexturedScanline must all
     * see the same value, or buffer sizes and texel indexing disagree.
     */
    public static boolean smallTextures = true;

    /**
     * When set, each scanline clamps its columns to [0, clipRight). When clear, the caller must
     * supply spans that already lie inside the row.
     */
    static boolean clipColumns;
    /**
     * Set by drawTexturedTriangle for each triangle from textureTransparent. It lets the scanline
     * skip the per-texel zero test when the texture has no zero texels.
     */
    private static boolean textureOpaque;
    /**
     * When true, drawGouraudScanline looks up one hslToRgb colour per group of four pixels and
     * advances the colour once per group. When false it looks up and steps the colour for every
     * pixel, with one division per row.
     */
    public static boolean shadeInBlocks = true;

    /**
     * Blend weight, out of 256, given to the colour already in the framebuffer by the flat and
     * Gouraud scanlines; 0 writes the new colour outright. The textured scanline never reads it.
     * For example 64 keeps 64/256 of the old pixel and takes 192/256 of the new colour.
     */
    public static int translucency;
    /**
     * Horizontal origin for texture-plane evaluation: half the width given to buildRowOffsets.
     */
    public static int originX;
    /**
     * Vertical origin for texture-plane evaluation: half the height given to buildRowOffsets.
     */
    public static int originY;

    /**
     * reciprocalTable[n] is 32768 / n for n from 1 to 511, and index 0 is left at 0. The unclipped
     * scanlines multiply a span's colour or shade change by it and shift, so a per-group step
     * costs no division: reciprocalTable[4] is 8192.
     */
    private static int[] reciprocalTable = new int[512];
    /**
     * reciprocal16Table[n] is 65536 / n, and index 0 stays 0.
     */
    public static int[] reciprocal16Table = new int[2048];
    /**
     * Sine and cosine of i * 2π / 2048 scaled by 65536, so 2048 entries make one full turn.
     */
    public static int[] sineTable = new int[2048];
    /**
     * Filled by the same loop as sineTable with the same angle per index, so index 512 is a
     * quarter turn in both tables.
     */
    public static int[] cosineTable = new int[2048];

    /**
     * Start offset of each row in the framebuffer (row * stride). Triangle code indexes it with
     * the clipped top y, so it needs at least clipBottom entries.
     */
    public static int rowOffsets[];
    /**
     * Number of ids whose load succeeded in loadTextures. getTexturePixels only searches ids below
     * this count when it must evict a buffer.
     */
    private static int loadedTextures;
    /**
     * Indexed by texture id. An entry is null before loading and stays null if construction fails,
     * and setBrightness skips null entries.
     */
    public static IndexedImage textures[] = new IndexedImage[50];
    /**
     * Recomputed by getTexturePixels each time a texture's buffer is filled: true when any
     * base-level texel masks to zero.
     */
    private static boolean[] textureTransparent = new boolean[50];
    /**
     * Cache for getAverageTextureColor. A value of 0 means not yet computed, which is why that
     * method turns a zero result into 1.
     */
    private static int[] textureAverages = new int[50];
    /**
     * Count of buffers on the freeBuffers stack. The pool and textureBuffers together never hold
     * more than the 20 buffers allocated in allocateTexturePool.
     */
    private static int freeBufferCount;
    /**
     * Stack of unused texel buffers, with its top at freeBufferCount - 1. Each buffer holds four
     * shade levels of one texture: 16384 ints for 64x64 textures and 65536 for 128x128.
     */
    private static int freeBuffers[][];
    /**
     * For each texture id, the pooled buffer now holding its shaded texels, or null when they must
     * be rebuilt on next use.
     */
    private static int[][] textureBuffers = new int[50][];
    /**
     * Value of textureClock at each texture's last use. The smallest value marks the least
     * recently used buffer to evict.
     */
    public static int textureLastUsed[] = new int[50];
    /**
     * Use counter stamped into textureLastUsed by getTexturePixels and advanced on every call, hit
     * or miss.
     */
    public static int textureClock;
    /**
     * 65536 RGB colours built by setBrightness. A 16-bit colour index packs hue in its top 6 bits,
     * saturation in the next 3 and lightness in the low 7: index 960 is hue 0, saturation 7,
     * lightness 64. No entry is 0.
     */
    public static int[] hslToRgb = new int[65536];
    /**
     * Gamma-corrected copy of each texture's palette, rebuilt by setBrightness whenever the
     * brightness changes.
     */
    private static int[][] texturePalettes = new int[50][];

    // Reciprocal and sine/cosine lookup tables
    static {
        // Starts at 1 to avoid dividing by zero, so index 0 keeps its default 0.
        // reciprocalTable[3] is 10922, the integer part of 32768 / 3.
        for (int i = 1; i < 512; i++)
            reciprocalTable[i] = 32768 / i;
        // Same pattern at twice the scale: reciprocal16Table[3] is 21845.
        for (int i = 1; i < 2048; i++)
            reciprocal16Table[i] = 65536 / i;
        // Both tables use one angle per index, so cosineTable[i] matches sineTable[(i + 512) &
        // 2047] apart from floating-point rounding and the truncating cast.
        for (int i = 0; i < 2048; i++) {
            // The cast truncates toward zero, so no entry is larger in magnitude than the exact
            // scaled value.
            sineTable[i] = (int) (65536D * Math.sin(i * 0.0030679615D));
            cosineTable[i] = (int) (65536D * Math.cos(i * 0.0030679615D));
        }
    }

    /**
     * Nulls the shared tables so their memory can be reclaimed. reciprocalTable, sineTable and
     * cosineTable are only filled by the static initialiser, and the other arrays here only by
     * their field initialisers, so they stay null afterwards. buildRowOffsets can rebuild
     * rowOffsets, but nothing here rebuilds the rest. reciprocal16Table and the scalar settings
     * are left as they are.
     */
    public static final void dropTables() {
        reciprocalTable = null;
        sineTable = null;
        cosineTable = null;
        rowOffsets = null;
        textures = null;
        textureTransparent = null;
        textureAverages = null;
        freeBuffers = null;
        textureBuffers = null;
        textureLastUsed = null;
        hslToRgb = null;
        texturePalettes = null;
    }

    /**
     * Builds the row offset table for the current DrawingTarget, using its width as the row
     * stride and its height as the row count. It also sets the texture-plane origin to the
     * centre.
     */
    public static final void buildRowOffsets() {
        // Sized by height alone. Triangle code indexes it with a top row already clamped below
        // clipBottom, so clipBottom must not exceed height.
        rowOffsets = new int[DrawingTarget.height];
        // Each entry is the index of the row's first pixel: with a width of 512, row 3 starts at
        // 1536.
        for (int i = 0; i < DrawingTarget.height; i++)
            rowOffsets[i] = DrawingTarget.width * i;
        // Integer halves, so a width of 765 gives originX 382. The textured triangle and scanline
        // subtract these from screen y and x before they evaluate the texture plane.
        originX = DrawingTarget.width / 2;
        originY = DrawingTarget.height / 2;
    }

    /**
     * Same as buildRowOffsets() but for an explicit size. width must equal the stride the triangle
     * code adds per row (DrawingTarget.width), or rows land in the wrong place.
     */
    public static final void buildRowOffsets(int width, int height) {
        // Same sizing rule as buildRowOffsets(): clipBottom must not exceed height, or the
        // triangle code reads past the table.
        rowOffsets = new int[height];
        for (int i = 0; i < height; i++)
            rowOffsets[i] = width * i;
        // Odd sizes round down: 512 by 333 gives an origin of (256, 166).
        originX = width / 2;
        originY = height / 2;
    }

    /**
     * Releases the buffer pool and every cached texture buffer. allocateTexturePool will allocate a
     * fresh pool on its next call.
     */
    public static final void releaseTexturePool() {
        // A null freeBuffers is what allocateTexturePool tests. freeBufferCount keeps its old
        // value here and is reset there.
        freeBuffers = null;
        // Buffers held by textures belong to the old pool, so they are dropped too, and each
        // texture is rebuilt in a new buffer on its next use.
        for (int i = 0; i < 50; i++)
            textureBuffers[i] = null;
    }

    /**
     * Allocates the texture buffer pool once. Later calls do nothing until releaseTexturePool clears
     * it.
     */
    public static final void allocateTexturePool() {
        // Only a null pool triggers allocation, so a change to smallTextures reaches buffer sizes
        // only after releaseTexturePool has run.
        if (freeBuffers == null) {
            // 20 buffers are shared by up to 50 textures. When all are taken, getTexturePixels
            // evicts the least recently used one.
            freeBufferCount = 20;
            // 64 x 64 texels x 4 shade levels is 16384 ints; 128 x 128 x 4 is 65536.
            if (smallTextures)
                freeBuffers = new int[freeBufferCount][16384];
            else
                freeBuffers = new int[freeBufferCount][65536];

            // Slots are cleared so that no texture keeps a buffer from outside this pool, which
            // keeps the total at 20.
            for (int i = 0; i < 50; i++)
                textureBuffers[i] = null;

        }
    }

    /**
     * Loads texture ids 0 to 49 from archive under the names "0" to "49". A failure on one id is
     * swallowed so the rest still load, and that id does not add to loadedTextures.
     */
    public static final void loadTextures(Archive archive) {
        // Reset first, so a reload counts only the ids that succeed this time.
        loadedTextures = 0;
        for (int i = 0; i < 50; i++)
            try {
                // The archive entry name is the decimal id, so id 7 is read from "7". textures[i]
                // is assigned before halve or pad runs, so it keeps the new image even if one of
                // them throws.
                textures[i] = new IndexedImage(archive, String.valueOf(i), 0);
                // Which of halve or pad runs depends on smallTextures and on fullWidth being 128.
                if (smallTextures && textures[i].fullWidth == 128)
                    textures[i].halve();
                else
                    textures[i].pad();
                // Reached only when construction and halve or pad all succeed; an exception in any
                // of them skips the count.
                loadedTextures++;
            } catch (Exception e) {}
    }

    /**
     * Returns the texture's average colour after gamma 1.4, computed once and cached.
     * texturePalettes[textureId] must already be built by setBrightness and must be non-empty,
     * because its length is the divisor.
     */
    public static final int getAverageTextureColor(int textureId) {
        // A cached value is never 0 because of the substitution below, so 0 reliably means not yet
        // computed.
        if (textureAverages[textureId] != 0)
            return textureAverages[textureId];
        int red = 0;
        int green = 0;
        int blue = 0;
        // The palette length is the divisor, so each palette entry weighs the same however many
        // texels use it.
        int count = texturePalettes[textureId].length;
        for (int c = 0; c < count; c++) {
            // Each channel byte is summed separately, so the channels never carry into each other.
            red += texturePalettes[textureId][c] >> 16 & 0xff;
            green += texturePalettes[textureId][c] >> 8 & 0xff;
            blue += texturePalettes[textureId][c] & 0xff;
        }

        // Integer mean per channel: a palette of 0xff0000 and 0x0000ff gives red 127 and blue 127,
        // that is 0x7f007f.
        int rgb = (red / count << 16) + (green / count << 8) + blue / count;
        // Gamma 1.4 darkens every channel below full: 127 becomes 95, so the example above ends as
        // 0x5f005f.
        rgb = gammaCorrect(rgb, 1.4);
        // 1 replaces 0 so that 0 stays free as the not-computed marker.
        if (rgb == 0)
            rgb = 1;
        textureAverages[textureId] = rgb;
        return rgb;
    }

    /**
     * Returns the texture's buffer to the free stack and clears its slot, so the next
     * getTexturePixels for that id rebuilds its texels from the current palette. Nothing happens
     * when the id holds no buffer, which is always the case for id 1 because its texels are kept
     * under id 24.
     */
    public static final void releaseTexture(int textureId) {
        if (textureBuffers[textureId] != null) {
            // Pushed before the slot is cleared, so the buffer is never lost between the two.
            freeBuffers[freeBufferCount++] = textureBuffers[textureId];
            textureBuffers[textureId] = null;
        }
    }

    // Returns the texels of a texture in four shade levels, evicting the least recently used buffer when none is free
    private static int[] getTexturePixels(int textureId) {
        // Id 1 shares id 24's texels, use stamp and buffer slot from here on.
        if (textureId == 1)
            textureId = 24;
        // Stamped before the lookup, so hits and rebuilds both count as uses.
        textureLastUsed[textureId] = textureClock++;
        // Cache hit. The texels were built from the palette current at fill time, and
        // setBrightness releases every buffer when palettes change.
        if (textureBuffers[textureId] != null)
            return textureBuffers[textureId];
        int pixels[];
        // Pops the free stack when a buffer is available.
        if (freeBufferCount > 0) {
            pixels = freeBuffers[--freeBufferCount];
            // The vacated stack slot is nulled so the stack only holds free buffers.
            freeBuffers[freeBufferCount] = null;
        } else {
            // Least-recently-used search: oldest == -1 lets the first texture holding a buffer be
            // taken, and later ones win only with a smaller stamp. For stamps id 3 at 10, id 8 at
            // 4 and id 12 at 7, id 8 is evicted.
            int oldestClock = 0;
            int oldest = -1;
            for (int id = 0; id < loadedTextures; id++)
                if (textureBuffers[id] != null && (textureLastUsed[id] < oldestClock || oldest == -1)) {
                    oldestClock = textureLastUsed[id];
                    oldest = id;
                }

            // The evicted texture loses its buffer and is rebuilt the next time it is drawn.
            pixels = textureBuffers[oldest];
            textureBuffers[oldest] = null;
        }
        // Claimed before filling. The fill below overwrites all four levels, so texels from the
        // previous owner never show through.
        textureBuffers[textureId] = pixels;
        IndexedImage texture = textures[textureId];
        // Built by setBrightness, which must have run after loadTextures for this id.
        int colors[] = texturePalettes[textureId];
        // Small layout: four 4096-texel levels at offsets 0, 4096, 8192 and 12288, each a 64x64
        // grid with 64 texels per row.
        if (smallTextures) {
            // Cleared first because the flag describes this fill only.
            textureTransparent[textureId] = false;
            for (int p = 0; p < 4096; p++) {
                // The mask clears the low three bits of the red and green bytes. A right shift by
                // up to three, here and per pixel in drawTexturedScanline, then never moves a bit
                // into the next channel down.
                int rgb = pixels[p] = colors[texture.pixels[p]] & 0xf8f8ff;
                // Only a palette entry that masks to zero makes a texel transparent. setBrightness
                // ensures that only palette index 0 can do so.
                if (rgb == 0)
                    textureTransparent[textureId] = true;
                // Level 1 is seven eighths: a red or green channel of 248 becomes 248 - 31 = 217,
                // masked to 216. Each channel is at least its own shifted value, so the
                // subtraction never borrows across channels.
                pixels[p + 4096] = rgb - (rgb >>> 3) & 0xf8f8ff;
                // Level 2 is three quarters: 248 becomes 186, masked to 184.
                pixels[p + 8192] = rgb - (rgb >>> 2) & 0xf8f8ff;
                // Level 3 is five eighths: 248 - 62 - 31 = 155, masked to 152.
                pixels[p + 12288] = (rgb - (rgb >>> 2)) - (rgb >>> 3) & 0xf8f8ff;
            }

        } else {
            // A 64-wide texture in large mode is scaled up by repeating each texel in a 2x2 block:
            // destination (5, 9) reads source (2, 4), index 2 + 4 * 64 = 258.
            if (texture.width == 64) {
                for (int y = 0; y < 128; y++) {
                    for (int x = 0; x < 128; x++)
                        pixels[x + (y << 7)] = colors[texture.pixels[(x >> 1) + ((y >> 1) << 6)]];

                }

            } else {
                // Any other width is read as 16384 source texels in order, one per destination
                // texel.
                for (int p = 0; p < 16384; p++)
                    pixels[p] = colors[texture.pixels[p]];

            }
            // Here palette colours were copied unmasked, so masking and the transparency test run
            // in a second pass over the base level.
            textureTransparent[textureId] = false;
            // Large layout: levels start at 0, 16384, 32768 and 49152, each 128 texels per row,
            // with the same seven-eighths, three-quarter and five-eighths factors as the small
            // layout.
            for (int p = 0; p < 16384; p++) {
                pixels[p] &= 0xf8f8ff;
                int rgb = pixels[p];
                if (rgb == 0)
                    textureTransparent[textureId] = true;
                pixels[p + 16384] = rgb - (rgb >>> 3) & 0xf8f8ff;
                pixels[p + 32768] = rgb - (rgb >>> 2) & 0xf8f8ff;
                pixels[p + 49152] = (rgb - (rgb >>> 2)) - (rgb >>> 3) & 0xf8f8ff;
            }

        }
        return pixels;
    }

    // Builds the HSL colour palette and gamma-corrects the texture palettes
    public static final void setBrightness(double brightness) {
        // A random offset in [-0.015, 0.015) is added to the requested brightness, so two calls
        // with the same value build slightly different tables.
        brightness += Math.random() * 0.03D - 0.015D;
        int index = 0;
        // j packs 64 hues (j / 8) and 8 saturations (j & 7). The inner loop adds 128 lightness
        // steps, so index = j * 128 + k fills all 65536 entries in order.
        for (int j = 0; j < 512; j++) {
            // Each hue is taken from the middle of its 1/64 band: band 0 becomes 0.0078125.
            double hue = (j / 8) / 64D + 0.0078125D;
            // Saturation is centred in its 1/8 band, from 0.0625 up to 0.9375, so it is never 0
            // and the branch below always runs.
            double saturation = (j & 7) / 8D + 0.0625D;
            for (int k = 0; k < 128; k++) {
                // Lightness is not centred: it runs from 0 to 127/128.
                double lightness = k / 128D;
                double red = lightness;
                double green = lightness;
                double blue = lightness;
                if (saturation != 0.0D) {
                    double q;
                    // q is the top and p the bottom of the channel range. In the upper half q = 1
                    // - (1 - l)(1 - s), which keeps q below 1.
                    if (lightness < 0.5D)
                        q = lightness * (1.0D + saturation);
                    else
                        q = (lightness + saturation) - lightness * saturation;
                    double p = 2D * lightness - q;
                    // Red reads the hue a third of a turn ahead and blue a third behind, each
                    // wrapped back into [0, 1].
                    double hueRed = hue + 0.3333333333333333D;
                    if (hueRed > 1.0D)
                        hueRed--;
                    double hueGreen = hue;
                    double hueBlue = hue - 0.3333333333333333D;
                    if (hueBlue < 0.0D)
                        hueBlue++;
                    // Each channel rises from p over the first sixth, holds at q up to one half,
                    // falls until two thirds and stays at p after that. Green and blue repeat the
                    // same rule.
                    if (6D * hueRed < 1.0D)
                        red = p + (q - p) * 6D * hueRed;
                    else if (2D * hueRed < 1.0D)
                        red = q;
                    else if (3D * hueRed < 2D)
                        red = p + (q - p) * (0.6666666666666666D - hueRed) * 6D;
                    else
                        red = p;
                    if (6D * hueGreen < 1.0D)
                        green = p + (q - p) * 6D * hueGreen;
                    else if (2D * hueGreen < 1.0D)
                        green = q;
                    else if (3D * hueGreen < 2D)
                        green = p + (q - p) * (0.6666666666666666D - hueGreen) * 6D;
                    else
                        green = p;
                    if (6D * hueBlue < 1.0D)
                        blue = p + (q - p) * 6D * hueBlue;
                    else if (2D * hueBlue < 1.0D)
                        blue = q;
                    else if (3D * hueBlue < 2D)
                        blue = p + (q - p) * (0.6666666666666666D - hueBlue) * 6D;
                    else
                        blue = p;
                }
                // Scaled by 256 and truncated; q stays below 1, so no channel exceeds 255. For hue
                // band 0, saturation 7, lightness 64: q = 0.96875 and p = 0.03125, red takes q and
                // blue p, giving 248, 19 and 8.
                int r = (int) (red * 256D);
                int g = (int) (green * 256D);
                int b = (int) (blue * 256D);
                int rgb = (r << 16) + (g << 8) + b;
                // The brightness is the gamma exponent, so a larger value darkens every channel
                // below full: 0.5 with brightness 0.8 becomes about 0.574.
                rgb = gammaCorrect(rgb, brightness);
                // 1 stands in for 0, so no table entry is 0.
                if (rgb == 0)
                    rgb = 1;
                hslToRgb[index++] = rgb;
            }

        }
        // Palettes are rebuilt for every loaded texture at the same jittered brightness as
        // hslToRgb.
        for (int id = 0; id < 50; id++) {
            if (textures[id] == null)
                continue;
            int colors[] = textures[id].palette;
            // A new array each call, sized to the texture's own palette.
            texturePalettes[id] = new int[colors.length];
            for (int c = 0; c < colors.length; c++) {
                texturePalettes[id][c] = gammaCorrect(colors[c], brightness);
                // An entry other than index 0 that would mask to zero becomes 1, which survives
                // the mask because the blue byte is kept whole.
                if ((texturePalettes[id][c] & 0xf8f8ff) == 0 && c != 0)
                    texturePalettes[id][c] = 1;
            }

        }

        // Every cached texel buffer goes back to the pool, so the next draw rebuilds it from the
        // new palettes. textureAverages is not cleared here.
        for (int id = 0; id < 50; id++)
            releaseTexture(id);

    }

    /**
     * Each channel is divided by 256, raised to gamma and scaled back with truncation: 0x808080
     * with gamma 2 gives 0.25 per channel, 0x404040. Red is taken as rgb >> 16 without a mask, so
     * the top byte of rgb must be 0.
     */
    private static int gammaCorrect(int rgb, double gamma) {
        double red = (rgb >> 16) / 256D;
        double green = (rgb >> 8 & 0xff) / 256D;
        double blue = (rgb & 0xff) / 256D;
        red = Math.pow(red, gamma);
        green = Math.pow(green, gamma);
        blue = Math.pow(blue, gamma);
        int r = (int) (red * 256D);
        int g = (int) (green * 256D);
        int b = (int) (blue * 256D);
        return (r << 16) + (g << 8) + b;
    }

    // Gouraud-shaded triangle
    public static final void drawGouraudTriangle(int yA, int yB, int yC, int xA, int xB, int xC, int colorA, int colorB, int colorC) {
        // Gouraud-shaded triangle. Colours are 16-bit indices into hslToRgb and are
        // interpolated down the edges, then across each row by drawGouraudScanline. The screen x
        // difference along any edge must be under 32768 in magnitude, or the 16.16 step overflows.
        int xStepAB = 0;
        // Colour steps carry 15 fractional bits. A full-range difference of 65535 shifted by 15 is
        // 2147450880, which still fits in an int.
        int colorStepAB = 0;
        // A horizontal edge spans no rows, so its steps stay 0 and no division by zero happens.
        if (yB != yA) {
            // 16.16 x step per row: from (10, 0) to (30, 10) it is (20 << 16) / 10 = 131072, two
            // pixels per row.
            xStepAB = (xB - xA << 16) / (yB - yA);
            colorStepAB = (colorB - colorA << 15) / (yB - yA);
        }
        int xStepBC = 0;
        int colorStepBC = 0;
        if (yC != yB) {
            xStepBC = (xC - xB << 16) / (yC - yB);
            colorStepBC = (colorC - colorB << 15) / (yC - yB);
        }
        int xStepCA = 0;
        int colorStepCA = 0;
        if (yC != yA) {
            // Dividing by yA - yC rather than yC - yA still gives the change per row going down,
            // because the numerator swaps sign too; all three steps share that sense.
            xStepCA = (xA - xC << 16) / (yA - yC);
            colorStepCA = (colorA - colorC << 15) / (yA - yC);
        }
        // The outer branches pick the topmost vertex: A when it is at or above both others, then B
        // if at or above C, otherwise C.
        if (yA <= yB && yA <= yC) {
            // A triangle whose top is at or below the clip bottom draws nothing.
            if (yA < DrawingTarget.clipBottom) {
                // Bottoms are clamped so the row counts below stop at the clip edge.
                if (yB > DrawingTarget.clipBottom)
                    yB = DrawingTarget.clipBottom;
                if (yC > DrawingTarget.clipBottom)
                    yC = DrawingTarget.clipBottom;
                // B above C makes B the middle vertex: the long edge runs from A to C, the short
                // ones from A to B and then B to C.
                if (yB < yC) {
                    int x2;
                    // x1 walks edge CA and x2 walks edge AB, both from A; the colours follow the
                    // same edges.
                    int x1 = x2 = xA << 16;
                    int color2;
                    int color1 = color2 = colorA << 15;
                    // A top above row 0 is skipped by advancing both edges -yA rows: with yA = -3
                    // and xStepCA of 65536, x1 moves three pixels right.
                    if (yA < 0) {
                        x1 -= xStepCA * yA;
                        x2 -= xStepAB * yA;
                        color1 -= colorStepCA * yA;
                        color2 -= colorStepAB * yA;
                        yA = 0;
                    }
                    int x3 = xB << 16;
                    int color3 = colorB << 15;
                    // The middle vertex can also lie above row 0; the BC edge is then advanced to
                    // row 0 the same way.
                    if (yB < 0) {
                        x3 -= xStepBC * yB;
                        color3 -= colorStepBC * yB;
                        yB = 0;
                    }
                    // CA is the left edge when its step is smaller than AB's. With a flat top (yA
                    // == yB) AB has no rows, so CA is compared with BC instead: two edges that
                    // meet at C, where the one with the larger step must start on the left.
                    if (yA != yB && xStepCA < xStepAB || yA == yB && xStepCA > xStepBC) {
                        // Rows run from top to middle, then middle to bottom, and the bottom row
                        // itself is not drawn: yA = 2, yB = 5, yC = 9 gives rows 2 to 4, then 5 to
                        // 8.
                        int lowerRows = yC - yB;
                        int upperRows = yB - yA;
                        // The top y is already clipped into [0, clipBottom), so it is a valid row
                        // index.
                        int offset = rowOffsets[yA];
                        // --upperRows >= 0 runs exactly upperRows times and draws nothing for 0.
                        while (--upperRows >= 0) {
                            // >> 16 floors the 16.16 edge positions. >> 7 turns 15 fractional
                            // colour bits into the 8 that drawGouraudScanline expects.
                            drawGouraudScanline(DrawingTarget.pixels, offset, x1 >> 16, x2 >> 16, color1 >> 7, color2 >> 7);
                            x1 += xStepCA;
                            x2 += xStepAB;
                            color1 += colorStepCA;
                            color2 += colorStepAB;
                            offset += DrawingTarget.width;
                        }
                        // The lower half keeps x1 on CA and switches the right edge to x3 on BC.
                        while (--lowerRows >= 0) {
                            drawGouraudScanline(DrawingTarget.pixels, offset, x1 >> 16, x3 >> 16, color1 >> 7, color3 >> 7);
                            x1 += xStepCA;
                            x3 += xStepBC;
                            color1 += colorStepCA;
                            color3 += colorStepBC;
                            offset += DrawingTarget.width;
                        }
                    } else {
                        // Mirror case: CA is on the right, so it is passed second.
                        int lowerRows = yC - yB;
                        int upperRows = yB - yA;
                        int offset = rowOffsets[yA];
                        while (--upperRows >= 0) {
                            drawGouraudScanline(DrawingTarget.pixels, offset, x2 >> 16, x1 >> 16, color2 >> 7, color1 >> 7);
                            x1 += xStepCA;
                            x2 += xStepAB;
                            color1 += colorStepCA;
                            color2 += colorStepAB;
                            offset += DrawingTarget.width;
                        }
                        while (--lowerRows >= 0) {
                            // x3 on BC is now the left edge and x1 on CA the right.
                            drawGouraudScanline(DrawingTarget.pixels, offset, x3 >> 16, x1 >> 16, color3 >> 7, color1 >> 7);
                            x1 += xStepCA;
                            x3 += xStepBC;
                            color1 += colorStepCA;
                            color3 += colorStepBC;
                            offset += DrawingTarget.width;
                        }
                    }
                } else {
                    // C at or above B: C is the middle vertex, the long edge is AB, and the short
                    // ones are CA then BC.
                    int x2;
                    int x1 = x2 = xA << 16;
                    int color2;
                    int color1 = color2 = colorA << 15;
                    if (yA < 0) {
                        x1 -= xStepCA * yA;
                        x2 -= xStepAB * yA;
                        color1 -= colorStepCA * yA;
                        color2 -= colorStepAB * yA;
                        yA = 0;
                    }
                    int x3 = xC << 16;
                    int color3 = colorC << 15;
                    // The BC edge starts at C and is advanced to row 0 if C is above it.
                    if (yC < 0) {
                        x3 -= xStepBC * yC;
                        color3 -= colorStepBC * yC;
                        yC = 0;
                    }
                    // The flat top here is yA == yC, where CA has no rows, so BC is compared with
                    // AB.
                    if (yA != yC && xStepCA < xStepAB || yA == yC && xStepBC > xStepAB) {
                        // Upper half from A to C, lower half from C to B.
                        int lowerRows = yB - yC;
                        int upperRows = yC - yA;
                        int offset = rowOffsets[yA];
                        while (--upperRows >= 0) {
                            drawGouraudScanline(DrawingTarget.pixels, offset, x1 >> 16, x2 >> 16, color1 >> 7, color2 >> 7);
                            x1 += xStepCA;
                            x2 += xStepAB;
                            color1 += colorStepCA;
                            color2 += colorStepAB;
                            offset += DrawingTarget.width;
                        }
                        // Lower half: BC replaces CA on the left, and AB stays on the right.
                        while (--lowerRows >= 0) {
                            drawGouraudScanline(DrawingTarget.pixels, offset, x3 >> 16, x2 >> 16, color3 >> 7, color2 >> 7);
                            x3 += xStepBC;
                            x2 += xStepAB;
                            color3 += colorStepBC;
                            color2 += colorStepAB;
                            offset += DrawingTarget.width;
                        }
                    } else {
                        int lowerRows = yB - yC;
                        int upperRows = yC - yA;
                        int offset = rowOffsets[yA];
                        while (--upperRows >= 0) {
                            // Mirror: AB on the left, CA then BC on the right.
                            drawGouraudScanline(DrawingTarget.pixels, offset, x2 >> 16, x1 >> 16, color2 >> 7, color1 >> 7);
                            x1 += xStepCA;
                            x2 += xStepAB;
                            color1 += colorStepCA;
                            color2 += colorStepAB;
                            offset += DrawingTarget.width;
                        }
                        while (--lowerRows >= 0) {
                            drawGouraudScanline(DrawingTarget.pixels, offset, x2 >> 16, x3 >> 16, color2 >> 7, color3 >> 7);
                            x3 += xStepBC;
                            x2 += xStepAB;
                            color3 += colorStepBC;
                            color2 += colorStepAB;
                            offset += DrawingTarget.width;
                        }
                    }
                }
            }
        } else if (yB <= yC) {
            // B is topmost here and strictly above A, because every case with yA <= yB went to the
            // first branch.
            if (yB < DrawingTarget.clipBottom) {
                if (yC > DrawingTarget.clipBottom)
                    yC = DrawingTarget.clipBottom;
                if (yA > DrawingTarget.clipBottom)
                    yA = DrawingTarget.clipBottom;
                // C above A makes C the middle vertex; the long edge runs from B to A.
                if (yC < yA) {
                    int x2;
                    int x1 = x2 = xB << 16;
                    int color2;
                    int color1 = color2 = colorB << 15;
                    if (yB < 0) {
                        x1 -= xStepAB * yB;
                        x2 -= xStepBC * yB;
                        color1 -= colorStepAB * yB;
                        color2 -= colorStepBC * yB;
                        yB = 0;
                    }
                    int x3 = xC << 16;
                    int color3 = colorC << 15;
                    if (yC < 0) {
                        x3 -= xStepCA * yC;
                        color3 -= colorStepCA * yC;
                        yC = 0;
                    }
                    // The flat top here is yB == yC, where BC has no rows, so AB is compared with
                    // CA.
                    if (yB != yC && xStepAB < xStepBC || yB == yC && xStepAB > xStepCA) {
                        // Upper half from B to C, lower half from C to A.
                        int lowerRows = yA - yC;
                        int upperRows = yC - yB;
                        int offset = rowOffsets[yB];
                        while (--upperRows >= 0) {
                            drawGouraudScanline(DrawingTarget.pixels, offset, x1 >> 16, x2 >> 16, color1 >> 7, color2 >> 7);
                            x1 += xStepAB;
                            x2 += xStepBC;
                            color1 += colorStepAB;
                            color2 += colorStepBC;
                            offset += DrawingTarget.width;
                        }
                        // x1 stays on AB, and the right edge switches to x3 on CA.
                        while (--lowerRows >= 0) {
                            drawGouraudScanline(DrawingTarget.pixels, offset, x1 >> 16, x3 >> 16, color1 >> 7, color3 >> 7);
                            x1 += xStepAB;
                            x3 += xStepCA;
                            color1 += colorStepAB;
                            color3 += colorStepCA;
                            offset += DrawingTarget.width;
                        }
                    } else {
                        int lowerRows = yA - yC;
                        int upperRows = yC - yB;
                        int offset = rowOffsets[yB];
                        while (--upperRows >= 0) {
                            drawGouraudScanline(DrawingTarget.pixels, offset, x2 >> 16, x1 >> 16, color2 >> 7, color1 >> 7);
                            x1 += xStepAB;
                            x2 += xStepBC;
                            color1 += colorStepAB;
                            color2 += colorStepBC;
                            offset += DrawingTarget.width;
                        }
                        while (--lowerRows >= 0) {
                            drawGouraudScanline(DrawingTarget.pixels, offset, x3 >> 16, x1 >> 16, color3 >> 7, color1 >> 7);
                            x1 += xStepAB;
                            x3 += xStepCA;
                            color1 += colorStepAB;
                            color3 += colorStepCA;
                            offset += DrawingTarget.width;
                        }
                    }
                } else {
                    // A at or above C: A is the middle vertex and the long edge runs from B to C.
                    int x2;
                    int x1 = x2 = xB << 16;
                    int color2;
                    int color1 = color2 = colorB << 15;
                    if (yB < 0) {
                        x1 -= xStepAB * yB;
                        x2 -= xStepBC * yB;
                        color1 -= colorStepAB * yB;
                        color2 -= colorStepBC * yB;
                        yB = 0;
                    }
                    // x3 follows CA from A, the edge used below A.
                    int x3 = xA << 16;
                    int color3 = colorA << 15;
                    if (yA < 0) {
                        x3 -= xStepCA * yA;
                        color3 -= colorStepCA * yA;
                        yA = 0;
                    }
                    // No flat-top test: A and C both lay strictly below B before clipping, so AB
                    // and BC both span rows and their steps alone decide the sides.
                    if (xStepAB < xStepBC) {
                        // Rows from B to A, then A to C.
                        int lowerRows = yC - yA;
                        int upperRows = yA - yB;
                        int offset = rowOffsets[yB];
                        while (--upperRows >= 0) {
                            drawGouraudScanline(DrawingTarget.pixels, offset, x1 >> 16, x2 >> 16, color1 >> 7, color2 >> 7);
                            x1 += xStepAB;
                            x2 += xStepBC;
                            color1 += colorStepAB;
                            color2 += colorStepBC;
                            offset += DrawingTarget.width;
                        }
                        // Lower half: x3 on CA becomes the left edge and BC stays on the right.
                        while (--lowerRows >= 0) {
                            drawGouraudScanline(DrawingTarget.pixels, offset, x3 >> 16, x2 >> 16, color3 >> 7, color2 >> 7);
                            x3 += xStepCA;
                            x2 += xStepBC;
                            color3 += colorStepCA;
                            color2 += colorStepBC;
                            offset += DrawingTarget.width;
                        }
                    } else {
                        int lowerRows = yC - yA;
                        int upperRows = yA - yB;
                        int offset = rowOffsets[yB];
                        while (--upperRows >= 0) {
                            drawGouraudScanline(DrawingTarget.pixels, offset, x2 >> 16, x1 >> 16, color2 >> 7, color1 >> 7);
                            x1 += xStepAB;
                            x2 += xStepBC;
                            color1 += colorStepAB;
                            color2 += colorStepBC;
                            offset += DrawingTarget.width;
                        }
                        while (--lowerRows >= 0) {
                            drawGouraudScanline(DrawingTarget.pixels, offset, x2 >> 16, x3 >> 16, color2 >> 7, color3 >> 7);
                            x3 += xStepCA;
                            x2 += xStepBC;
                            color3 += colorStepCA;
                            color2 += colorStepBC;
                            offset += DrawingTarget.width;
                        }
                    }
                }
            }
        } else if (yC < DrawingTarget.clipBottom) {
            if (yA > DrawingTarget.clipBottom)
                yA = DrawingTarget.clipBottom;
            if (yB > DrawingTarget.clipBottom)
                yB = DrawingTarget.clipBottom;
            // A above B makes A the middle vertex; the long edge runs from C to B.
            if (yA < yB) {
                int x2;
                int x1 = x2 = xC << 16;
                int color2;
                int color1 = color2 = colorC << 15;
                if (yC < 0) {
                    x1 -= xStepBC * yC;
                    x2 -= xStepCA * yC;
                    color1 -= colorStepBC * yC;
                    color2 -= colorStepCA * yC;
                    yC = 0;
                }
                // x3 follows AB from A for the lower half.
                int x3 = xA << 16;
                int color3 = colorA << 15;
                if (yA < 0) {
                    x3 -= xStepAB * yA;
                    color3 -= colorStepAB * yA;
                    yA = 0;
                }
                // C lies strictly above A and B, so BC and CA both span rows and their steps alone
                // decide the sides.
                if (xStepBC < xStepCA) {
                    // Rows from C to A, then A to B.
                    int lowerRows = yB - yA;
                    int upperRows = yA - yC;
                    int offset = rowOffsets[yC];
                    while (--upperRows >= 0) {
                        drawGouraudScanline(DrawingTarget.pixels, offset, x1 >> 16, x2 >> 16, color1 >> 7, color2 >> 7);
                        x1 += xStepBC;
                        x2 += xStepCA;
                        color1 += colorStepBC;
                        color2 += colorStepCA;
                        offset += DrawingTarget.width;
                    }
                    // Lower half: BC stays on the left, and AB replaces CA on the right.
                    while (--lowerRows >= 0) {
                        drawGouraudScanline(DrawingTarget.pixels, offset, x1 >> 16, x3 >> 16, color1 >> 7, color3 >> 7);
                        x1 += xStepBC;
                        x3 += xStepAB;
                        color1 += colorStepBC;
                        color3 += colorStepAB;
                        offset += DrawingTarget.width;
                    }
                } else {
                    int lowerRows = yB - yA;
                    int upperRows = yA - yC;
                    int offset = rowOffsets[yC];
                    while (--upperRows >= 0) {
                        drawGouraudScanline(DrawingTarget.pixels, offset, x2 >> 16, x1 >> 16, color2 >> 7, color1 >> 7);
                        x1 += xStepBC;
                        x2 += xStepCA;
                        color1 += colorStepBC;
                        color2 += colorStepCA;
                        offset += DrawingTarget.width;
                    }
                    while (--lowerRows >= 0) {
                        drawGouraudScanline(DrawingTarget.pixels, offset, x3 >> 16, x1 >> 16, color3 >> 7, color1 >> 7);
                        x1 += xStepBC;
                        x3 += xStepAB;
                        color1 += colorStepBC;
                        color3 += colorStepAB;
                        offset += DrawingTarget.width;
                    }
                }
            } else {
                // B at or above A: B is the middle vertex and the long edge runs from C to A.
                int x2;
                int x1 = x2 = xC << 16;
                int color2;
                int color1 = color2 = colorC << 15;
                if (yC < 0) {
                    x1 -= xStepBC * yC;
                    x2 -= xStepCA * yC;
                    color1 -= colorStepBC * yC;
                    color2 -= colorStepCA * yC;
                    yC = 0;
                }
                // x3 follows AB from B; the step is the same per-row change whichever end it
                // starts from.
                int x3 = xB << 16;
                int color3 = colorB << 15;
                if (yB < 0) {
                    x3 -= xStepAB * yB;
                    color3 -= colorStepAB * yB;
                    yB = 0;
                }
                if (xStepBC < xStepCA) {
                    // Rows from C to B, then B to A.
                    int lowerRows = yA - yB;
                    int upperRows = yB - yC;
                    int offset = rowOffsets[yC];
                    while (--upperRows >= 0) {
                        drawGouraudScanline(DrawingTarget.pixels, offset, x1 >> 16, x2 >> 16, color1 >> 7, color2 >> 7);
                        x1 += xStepBC;
                        x2 += xStepCA;
                        color1 += colorStepBC;
                        color2 += colorStepCA;
                        offset += DrawingTarget.width;
                    }
                    // Lower half: AB replaces BC on the left.
                    while (--lowerRows >= 0) {
                        drawGouraudScanline(DrawingTarget.pixels, offset, x3 >> 16, x2 >> 16, color3 >> 7, color2 >> 7);
                        x3 += xStepAB;
                        x2 += xStepCA;
                        color3 += colorStepAB;
                        color2 += colorStepCA;
                        offset += DrawingTarget.width;
                    }
                } else {
                    int lowerRows = yA - yB;
                    int upperRows = yB - yC;
                    int offset = rowOffsets[yC];
                    while (--upperRows >= 0) {
                        drawGouraudScanline(DrawingTarget.pixels, offset, x2 >> 16, x1 >> 16, color2 >> 7, color1 >> 7);
                        x1 += xStepBC;
                        x2 += xStepCA;
                        color1 += colorStepBC;
                        color2 += colorStepCA;
                        offset += DrawingTarget.width;
                    }
                    while (--lowerRows >= 0) {
                        drawGouraudScanline(DrawingTarget.pixels, offset, x2 >> 16, x3 >> 16, color2 >> 7, color3 >> 7);
                        x3 += xStepAB;
                        x2 += xStepCA;
                        color3 += colorStepAB;
                        color2 += colorStepCA;
                        offset += DrawingTarget.width;
                    }
                }
            }
        }
    }

    // Fills one row of a Gouraud-shaded triangle from the colour palette, optionally blended with translucency
    private static void drawGouraudScanline(int dest[], int offset, int startX, int endX, int colorStart, int colorEnd) {
        // Draws one row of a Gouraud triangle. colorStart and colorEnd are HSL table indices with
        // 8 fractional bits, and the low bits are dropped on lookup through hslToRgb.
        if (shadeInBlocks) {
            int pixel;
            int blocks;
            int step;
            // Clipped path: the per-pixel step is measured over the unclipped span, so clipping
            // does not change the gradient.
            if (clipColumns) {
                int colorStep;
                // Spans of three pixels or fewer get one flat colour.
                if (endX - startX > 3)
                    colorStep = (colorEnd - colorStart) / (endX - startX);
                else
                    colorStep = 0;
                if (endX > DrawingTarget.clipRight)
                    endX = DrawingTarget.clipRight;
                // Skipped columns advance the colour: startX = -5 with a step of 20 adds 100.
                if (startX < 0) {
                    colorStart -= startX * colorStep;
                    startX = 0;
                }
                // The span can be empty after clamping, for example when it starts past clipRight.
                if (startX >= endX)
                    return;
                pixel = offset + startX;
                // Whole groups of four pixels; the remainder is drawn after the loop.
                blocks = endX - startX >> 2;
                // One lookup covers four pixels, so the colour advances four steps per group.
                step = colorStep << 2;
            } else {
                // Unclipped path: the caller supplies a span that already lies inside the row.
                if (startX >= endX)
                    return;
                pixel = offset + startX;
                blocks = endX - startX >> 2;
                // Spreads the span's colour change over the groups without division: a change of
                // 1024 over 10 groups is 1024 * 3276 >> 15 = 102. Spans under four pixels keep one
                // colour.
                if (blocks > 0)
                    step = (colorEnd - colorStart) * reciprocalTable[blocks] >> 15;
                else
                    step = 0;
            }
            if (translucency == 0) {
                while (--blocks >= 0) {
                    // >> 8 drops the fractional bits to get the hslToRgb index, which must stay
                    // within 0 to 65535.
                    int rgb = hslToRgb[colorStart >> 8];
                    colorStart += step;
                    dest[pixel++] = rgb;
                    dest[pixel++] = rgb;
                    dest[pixel++] = rgb;
                    dest[pixel++] = rgb;
                }
                // The 0 to 3 leftover pixels take the colour where the groups stopped.
                int remaining = endX - startX & 3;
                if (remaining > 0) {
                    int rgb = hslToRgb[colorStart >> 8];
                    do
                        dest[pixel++] = rgb;
                    while (--remaining > 0);
                }
            } else {
                // alpha weighs the existing framebuffer colour and inverseAlpha the new one. Both
                // are out of 256.
                // The left side's index is taken, and pixel stepped, before the right side is
                // read, so dest[pixel - 1] is the pixel being written.
                int alpha = translucency;
                // The two weights always add to 256.
                int inverseAlpha = 256 - translucency;
                while (--blocks >= 0) {
                    int rgb = hslToRgb[colorStart >> 8];
                    colorStart += step;
                    // Red and blue are scaled together under 0xff00ff and green separately; a byte
                    // times a weight of at most 256 fits in the 16 bits each has. With
                    // inverseAlpha 192 a red of 200 becomes 150.
                    int blended = ((rgb & 0xff00ff) * inverseAlpha >> 8 & 0xff00ff) + ((rgb & 0xff00) * inverseAlpha >> 8 & 0xff00);
                    // The existing pixel adds its share: with alpha 64 an old red of 100 adds 25,
                    // giving 175.
                    dest[pixel++] = blended + ((dest[pixel - 1] & 0xff00ff) * alpha >> 8 & 0xff00ff) + ((dest[pixel - 1] & 0xff00) * alpha >> 8 & 0xff00);
                    dest[pixel++] = blended + ((dest[pixel - 1] & 0xff00ff) * alpha >> 8 & 0xff00ff) + ((dest[pixel - 1] & 0xff00) * alpha >> 8 & 0xff00);
                    dest[pixel++] = blended + ((dest[pixel - 1] & 0xff00ff) * alpha >> 8 & 0xff00ff) + ((dest[pixel - 1] & 0xff00) * alpha >> 8 & 0xff00);
                    dest[pixel++] = blended + ((dest[pixel - 1] & 0xff00ff) * alpha >> 8 & 0xff00ff) + ((dest[pixel - 1] & 0xff00) * alpha >> 8 & 0xff00);
                }
                int remaining = endX - startX & 3;
                if (remaining > 0) {
                    // The tail pixels share the colour reached after the last group.
                    int rgb = hslToRgb[colorStart >> 8];
                    int blended = ((rgb & 0xff00ff) * inverseAlpha >> 8 & 0xff00ff) + ((rgb & 0xff00) * inverseAlpha >> 8 & 0xff00);
                    do
                        dest[pixel++] = blended + ((dest[pixel - 1] & 0xff00ff) * alpha >> 8 & 0xff00ff) + ((dest[pixel - 1] & 0xff00) * alpha >> 8 & 0xff00);
                    while (--remaining > 0);
                }
            }
        } else if (startX < endX) {
            // Per-pixel path: one division per row, taken over the unclipped span so clipping
            // keeps the gradient.
            int step = (colorEnd - colorStart) / (endX - startX);
            if (clipColumns) {
                if (endX > DrawingTarget.clipRight)
                    endX = DrawingTarget.clipRight;
                if (startX < 0) {
                    // Same left-edge colour advance as the block path.
                    colorStart -= startX * step;
                    startX = 0;
                }
                if (startX >= endX)
                    return;
            }
            int pixel = offset + startX;
            // At least 1, because startX < endX was checked, so the do-while stays inside the
            // span.
            int count = endX - startX;
            if (translucency == 0) {
                do {
                    // Looks up and steps the colour for every pixel.
                    dest[pixel++] = hslToRgb[colorStart >> 8];
                    colorStart += step;
                } while (--count > 0);
            } else {
                int alpha = translucency;
                int inverseAlpha = 256 - translucency;
                // dest[pixel - 1] is the pixel being written, as pixel steps before the right side.
                do {
                    // The colour is fetched and advanced before the blend reads the framebuffer.
                    int rgb = hslToRgb[colorStart >> 8];
                    colorStart += step;
                    dest[pixel++] = ((rgb & 0xff00ff) * inverseAlpha >> 8 & 0xff00ff) + ((rgb & 0xff00) * inverseAlpha >> 8 & 0xff00)
                            + ((dest[pixel - 1] & 0xff00ff) * alpha >> 8 & 0xff00ff) + ((dest[pixel - 1] & 0xff00) * alpha >> 8 & 0xff00);
                } while (--count > 0);
            }
        }
    }

    // Flat-shaded triangle
    public static final void drawFlatTriangle(int yA, int yB, int yC, int xA, int xB, int xC, int color) {
        // Flat-shaded triangle. It uses the same edge walking, clipping and left/right choice as
        // drawGouraudTriangle, but draws a single colour, which is written to the framebuffer as
        // given.
        int xStepAB = 0;
        // Only x steps are needed, since the colour does not vary across the triangle.
        if (yB != yA)
            xStepAB = (xB - xA << 16) / (yB - yA);
        int xStepBC = 0;
        if (yC != yB)
            xStepBC = (xC - xB << 16) / (yC - yB);
        int xStepCA = 0;
        if (yC != yA)
            xStepCA = (xA - xC << 16) / (yA - yC);
        // Same topmost-vertex choice as drawGouraudTriangle: A, then B, then C.
        if (yA <= yB && yA <= yC) {
            if (yA < DrawingTarget.clipBottom) {
                if (yB > DrawingTarget.clipBottom)
                    yB = DrawingTarget.clipBottom;
                if (yC > DrawingTarget.clipBottom)
                    yC = DrawingTarget.clipBottom;
                // B above C: B is the middle vertex and CA is the long edge.
                if (yB < yC) {
                    int x2;
                    int x1 = x2 = xA << 16;
                    // A top above row 0 advances both edges -yA rows to reach row 0.
                    if (yA < 0) {
                        x1 -= xStepCA * yA;
                        x2 -= xStepAB * yA;
                        yA = 0;
                    }
                    int x3 = xB << 16;
                    if (yB < 0) {
                        x3 -= xStepBC * yB;
                        yB = 0;
                    }
                    // Left edge choice, with the flat-top case comparing CA against BC.
                    if (yA != yB && xStepCA < xStepAB || yA == yB && xStepCA > xStepBC) {
                        int lowerRows = yC - yB;
                        int upperRows = yB - yA;
                        int offset = rowOffsets[yA];
                        while (--upperRows >= 0) {
                            // The span runs from x1 on CA to x2 on AB, both floored to whole
                            // pixels.
                            drawFlatScanline(DrawingTarget.pixels, offset, color, x1 >> 16, x2 >> 16);
                            x1 += xStepCA;
                            x2 += xStepAB;
                            offset += DrawingTarget.width;
                        }
                        // Lower half: BC replaces AB on the right.
                        while (--lowerRows >= 0) {
                            drawFlatScanline(DrawingTarget.pixels, offset, color, x1 >> 16, x3 >> 16);
                            x1 += xStepCA;
                            x3 += xStepBC;
                            offset += DrawingTarget.width;
                        }
                    } else {
                        int lowerRows = yC - yB;
                        int upperRows = yB - yA;
                        int offset = rowOffsets[yA];
                        while (--upperRows >= 0) {
                            // Mirror: AB on the left, CA on the right.
                            drawFlatScanline(DrawingTarget.pixels, offset, color, x2 >> 16, x1 >> 16);
                            x1 += xStepCA;
                            x2 += xStepAB;
                            offset += DrawingTarget.width;
                        }
                        while (--lowerRows >= 0) {
                            drawFlatScanline(DrawingTarget.pixels, offset, color, x3 >> 16, x1 >> 16);
                            x1 += xStepCA;
                            x3 += xStepBC;
                            offset += DrawingTarget.width;
                        }
                    }
                } else {
                    // C at or above B: C is the middle vertex and AB is the long edge.
                    int x2;
                    int x1 = x2 = xA << 16;
                    if (yA < 0) {
                        x1 -= xStepCA * yA;
                        x2 -= xStepAB * yA;
                        yA = 0;
                    }
                    int x3 = xC << 16;
                    if (yC < 0) {
                        x3 -= xStepBC * yC;
                        yC = 0;
                    }
                    // The flat top yA == yC compares BC with AB.
                    if (yA != yC && xStepCA < xStepAB || yA == yC && xStepBC > xStepAB) {
                        int lowerRows = yB - yC;
                        int upperRows = yC - yA;
                        int offset = rowOffsets[yA];
                        while (--upperRows >= 0) {
                            drawFlatScanline(DrawingTarget.pixels, offset, color, x1 >> 16, x2 >> 16);
                            x1 += xStepCA;
                            x2 += xStepAB;
                            offset += DrawingTarget.width;
                        }
                        // Lower half: BC replaces CA on the left.
                        while (--lowerRows >= 0) {
                            drawFlatScanline(DrawingTarget.pixels, offset, color, x3 >> 16, x2 >> 16);
                            x3 += xStepBC;
                            x2 += xStepAB;
                            offset += DrawingTarget.width;
                        }
                    } else {
                        int lowerRows = yB - yC;
                        int upperRows = yC - yA;
                        int offset = rowOffsets[yA];
                        while (--upperRows >= 0) {
                            drawFlatScanline(DrawingTarget.pixels, offset, color, x2 >> 16, x1 >> 16);
                            x1 += xStepCA;
                            x2 += xStepAB;
                            offset += DrawingTarget.width;
                        }
                        while (--lowerRows >= 0) {
                            drawFlatScanline(DrawingTarget.pixels, offset, color, x2 >> 16, x3 >> 16);
                            x3 += xStepBC;
                            x2 += xStepAB;
                            offset += DrawingTarget.width;
                        }
                    }
                }
            }
        } else if (yB <= yC) {
            // B is strictly above A here, since ties went to the first branch.
            if (yB < DrawingTarget.clipBottom) {
                if (yC > DrawingTarget.clipBottom)
                    yC = DrawingTarget.clipBottom;
                if (yA > DrawingTarget.clipBottom)
                    yA = DrawingTarget.clipBottom;
                // C above A: C is the middle vertex and AB the long edge.
                if (yC < yA) {
                    int x2;
                    int x1 = x2 = xB << 16;
                    if (yB < 0) {
                        x1 -= xStepAB * yB;
                        x2 -= xStepBC * yB;
                        yB = 0;
                    }
                    int x3 = xC << 16;
                    if (yC < 0) {
                        x3 -= xStepCA * yC;
                        yC = 0;
                    }
                    // The flat top yB == yC compares AB with CA.
                    if (yB != yC && xStepAB < xStepBC || yB == yC && xStepAB > xStepCA) {
                        int lowerRows = yA - yC;
                        int upperRows = yC - yB;
                        int offset = rowOffsets[yB];
                        while (--upperRows >= 0) {
                            drawFlatScanline(DrawingTarget.pixels, offset, color, x1 >> 16, x2 >> 16);
                            x1 += xStepAB;
                            x2 += xStepBC;
                            offset += DrawingTarget.width;
                        }
                        // Lower half: CA replaces BC on the right.
                        while (--lowerRows >= 0) {
                            drawFlatScanline(DrawingTarget.pixels, offset, color, x1 >> 16, x3 >> 16);
                            x1 += xStepAB;
                            x3 += xStepCA;
                            offset += DrawingTarget.width;
                        }
                    } else {
                        int lowerRows = yA - yC;
                        int upperRows = yC - yB;
                        int offset = rowOffsets[yB];
                        while (--upperRows >= 0) {
                            drawFlatScanline(DrawingTarget.pixels, offset, color, x2 >> 16, x1 >> 16);
                            x1 += xStepAB;
                            x2 += xStepBC;
                            offset += DrawingTarget.width;
                        }
                        while (--lowerRows >= 0) {
                            drawFlatScanline(DrawingTarget.pixels, offset, color, x3 >> 16, x1 >> 16);
                            x1 += xStepAB;
                            x3 += xStepCA;
                            offset += DrawingTarget.width;
                        }
                    }
                } else {
                    // A at or above C: A is the middle vertex and BC the long edge.
                    int x2;
                    int x1 = x2 = xB << 16;
                    if (yB < 0) {
                        x1 -= xStepAB * yB;
                        x2 -= xStepBC * yB;
                        yB = 0;
                    }
                    int x3 = xA << 16;
                    if (yA < 0) {
                        x3 -= xStepCA * yA;
                        yA = 0;
                    }
                    // AB and BC both span rows here, so there is no flat-top case.
                    if (xStepAB < xStepBC) {
                        int lowerRows = yC - yA;
                        int upperRows = yA - yB;
                        int offset = rowOffsets[yB];
                        while (--upperRows >= 0) {
                            drawFlatScanline(DrawingTarget.pixels, offset, color, x1 >> 16, x2 >> 16);
                            x1 += xStepAB;
                            x2 += xStepBC;
                            offset += DrawingTarget.width;
                        }
                        // Lower half: CA replaces AB on the left.
                        while (--lowerRows >= 0) {
                            drawFlatScanline(DrawingTarget.pixels, offset, color, x3 >> 16, x2 >> 16);
                            x3 += xStepCA;
                            x2 += xStepBC;
                            offset += DrawingTarget.width;
                        }
                    } else {
                        int lowerRows = yC - yA;
                        int upperRows = yA - yB;
                        int offset = rowOffsets[yB];
                        while (--upperRows >= 0) {
                            drawFlatScanline(DrawingTarget.pixels, offset, color, x2 >> 16, x1 >> 16);
                            x1 += xStepAB;
                            x2 += xStepBC;
                            offset += DrawingTarget.width;
                        }
                        while (--lowerRows >= 0) {
                            drawFlatScanline(DrawingTarget.pixels, offset, color, x2 >> 16, x3 >> 16);
                            x3 += xStepCA;
                            x2 += xStepBC;
                            offset += DrawingTarget.width;
                        }
                    }
                }
            }
        } else if (yC < DrawingTarget.clipBottom) {
            // C is strictly above both A and B here.
            if (yA > DrawingTarget.clipBottom)
                yA = DrawingTarget.clipBottom;
            if (yB > DrawingTarget.clipBottom)
                yB = DrawingTarget.clipBottom;
            // A above B: A is the middle vertex and BC the long edge.
            if (yA < yB) {
                int x2;
                int x1 = x2 = xC << 16;
                if (yC < 0) {
                    x1 -= xStepBC * yC;
                    x2 -= xStepCA * yC;
                    yC = 0;
                }
                int x3 = xA << 16;
                if (yA < 0) {
                    x3 -= xStepAB * yA;
                    yA = 0;
                }
                // BC is on the left when its step is smaller than CA's.
                if (xStepBC < xStepCA) {
                    int lowerRows = yB - yA;
                    int upperRows = yA - yC;
                    int offset = rowOffsets[yC];
                    while (--upperRows >= 0) {
                        drawFlatScanline(DrawingTarget.pixels, offset, color, x1 >> 16, x2 >> 16);
                        x1 += xStepBC;
                        x2 += xStepCA;
                        offset += DrawingTarget.width;
                    }
                    // Lower half: AB replaces CA on the right.
                    while (--lowerRows >= 0) {
                        drawFlatScanline(DrawingTarget.pixels, offset, color, x1 >> 16, x3 >> 16);
                        x1 += xStepBC;
                        x3 += xStepAB;
                        offset += DrawingTarget.width;
                    }
                } else {
                    int lowerRows = yB - yA;
                    int upperRows = yA - yC;
                    int offset = rowOffsets[yC];
                    while (--upperRows >= 0) {
                        drawFlatScanline(DrawingTarget.pixels, offset, color, x2 >> 16, x1 >> 16);
                        x1 += xStepBC;
                        x2 += xStepCA;
                        offset += DrawingTarget.width;
                    }
                    while (--lowerRows >= 0) {
                        drawFlatScanline(DrawingTarget.pixels, offset, color, x3 >> 16, x1 >> 16);
                        x1 += xStepBC;
                        x3 += xStepAB;
                        offset += DrawingTarget.width;
                    }
                }
            } else {
                // B at or above A: B is the middle vertex and CA the long edge.
                int x2;
                int x1 = x2 = xC << 16;
                if (yC < 0) {
                    x1 -= xStepBC * yC;
                    x2 -= xStepCA * yC;
                    yC = 0;
                }
                int x3 = xB << 16;
                if (yB < 0) {
                    x3 -= xStepAB * yB;
                    yB = 0;
                }
                if (xStepBC < xStepCA) {
                    int lowerRows = yA - yB;
                    int upperRows = yB - yC;
                    int offset = rowOffsets[yC];
                    while (--upperRows >= 0) {
                        drawFlatScanline(DrawingTarget.pixels, offset, color, x1 >> 16, x2 >> 16);
                        x1 += xStepBC;
                        x2 += xStepCA;
                        offset += DrawingTarget.width;
                    }
                    // Lower half: AB replaces BC on the left.
                    while (--lowerRows >= 0) {
                        drawFlatScanline(DrawingTarget.pixels, offset, color, x3 >> 16, x2 >> 16);
                        x3 += xStepAB;
                        x2 += xStepCA;
                        offset += DrawingTarget.width;
                    }
                } else {
                    int lowerRows = yA - yB;
                    int upperRows = yB - yC;
                    int offset = rowOffsets[yC];
                    while (--upperRows >= 0) {
                        drawFlatScanline(DrawingTarget.pixels, offset, color, x2 >> 16, x1 >> 16);
                        x1 += xStepBC;
                        x2 += xStepCA;
                        offset += DrawingTarget.width;
                    }
                    while (--lowerRows >= 0) {
                        drawFlatScanline(DrawingTarget.pixels, offset, color, x2 >> 16, x3 >> 16);
                        x3 += xStepAB;
                        x2 += xStepCA;
                        offset += DrawingTarget.width;
                    }
                }
            }
        }
    }

    // Fills one row with a single colour, optionally blended with translucency
    private static void drawFlatScanline(int dest[], int offset, int color, int startX, int endX) {
        // Clamps without returning early; the startX < endX test below rejects spans emptied by
        // clipping.
        if (clipColumns) {
            if (endX > DrawingTarget.clipRight)
                endX = DrawingTarget.clipRight;
            if (startX < 0)
                startX = 0;
        }
        // Empty or reversed spans draw nothing.
        if (startX < endX) {
            int pixel = offset + startX;
            // Groups of four pixels; the 0 to 3 left over are written after the loop.
            int blocks = endX - startX >> 2;
            if (translucency == 0) {
                while (--blocks >= 0) {
                    dest[pixel++] = color;
                    dest[pixel++] = color;
                    dest[pixel++] = color;
                    dest[pixel++] = color;
                }
                int remaining = endX - startX & 3;
                while (--remaining >= 0)
                    dest[pixel++] = color;
            } else {
                int alpha = translucency;
                int inverseAlpha = 256 - translucency;
                // The colour's share is computed once per row, since the colour never changes
                // along it.
                int blended = ((color & 0xff00ff) * inverseAlpha >> 8 & 0xff00ff) + ((color & 0xff00) * inverseAlpha >> 8 & 0xff00);
                // dest[pixel - 1] is the pixel being written, as pixel steps before the right side.
                while (--blocks >= 0) {
                    dest[pixel++] = blended + ((dest[pixel - 1] & 0xff00ff) * alpha >> 8 & 0xff00ff) + ((dest[pixel - 1] & 0xff00) * alpha >> 8 & 0xff00);
                    dest[pixel++] = blended + ((dest[pixel - 1] & 0xff00ff) * alpha >> 8 & 0xff00ff) + ((dest[pixel - 1] & 0xff00) * alpha >> 8 & 0xff00);
                    dest[pixel++] = blended + ((dest[pixel - 1] & 0xff00ff) * alpha >> 8 & 0xff00ff) + ((dest[pixel - 1] & 0xff00) * alpha >> 8 & 0xff00);
                    dest[pixel++] = blended + ((dest[pixel - 1] & 0xff00ff) * alpha >> 8 & 0xff00ff) + ((dest[pixel - 1] & 0xff00) * alpha >> 8 & 0xff00);
                }
                int remaining = endX - startX & 3;
                // The tail pixels are blended the same way as the groups.
                while (--remaining >= 0)
                    dest[pixel++] = blended + ((dest[pixel - 1] & 0xff00ff) * alpha >> 8 & 0xff00ff) + ((dest[pixel - 1] & 0xff00) * alpha >> 8 & 0xff00);
            }
        }
    }

    // Textured triangle; the texture plane is given by the three points (tx, ty, tz)
    public static final void drawTexturedTriangle(int yA, int yB, int yC, int xA, int xB, int xC,
                                       int shadeA, int shadeB, int shadeC,
                                       int tx1, int tx2, int tx3, int ty1, int ty2, int ty3,
                                       int tz1, int tz2, int tz3, int textureId) {
        // Textured triangle. Shade values are interpolated like Gouraud colours, and u/v come from
        // a perspective divide against the texture plane. The texels are fetched first, because
        // that also sets textureTransparent for the texture drawn, which is 24 for id 1.
        int texels[] = getTexturePixels(textureId);
        // The flag holds for every row of this triangle and is read by drawTexturedScanline; the
        // next textured triangle overwrites it.
        textureOpaque = !textureTransparent[textureId == 1 ? 24 : textureId];
        // Plane vectors taken from point 1 (P): dx12, dy12, dz12 form M = P1 - P2, and dx31, dy31,
        // dz31 form N = P3 - P1.
        int dx12 = tx1 - tx2;
        int dy12 = ty1 - ty2;
        int dz12 = tz1 - tz2;
        int dx31 = tx3 - tx1;
        int dy31 = ty3 - ty1;
        int dz31 = tz3 - tz1;
        // u, v and w are dot products of the screen ray with cross products: u with N x P, v with
        // M x P, w with N x M. Base terms are the z components shifted by 14, x terms by 8 and y
        // terms by 5; since the scanline uses uDx >> 3 per pixel, each pixel is the ray (x -
        // originX, y - originY, 512) scaled by 32.
        int uBase = dx31 * ty1 - dy31 * tx1 << 14;
        int uDx = dy31 * tz1 - dz31 * ty1 << 8;
        int uDy = dz31 * tx1 - dx31 * tz1 << 5;
        // Each product of two coordinates is shifted by up to 14 bits, so plane coordinates must
        // stay small enough for the result to fit in an int.
        int vBase = dx12 * ty1 - dy12 * tx1 << 14;
        int vDx = dy12 * tz1 - dz12 * ty1 << 8;
        int vDy = dz12 * tx1 - dx12 * tz1 << 5;
        // w is the shared perspective denominator that u and v are divided by.
        int wBase = dy12 * dx31 - dx12 * dy31 << 14;
        int wDx = dz12 * dy31 - dy12 * dz31 << 8;
        int wDy = dx12 * dz31 - dz12 * dx31 << 5;
        int xStepAB = 0;
        int shadeStepAB = 0;
        if (yB != yA) {
            xStepAB = (xB - xA << 16) / (yB - yA);
            // Shade steps carry 16 fractional bits; rows pass shade >> 8, so the scanline receives
            // 8 fractional bits.
            shadeStepAB = (shadeB - shadeA << 16) / (yB - yA);
        }
        int xStepBC = 0;
        int shadeStepBC = 0;
        if (yC != yB) {
            xStepBC = (xC - xB << 16) / (yC - yB);
            shadeStepBC = (shadeC - shadeB << 16) / (yC - yB);
        }
        int xStepCA = 0;
        int shadeStepCA = 0;
        if (yC != yA) {
            xStepCA = (xA - xC << 16) / (yA - yC);
            shadeStepCA = (shadeA - shadeC << 16) / (yA - yC);
        }
        // Vertex order, clipping and left/right choice follow drawGouraudTriangle; u, v and w also
        // advance by one row's y term per row.
        if (yA <= yB && yA <= yC) {
            if (yA < DrawingTarget.clipBottom) {
                if (yB > DrawingTarget.clipBottom)
                    yB = DrawingTarget.clipBottom;
                if (yC > DrawingTarget.clipBottom)
                    yC = DrawingTarget.clipBottom;
                if (yB < yC) {
                    int x2;
                    int x1 = x2 = xA << 16;
                    int shade2;
                    // Both edges from A start at shadeA with 16 fractional bits.
                    int shade1 = shade2 = shadeA << 16;
                    if (yA < 0) {
                        x1 -= xStepCA * yA;
                        x2 -= xStepAB * yA;
                        shade1 -= shadeStepCA * yA;
                        shade2 -= shadeStepAB * yA;
                        yA = 0;
                    }
                    int x3 = xB << 16;
                    int shade3 = shadeB << 16;
                    if (yB < 0) {
                        x3 -= xStepBC * yB;
                        shade3 -= shadeStepBC * yB;
                        yB = 0;
                    }
                    // The plane is evaluated relative to the centre originY, starting at the
                    // clipped top row.
                    int rowY = yA - originY;
                    // u, v and w hold the plane values at column originX of the top drawn row; the
                    // scanline adds the x term for its own first column.
                    int u = uBase + uDy * rowY;
                    int v = vBase + vDy * rowY;
                    int w = wBase + wDy * rowY;
                    if (yA != yB && xStepCA < xStepAB || yA == yB && xStepCA > xStepBC) {
                        int lowerRows = yC - yB;
                        int upperRows = yB - yA;
                        int offset = rowOffsets[yA];
                        while (--upperRows >= 0) {
                            // u, v, w and their x steps go by value, so the scanline's stepping
                            // never disturbs the row values kept here.
                            drawTexturedScanline(DrawingTarget.pixels, texels, offset, x1 >> 16, x2 >> 16, shade1 >> 8,
                                    shade2 >> 8, u, v, w, uDx, vDx, wDx);
                            x1 += xStepCA;
                            x2 += xStepAB;
                            shade1 += shadeStepCA;
                            shade2 += shadeStepAB;
                            offset += DrawingTarget.width;
                            // One row down adds the y term once, at the same 2^5 scale as the
                            // per-pixel x term.
                            u += uDy;
                            v += vDy;
                            w += wDy;
                        }
                        while (--lowerRows >= 0) {
                            // Lower half: x3 and shade3 on BC replace AB on the right.
                            drawTexturedScanline(DrawingTarget.pixels, texels, offset, x1 >> 16, x3 >> 16, shade1 >> 8,
                                    shade3 >> 8, u, v, w, uDx, vDx, wDx);
                            x1 += xStepCA;
                            x3 += xStepBC;
                            shade1 += shadeStepCA;
                            shade3 += shadeStepBC;
                            offset += DrawingTarget.width;
                            u += uDy;
                            v += vDy;
                            w += wDy;
                        }
                    } else {
                        int lowerRows = yC - yB;
                        int upperRows = yB - yA;
                        int offset = rowOffsets[yA];
                        while (--upperRows >= 0) {
                            // Mirror: AB on the left and CA on the right.
                            drawTexturedScanline(DrawingTarget.pixels, texels, offset, x2 >> 16, x1 >> 16, shade2 >> 8,
                                    shade1 >> 8, u, v, w, uDx, vDx, wDx);
                            x1 += xStepCA;
                            x2 += xStepAB;
                            shade1 += shadeStepCA;
                            shade2 += shadeStepAB;
                            offset += DrawingTarget.width;
                            u += uDy;
                            v += vDy;
                            w += wDy;
                        }
                        while (--lowerRows >= 0) {
                            drawTexturedScanline(DrawingTarget.pixels, texels, offset, x3 >> 16, x1 >> 16, shade3 >> 8,
                                    shade1 >> 8, u, v, w, uDx, vDx, wDx);
                            x1 += xStepCA;
                            x3 += xStepBC;
                            shade1 += shadeStepCA;
                            shade3 += shadeStepBC;
                            offset += DrawingTarget.width;
                            u += uDy;
                            v += vDy;
                            w += wDy;
                        }
                    }
                } else {
                    int x2;
                    int x1 = x2 = xA << 16;
                    int shade2;
                    int shade1 = shade2 = shadeA << 16;
                    if (yA < 0) {
                        x1 -= xStepCA * yA;
                        x2 -= xStepAB * yA;
                        shade1 -= shadeStepCA * yA;
                        shade2 -= shadeStepAB * yA;
                        yA = 0;
                    }
                    int x3 = xC << 16;
                    int shade3 = shadeC << 16;
                    if (yC < 0) {
                        x3 -= xStepBC * yC;
                        shade3 -= shadeStepBC * yC;
                        yC = 0;
                    }
                    // The plane again starts at the clipped top row, here with C as the middle
                    // vertex.
                    int rowY = yA - originY;
                    int u = uBase + uDy * rowY;
                    int v = vBase + vDy * rowY;
                    int w = wBase + wDy * rowY;
                    if (yA != yC && xStepCA < xStepAB || yA == yC && xStepBC > xStepAB) {
                        int lowerRows = yB - yC;
                        int upperRows = yC - yA;
                        int offset = rowOffsets[yA];
                        while (--upperRows >= 0) {
                            drawTexturedScanline(DrawingTarget.pixels, texels, offset, x1 >> 16, x2 >> 16, shade1 >> 8,
                                    shade2 >> 8, u, v, w, uDx, vDx, wDx);
                            x1 += xStepCA;
                            x2 += xStepAB;
                            shade1 += shadeStepCA;
                            shade2 += shadeStepAB;
                            offset += DrawingTarget.width;
                            u += uDy;
                            v += vDy;
                            w += wDy;
                        }
                        while (--lowerRows >= 0) {
                            // Lower half: BC replaces CA on the left.
                            drawTexturedScanline(DrawingTarget.pixels, texels, offset, x3 >> 16, x2 >> 16, shade3 >> 8,
                                    shade2 >> 8, u, v, w, uDx, vDx, wDx);
                            x3 += xStepBC;
                            x2 += xStepAB;
                            shade3 += shadeStepBC;
                            shade2 += shadeStepAB;
                            offset += DrawingTarget.width;
                            u += uDy;
                            v += vDy;
                            w += wDy;
                        }
                    } else {
                        int lowerRows = yB - yC;
                        int upperRows = yC - yA;
                        int offset = rowOffsets[yA];
                        while (--upperRows >= 0) {
                            drawTexturedScanline(DrawingTarget.pixels, texels, offset, x2 >> 16, x1 >> 16, shade2 >> 8,
                                    shade1 >> 8, u, v, w, uDx, vDx, wDx);
                            x1 += xStepCA;
                            x2 += xStepAB;
                            shade1 += shadeStepCA;
                            shade2 += shadeStepAB;
                            offset += DrawingTarget.width;
                            u += uDy;
                            v += vDy;
                            w += wDy;
                        }
                        while (--lowerRows >= 0) {
                            drawTexturedScanline(DrawingTarget.pixels, texels, offset, x2 >> 16, x3 >> 16, shade2 >> 8,
                                    shade3 >> 8, u, v, w, uDx, vDx, wDx);
                            x3 += xStepBC;
                            x2 += xStepAB;
                            shade3 += shadeStepBC;
                            shade2 += shadeStepAB;
                            offset += DrawingTarget.width;
                            u += uDy;
                            v += vDy;
                            w += wDy;
                        }
                    }
                }
            }
        } else if (yB <= yC) {
            if (yB < DrawingTarget.clipBottom) {
                if (yC > DrawingTarget.clipBottom)
                    yC = DrawingTarget.clipBottom;
                if (yA > DrawingTarget.clipBottom)
                    yA = DrawingTarget.clipBottom;
                if (yC < yA) {
                    int x2;
                    int x1 = x2 = xB << 16;
                    int shade2;
                    int shade1 = shade2 = shadeB << 16;
                    if (yB < 0) {
                        x1 -= xStepAB * yB;
                        x2 -= xStepBC * yB;
                        shade1 -= shadeStepAB * yB;
                        shade2 -= shadeStepBC * yB;
                        yB = 0;
                    }
                    int x3 = xC << 16;
                    int shade3 = shadeC << 16;
                    if (yC < 0) {
                        x3 -= xStepCA * yC;
                        shade3 -= shadeStepCA * yC;
                        yC = 0;
                    }
                    // B is the top vertex here, so the plane starts at B's clipped row.
                    int rowY = yB - originY;
                    int u = uBase + uDy * rowY;
                    int v = vBase + vDy * rowY;
                    int w = wBase + wDy * rowY;
                    if (yB != yC && xStepAB < xStepBC || yB == yC && xStepAB > xStepCA) {
                        int lowerRows = yA - yC;
                        int upperRows = yC - yB;
                        int offset = rowOffsets[yB];
                        while (--upperRows >= 0) {
                            drawTexturedScanline(DrawingTarget.pixels, texels, offset, x1 >> 16, x2 >> 16, shade1 >> 8,
                                    shade2 >> 8, u, v, w, uDx, vDx, wDx);
                            x1 += xStepAB;
                            x2 += xStepBC;
                            shade1 += shadeStepAB;
                            shade2 += shadeStepBC;
                            offset += DrawingTarget.width;
                            u += uDy;
                            v += vDy;
                            w += wDy;
                        }
                        while (--lowerRows >= 0) {
                            // Lower half: CA replaces BC on the right.
                            drawTexturedScanline(DrawingTarget.pixels, texels, offset, x1 >> 16, x3 >> 16, shade1 >> 8,
                                    shade3 >> 8, u, v, w, uDx, vDx, wDx);
                            x1 += xStepAB;
                            x3 += xStepCA;
                            shade1 += shadeStepAB;
                            shade3 += shadeStepCA;
                            offset += DrawingTarget.width;
                            u += uDy;
                            v += vDy;
                            w += wDy;
                        }
                    } else {
                        int lowerRows = yA - yC;
                        int upperRows = yC - yB;
                        int offset = rowOffsets[yB];
                        while (--upperRows >= 0) {
                            drawTexturedScanline(DrawingTarget.pixels, texels, offset, x2 >> 16, x1 >> 16, shade2 >> 8,
                                    shade1 >> 8, u, v, w, uDx, vDx, wDx);
                            x1 += xStepAB;
                            x2 += xStepBC;
                            shade1 += shadeStepAB;
                            shade2 += shadeStepBC;
                            offset += DrawingTarget.width;
                            u += uDy;
                            v += vDy;
                            w += wDy;
                        }
                        while (--lowerRows >= 0) {
                            drawTexturedScanline(DrawingTarget.pixels, texels, offset, x3 >> 16, x1 >> 16, shade3 >> 8,
                                    shade1 >> 8, u, v, w, uDx, vDx, wDx);
                            x1 += xStepAB;
                            x3 += xStepCA;
                            shade1 += shadeStepAB;
                            shade3 += shadeStepCA;
                            offset += DrawingTarget.width;
                            u += uDy;
                            v += vDy;
                            w += wDy;
                        }
                    }
                } else {
                    int x2;
                    int x1 = x2 = xB << 16;
                    int shade2;
                    int shade1 = shade2 = shadeB << 16;
                    if (yB < 0) {
                        x1 -= xStepAB * yB;
                        x2 -= xStepBC * yB;
                        shade1 -= shadeStepAB * yB;
                        shade2 -= shadeStepBC * yB;
                        yB = 0;
                    }
                    int x3 = xA << 16;
                    int shade3 = shadeA << 16;
                    if (yA < 0) {
                        x3 -= xStepCA * yA;
                        shade3 -= shadeStepCA * yA;
                        yA = 0;
                    }
                    // A is the middle vertex; the plane still starts at B's clipped row.
                    int rowY = yB - originY;
                    int u = uBase + uDy * rowY;
                    int v = vBase + vDy * rowY;
                    int w = wBase + wDy * rowY;
                    // AB and BC both span rows, so their steps alone decide the sides.
                    if (xStepAB < xStepBC) {
                        int lowerRows = yC - yA;
                        int upperRows = yA - yB;
                        int offset = rowOffsets[yB];
                        while (--upperRows >= 0) {
                            drawTexturedScanline(DrawingTarget.pixels, texels, offset, x1 >> 16, x2 >> 16, shade1 >> 8,
                                    shade2 >> 8, u, v, w, uDx, vDx, wDx);
                            x1 += xStepAB;
                            x2 += xStepBC;
                            shade1 += shadeStepAB;
                            shade2 += shadeStepBC;
                            offset += DrawingTarget.width;
                            u += uDy;
                            v += vDy;
                            w += wDy;
                        }
                        while (--lowerRows >= 0) {
                            // x3 on CA becomes the left edge below A.
                            drawTexturedScanline(DrawingTarget.pixels, texels, offset, x3 >> 16, x2 >> 16, shade3 >> 8,
                                    shade2 >> 8, u, v, w, uDx, vDx, wDx);
                            x3 += xStepCA;
                            x2 += xStepBC;
                            shade3 += shadeStepCA;
                            shade2 += shadeStepBC;
                            offset += DrawingTarget.width;
                            u += uDy;
                            v += vDy;
                            w += wDy;
                        }
                    } else {
                        int lowerRows = yC - yA;
                        int upperRows = yA - yB;
                        int offset = rowOffsets[yB];
                        while (--upperRows >= 0) {
                            drawTexturedScanline(DrawingTarget.pixels, texels, offset, x2 >> 16, x1 >> 16, shade2 >> 8,
                                    shade1 >> 8, u, v, w, uDx, vDx, wDx);
                            x1 += xStepAB;
                            x2 += xStepBC;
                            shade1 += shadeStepAB;
                            shade2 += shadeStepBC;
                            offset += DrawingTarget.width;
                            u += uDy;
                            v += vDy;
                            w += wDy;
                        }
                        while (--lowerRows >= 0) {
                            drawTexturedScanline(DrawingTarget.pixels, texels, offset, x2 >> 16, x3 >> 16, shade2 >> 8,
                                    shade3 >> 8, u, v, w, uDx, vDx, wDx);
                            x3 += xStepCA;
                            x2 += xStepBC;
                            shade3 += shadeStepCA;
                            shade2 += shadeStepBC;
                            offset += DrawingTarget.width;
                            u += uDy;
                            v += vDy;
                            w += wDy;
                        }
                    }
                }
            }
        } else if (yC < DrawingTarget.clipBottom) {
            if (yA > DrawingTarget.clipBottom)
                yA = DrawingTarget.clipBottom;
            if (yB > DrawingTarget.clipBottom)
                yB = DrawingTarget.clipBottom;
            if (yA < yB) {
                int x2;
                int x1 = x2 = xC << 16;
                int shade2;
                int shade1 = shade2 = shadeC << 16;
                if (yC < 0) {
                    x1 -= xStepBC * yC;
                    x2 -= xStepCA * yC;
                    shade1 -= shadeStepBC * yC;
                    shade2 -= shadeStepCA * yC;
                    yC = 0;
                }
                int x3 = xA << 16;
                int shade3 = shadeA << 16;
                if (yA < 0) {
                    x3 -= xStepAB * yA;
                    shade3 -= shadeStepAB * yA;
                    yA = 0;
                }
                // C is the top vertex, so the plane starts at C's clipped row.
                int rowY = yC - originY;
                int u = uBase + uDy * rowY;
                int v = vBase + vDy * rowY;
                int w = wBase + wDy * rowY;
                // C lies strictly above A and B, so no flat-top case is needed.
                if (xStepBC < xStepCA) {
                    int lowerRows = yB - yA;
                    int upperRows = yA - yC;
                    int offset = rowOffsets[yC];
                    while (--upperRows >= 0) {
                        drawTexturedScanline(DrawingTarget.pixels, texels, offset, x1 >> 16, x2 >> 16, shade1 >> 8, shade2 >> 8,
                                u, v, w, uDx, vDx, wDx);
                        x1 += xStepBC;
                        x2 += xStepCA;
                        shade1 += shadeStepBC;
                        shade2 += shadeStepCA;
                        offset += DrawingTarget.width;
                        u += uDy;
                        v += vDy;
                        w += wDy;
                    }
                    while (--lowerRows >= 0) {
                        // Lower half: AB replaces CA on the right.
                        drawTexturedScanline(DrawingTarget.pixels, texels, offset, x1 >> 16, x3 >> 16, shade1 >> 8, shade3 >> 8,
                                u, v, w, uDx, vDx, wDx);
                        x1 += xStepBC;
                        x3 += xStepAB;
                        shade1 += shadeStepBC;
                        shade3 += shadeStepAB;
                        offset += DrawingTarget.width;
                        u += uDy;
                        v += vDy;
                        w += wDy;
                    }
                } else {
                    int lowerRows = yB - yA;
                    int upperRows = yA - yC;
                    int offset = rowOffsets[yC];
                    while (--upperRows >= 0) {
                        drawTexturedScanline(DrawingTarget.pixels, texels, offset, x2 >> 16, x1 >> 16, shade2 >> 8, shade1 >> 8,
                                u, v, w, uDx, vDx, wDx);
                        x1 += xStepBC;
                        x2 += xStepCA;
                        shade1 += shadeStepBC;
                        shade2 += shadeStepCA;
                        offset += DrawingTarget.width;
                        u += uDy;
                        v += vDy;
                        w += wDy;
                    }
                    while (--lowerRows >= 0) {
                        drawTexturedScanline(DrawingTarget.pixels, texels, offset, x3 >> 16, x1 >> 16, shade3 >> 8, shade1 >> 8,
                                u, v, w, uDx, vDx, wDx);
                        x1 += xStepBC;
                        x3 += xStepAB;
                        shade1 += shadeStepBC;
                        shade3 += shadeStepAB;
                        offset += DrawingTarget.width;
                        u += uDy;
                        v += vDy;
                        w += wDy;
                    }
                }
            } else {
                int x2;
                int x1 = x2 = xC << 16;
                int shade2;
                int shade1 = shade2 = shadeC << 16;
                if (yC < 0) {
                    x1 -= xStepBC * yC;
                    x2 -= xStepCA * yC;
                    shade1 -= shadeStepBC * yC;
                    shade2 -= shadeStepCA * yC;
                    yC = 0;
                }
                int x3 = xB << 16;
                int shade3 = shadeB << 16;
                if (yB < 0) {
                    x3 -= xStepAB * yB;
                    shade3 -= shadeStepAB * yB;
                    yB = 0;
                }
                // B is the middle vertex; the plane starts at C's clipped row.
                int rowY = yC - originY;
                int u = uBase + uDy * rowY;
                int v = vBase + vDy * rowY;
                int w = wBase + wDy * rowY;
                // BC is the left edge above B when its step is the smaller one.
                if (xStepBC < xStepCA) {
                    int lowerRows = yA - yB;
                    int upperRows = yB - yC;
                    int offset = rowOffsets[yC];
                    while (--upperRows >= 0) {
                        drawTexturedScanline(DrawingTarget.pixels, texels, offset, x1 >> 16, x2 >> 16, shade1 >> 8, shade2 >> 8,
                                u, v, w, uDx, vDx, wDx);
                        x1 += xStepBC;
                        x2 += xStepCA;
                        shade1 += shadeStepBC;
                        shade2 += shadeStepCA;
                        offset += DrawingTarget.width;
                        u += uDy;
                        v += vDy;
                        w += wDy;
                    }
                    while (--lowerRows >= 0) {
                        // x3 on AB becomes the left edge below B.
                        drawTexturedScanline(DrawingTarget.pixels, texels, offset, x3 >> 16, x2 >> 16, shade3 >> 8, shade2 >> 8,
                                u, v, w, uDx, vDx, wDx);
                        x3 += xStepAB;
                        x2 += xStepCA;
                        shade3 += shadeStepAB;
                        shade2 += shadeStepCA;
                        offset += DrawingTarget.width;
                        u += uDy;
                        v += vDy;
                        w += wDy;
                    }
                } else {
                    int lowerRows = yA - yB;
                    int upperRows = yB - yC;
                    int offset = rowOffsets[yC];
                    while (--upperRows >= 0) {
                        drawTexturedScanline(DrawingTarget.pixels, texels, offset, x2 >> 16, x1 >> 16, shade2 >> 8, shade1 >> 8,
                                u, v, w, uDx, vDx, wDx);
                        x1 += xStepBC;
                        x2 += xStepCA;
                        shade1 += shadeStepBC;
                        shade2 += shadeStepCA;
                        offset += DrawingTarget.width;
                        u += uDy;
                        v += vDy;
                        w += wDy;
                    }
                    while (--lowerRows >= 0) {
                        drawTexturedScanline(DrawingTarget.pixels, texels, offset, x2 >> 16, x3 >> 16, shade2 >> 8, shade3 >> 8,
                                u, v, w, uDx, vDx, wDx);
                        x3 += xStepAB;
                        x2 += xStepCA;
                        shade3 += shadeStepAB;
                        shade2 += shadeStepCA;
                        offset += DrawingTarget.width;
                        u += uDy;
                        v += vDy;
                        w += wDy;
                    }
                }
            }
        }
    }

    // Perspective-correct texture row; texture coordinates are recomputed every 8 pixels
    private static void drawTexturedScanline(int dest[], int texels[], int offset, int startX, int endX, int shadeStart,
                                             int shadeEnd, int u, int v, int w, int uDx, int vDx, int wDx) {
        // These stay 0 when the first divisor is 0, so sampling then starts at the texture's
        // corner.
        int texU = 0;
        int texV = 0;
        if (startX < endX) {
            int blocks;
            int shadeStep;
            int shade;
            // Clipped path: the shade step is per pixel and measured over the unclipped span.
            if (clipColumns) {
                int step = (shadeEnd - shadeStart) / (endX - startX);
                if (endX > DrawingTarget.clipRight)
                    endX = DrawingTarget.clipRight;
                if (startX < 0) {
                    // Columns left of 0 advance the shade by the skipped count.
                    shadeStart -= startX * step;
                    startX = 0;
                }
                if (startX >= endX)
                    return;
                // Groups of eight pixels share one perspective divide.
                blocks = endX - startX >> 3;
                // The per-pixel step has 8 fractional bits; times 8 pixels and 2^9 it becomes the
                // per-group step, hence the shift by 12.
                shadeStep = step << 12;
                // shade gets 17 fractional bits: its bits 21 and 22 pick the texel level, and bits
                // 23 up the extra right shift.
                shade = shadeStart << 9;
            } else {
                // Unclipped spans under eight pixels get a fixed shade and no groups, so only the
                // tail loop draws them.
                if (endX - startX > 7) {
                    blocks = endX - startX >> 3;
                    // Change over the groups without division: (32768 / blocks) times the change,
                    // shifted by 6, is change * 2^9 / blocks. A change of 256 over 4 groups gives
                    // 32768.
                    shadeStep = (shadeEnd - shadeStart) * reciprocalTable[blocks] >> 6;
                } else {
                    blocks = 0;
                    shadeStep = 0;
                }
                // Integer shade bits 4 and 5 choose the level and bits 6 up the shift: shade 100
                // is level 2, three quarters, with shift 1, so texels show at three eighths.
                // Shades up to 255 keep the shift at 3 or less.
                shade = shadeStart << 9;
            }
            int pixel = offset + startX;
            // Small textures: u and v carry 6 fractional bits per texel, and w is shifted by 12
            // before it divides them.
            if (smallTextures) {
                int uEnd = 0;
                int vEnd = 0;
                // Evaluates the plane at the row's first pixel relative to the centre originX,
                // using the per-pixel x terms (uDx >> 3).
                int dx = startX - originX;
                int uNum = u + (uDx >> 3) * dx;
                int vNum = v + (vDx >> 3) * dx;
                int wNum = w + (wDx >> 3) * dx;
                // A w from 0 to 4095 gives a divisor of 0, which skips the divide and leaves texU
                // and texV as they were.
                int divisor = wNum >> 12;
                if (divisor != 0) {
                    texU = uNum / divisor;
                    texV = vNum / divisor;
                    // u is clamped to columns 0 to 63, since 4032 is 63 << 6; v is not clamped
                    // because its lookup wraps.
                    if (texU < 0)
                        texU = 0;
                    else if (texU > 4032)
                        texU = 4032;
                }
                // uDx is the step across eight pixels (the per-pixel term is uDx >> 3), so these
                // are the plane values at the end of the first group.
                int nextU = uNum + uDx;
                int nextV = vNum + vDx;
                int nextW = wNum + wDx;
                int nextDivisor = nextW >> 12;
                if (nextDivisor != 0) {
                    // uEnd's lower clamp is 7, not 0 as for texU.
                    uEnd = nextU / nextDivisor;
                    vEnd = nextV / nextDivisor;
                    if (uEnd < 7)
                        uEnd = 7;
                    else if (uEnd > 4032)
                        uEnd = 4032;
                }
                // Per-pixel steps are the group's difference over 8, floored by the arithmetic
                // shift.
                int uStep = uEnd - texU >> 3;
                int vStep = vEnd - texV >> 3;
                // The level bits, shifted down by 3, land in bits 18 and 19 of u; after u >> 6
                // they add level * 4096, the start of that level in the buffer.
                int uShaded = texU + ((shade & 0x600000) >> 3);
                // Every texel in this group is shifted right by this amount.
                int shift = shade >> 23;
                if (textureOpaque) {
                    while (blocks-- > 0) {
                        // texV & 0xfc0 keeps v's row bits, wrapping every 64 rows, and uShaded >>
                        // 6 is the column: texV 5000 reads row 14 (offset 896) and texU 1000
                        // column 15.
                        dest[pixel++] = texels[(texV & 0xfc0) + (uShaded >> 6)] >>> shift;
                        int u1 = uShaded + uStep;
                        int v1 = texV + vStep;
                        dest[pixel++] = texels[(v1 & 0xfc0) + (u1 >> 6)] >>> shift;
                        int u2 = u1 + uStep;
                        int v2 = v1 + vStep;
                        dest[pixel++] = texels[(v2 & 0xfc0) + (u2 >> 6)] >>> shift;
                        int u3 = u2 + uStep;
                        int v3 = v2 + vStep;
                        dest[pixel++] = texels[(v3 & 0xfc0) + (u3 >> 6)] >>> shift;
                        int u4 = u3 + uStep;
                        int v4 = v3 + vStep;
                        dest[pixel++] = texels[(v4 & 0xfc0) + (u4 >> 6)] >>> shift;
                        int u5 = u4 + uStep;
                        int v5 = v4 + vStep;
                        dest[pixel++] = texels[(v5 & 0xfc0) + (u5 >> 6)] >>> shift;
                        int u6 = u5 + uStep;
                        int v6 = v5 + vStep;
                        dest[pixel++] = texels[(v6 & 0xfc0) + (u6 >> 6)] >>> shift;
                        // The eighth pixel's u and v are used inline and not kept, since the next
                        // group restarts from the divided endpoint.
                        dest[pixel++] = texels[(v6 + vStep & 0xfc0) + (u6 + uStep >> 6)] >>> shift;
                        // Each group starts from the endpoint computed by division, so rounding in
                        // the per-pixel steps never builds up along the row.
                        int blockStartU = uEnd;
                        texV = vEnd;
                        nextU += uDx;
                        nextV += vDx;
                        nextW += wDx;
                        // When this divisor is 0, uEnd and vEnd keep the previous group's values,
                        // so the next group's steps come out 0.
                        int blockDivisor = nextW >> 12;
                        if (blockDivisor != 0) {
                            uEnd = nextU / blockDivisor;
                            vEnd = nextV / blockDivisor;
                            if (uEnd < 7)
                                uEnd = 7;
                            else if (uEnd > 4032)
                                uEnd = 4032;
                        }
                        uStep = uEnd - blockStartU >> 3;
                        vStep = vEnd - texV >> 3;
                        // Level and shift change only at group boundaries.
                        shade += shadeStep;
                        uShaded = blockStartU + ((shade & 0x600000) >> 3);
                        shift = shade >> 23;
                    }
                    // The 0 to 7 leftover pixels continue with the last steps, level and shift.
                    int remaining = endX - startX & 7;
                    while (remaining-- > 0) {
                        dest[pixel++] = texels[(texV & 0xfc0) + (uShaded >> 6)] >>> shift;
                        uShaded += uStep;
                        texV += vStep;
                    }
                } else {
                    // A zero texel leaves the framebuffer pixel unchanged. A nonzero buffer texel
                    // can still read 0 after the shift, for example 1 shifted by 1, and is skipped
                    // the same way.
                    while (blocks-- > 0) {
                        int texel1;
                        if ((texel1 = texels[(texV & 0xfc0) + (uShaded >> 6)] >>> shift) != 0)
                            dest[pixel] = texel1;
                        pixel++;
                        int u1 = uShaded + uStep;
                        int v1 = texV + vStep;
                        int texel2;
                        if ((texel2 = texels[(v1 & 0xfc0) + (u1 >> 6)] >>> shift) != 0)
                            dest[pixel] = texel2;
                        pixel++;
                        int u2 = u1 + uStep;
                        int v2 = v1 + vStep;
                        int texel3;
                        if ((texel3 = texels[(v2 & 0xfc0) + (u2 >> 6)] >>> shift) != 0)
                            dest[pixel] = texel3;
                        pixel++;
                        int u3 = u2 + uStep;
                        int v3 = v2 + vStep;
                        int texel4;
                        if ((texel4 = texels[(v3 & 0xfc0) + (u3 >> 6)] >>> shift) != 0)
                            dest[pixel] = texel4;
                        pixel++;
                        int u4 = u3 + uStep;
                        int v4 = v3 + vStep;
                        int texel5;
                        if ((texel5 = texels[(v4 & 0xfc0) + (u4 >> 6)] >>> shift) != 0)
                            dest[pixel] = texel5;
                        pixel++;
                        int u5 = u4 + uStep;
                        int v5 = v4 + vStep;
                        int texel6;
                        if ((texel6 = texels[(v5 & 0xfc0) + (u5 >> 6)] >>> shift) != 0)
                            dest[pixel] = texel6;
                        pixel++;
                        int u6 = u5 + uStep;
                        int v6 = v5 + vStep;
                        int texel7;
                        if ((texel7 = texels[(v6 & 0xfc0) + (u6 >> 6)] >>> shift) != 0)
                            dest[pixel] = texel7;
                        pixel++;
                        int texel8;
                        if ((texel8 = texels[(v6 + vStep & 0xfc0) + (u6 + uStep >> 6)] >>> shift) != 0)
                            dest[pixel] = texel8;
                        pixel++;
                        // Same endpoint restart as in the opaque loop.
                        int blockStartU = uEnd;
                        texV = vEnd;
                        nextU += uDx;
                        nextV += vDx;
                        nextW += wDx;
                        int blockDivisor = nextW >> 12;
                        if (blockDivisor != 0) {
                            uEnd = nextU / blockDivisor;
                            vEnd = nextV / blockDivisor;
                            if (uEnd < 7)
                                uEnd = 7;
                            else if (uEnd > 4032)
                                uEnd = 4032;
                        }
                        uStep = uEnd - blockStartU >> 3;
                        vStep = vEnd - texV >> 3;
                        shade += shadeStep;
                        uShaded = blockStartU + ((shade & 0x600000) >> 3);
                        shift = shade >> 23;
                    }
                    // The tail pixels get the same zero test.
                    int remaining = endX - startX & 7;
                    while (remaining-- > 0) {
                        int texel;
                        if ((texel = texels[(texV & 0xfc0) + (uShaded >> 6)] >>> shift) != 0)
                            dest[pixel] = texel;
                        pixel++;
                        uShaded += uStep;
                        texV += vStep;
                    }
                }
            } else {
                // Large textures: the same scheme with 128 texels per side.
                int uEnd = 0;
                int vEnd = 0;
                int dx = startX - originX;
                int uNum = u + (uDx >> 3) * dx;
                int vNum = v + (vDx >> 3) * dx;
                int wNum = w + (wDx >> 3) * dx;
                // Shifting w by 14 instead of 12 makes each quotient four times larger, so a point
                // on the plane lands at the same relative place on a texture twice as wide, with
                // one more fractional bit.
                int divisor = wNum >> 14;
                if (divisor != 0) {
                    texU = uNum / divisor;
                    texV = vNum / divisor;
                    // Columns 0 to 127, since 16256 is 127 << 7.
                    if (texU < 0)
                        texU = 0;
                    else if (texU > 16256)
                        texU = 16256;
                }
                int nextU = uNum + uDx;
                int nextV = vNum + vDx;
                int nextW = wNum + wDx;
                // uDx again spans eight pixels, so these are the values at the first group's end.
                int nextDivisor = nextW >> 14;
                if (nextDivisor != 0) {
                    uEnd = nextU / nextDivisor;
                    vEnd = nextV / nextDivisor;
                    if (uEnd < 7)
                        uEnd = 7;
                    else if (uEnd > 16256)
                        uEnd = 16256;
                }
                int uStep = uEnd - texU >> 3;
                int vStep = vEnd - texV >> 3;
                // The level bits are added unshifted; after u >> 7 they give level * 16384, the
                // start of one level in the large buffer.
                int uShaded = texU + (shade & 0x600000);
                int shift = shade >> 23;
                if (textureOpaque) {
                    while (blocks-- > 0) {
                        // texV & 0x3f80 keeps the row times 128, wrapping every 128 rows, and
                        // uShaded >> 7 is the column: texV 20000 reads row 28 (offset 3584).
                        dest[pixel++] = texels[(texV & 0x3f80) + (uShaded >> 7)] >>> shift;
                        int u1 = uShaded + uStep;
                        int v1 = texV + vStep;
                        dest[pixel++] = texels[(v1 & 0x3f80) + (u1 >> 7)] >>> shift;
                        int u2 = u1 + uStep;
                        int v2 = v1 + vStep;
                        dest[pixel++] = texels[(v2 & 0x3f80) + (u2 >> 7)] >>> shift;
                        int u3 = u2 + uStep;
                        int v3 = v2 + vStep;
                        dest[pixel++] = texels[(v3 & 0x3f80) + (u3 >> 7)] >>> shift;
                        int u4 = u3 + uStep;
                        int v4 = v3 + vStep;
                        dest[pixel++] = texels[(v4 & 0x3f80) + (u4 >> 7)] >>> shift;
                        int u5 = u4 + uStep;
                        int v5 = v4 + vStep;
                        dest[pixel++] = texels[(v5 & 0x3f80) + (u5 >> 7)] >>> shift;
                        int u6 = u5 + uStep;
                        int v6 = v5 + vStep;
                        dest[pixel++] = texels[(v6 & 0x3f80) + (u6 >> 7)] >>> shift;
                        // The eighth pixel is fetched inline; the next group restarts from the
                        // divided endpoint.
                        dest[pixel++] = texels[(v6 + vStep & 0x3f80) + (u6 + uStep >> 7)] >>> shift;
                        int blockStartU = uEnd;
                        texV = vEnd;
                        nextU += uDx;
                        nextV += vDx;
                        nextW += wDx;
                        // A divisor of 0 keeps the previous endpoints, so the next group's steps
                        // are 0.
                        int blockDivisor = nextW >> 14;
                        if (blockDivisor != 0) {
                            uEnd = nextU / blockDivisor;
                            vEnd = nextV / blockDivisor;
                            if (uEnd < 7)
                                uEnd = 7;
                            else if (uEnd > 16256)
                                uEnd = 16256;
                        }
                        uStep = uEnd - blockStartU >> 3;
                        vStep = vEnd - texV >> 3;
                        shade += shadeStep;
                        uShaded = blockStartU + (shade & 0x600000);
                        shift = shade >> 23;
                    }
                    // The 0 to 7 leftover pixels use the last group's steps and shade.
                    int remaining = endX - startX & 7;
                    while (remaining-- > 0) {
                        dest[pixel++] = texels[(texV & 0x3f80) + (uShaded >> 7)] >>> shift;
                        uShaded += uStep;
                        texV += vStep;
                    }
                } else {
                    // Zero texels are skipped, leaving the framebuffer pixel as it was.
                    while (blocks-- > 0) {
                        int texel1;
                        if ((texel1 = texels[(texV & 0x3f80) + (uShaded >> 7)] >>> shift) != 0)
                            dest[pixel] = texel1;
                        pixel++;
                        int u1 = uShaded + uStep;
                        int v1 = texV + vStep;
                        int texel2;
                        if ((texel2 = texels[(v1 & 0x3f80) + (u1 >> 7)] >>> shift) != 0)
                            dest[pixel] = texel2;
                        pixel++;
                        int u2 = u1 + uStep;
                        int v2 = v1 + vStep;
                        int texel3;
                        if ((texel3 = texels[(v2 & 0x3f80) + (u2 >> 7)] >>> shift) != 0)
                            dest[pixel] = texel3;
                        pixel++;
                        int u3 = u2 + uStep;
                        int v3 = v2 + vStep;
                        int texel4;
                        if ((texel4 = texels[(v3 & 0x3f80) + (u3 >> 7)] >>> shift) != 0)
                            dest[pixel] = texel4;
                        pixel++;
                        int u4 = u3 + uStep;
                        int v4 = v3 + vStep;
                        int texel5;
                        if ((texel5 = texels[(v4 & 0x3f80) + (u4 >> 7)] >>> shift) != 0)
                            dest[pixel] = texel5;
                        pixel++;
                        int u5 = u4 + uStep;
                        int v5 = v4 + vStep;
                        int texel6;
                        if ((texel6 = texels[(v5 & 0x3f80) + (u5 >> 7)] >>> shift) != 0)
                            dest[pixel] = texel6;
                        pixel++;
                        int u6 = u5 + uStep;
                        int v6 = v5 + vStep;
                        int texel7;
                        if ((texel7 = texels[(v6 & 0x3f80) + (u6 >> 7)] >>> shift) != 0)
                            dest[pixel] = texel7;
                        pixel++;
                        int texel8;
                        if ((texel8 = texels[(v6 + vStep & 0x3f80) + (u6 + uStep >> 7)] >>> shift) != 0)
                            dest[pixel] = texel8;
                        pixel++;
                        // Each group again restarts from the exact divided endpoint.
                        int blockStartU = uEnd;
                        texV = vEnd;
                        nextU += uDx;
                        nextV += vDx;
                        nextW += wDx;
                        int blockDivisor = nextW >> 14;
                        if (blockDivisor != 0) {
                            uEnd = nextU / blockDivisor;
                            vEnd = nextV / blockDivisor;
                            if (uEnd < 7)
                                uEnd = 7;
                            else if (uEnd > 16256)
                                uEnd = 16256;
                        }
                        uStep = uEnd - blockStartU >> 3;
                        vStep = vEnd - texV >> 3;
                        shade += shadeStep;
                        uShaded = blockStartU + (shade & 0x600000);
                        shift = shade >> 23;
                    }
                    // The tail pixels get the same zero test as the groups.
                    int remaining = endX - startX & 7;
                    while (remaining-- > 0) {
                        int texel;
                        if ((texel = texels[(texV & 0x3f80) + (uShaded >> 7)] >>> shift) != 0)
                            dest[pixel] = texel;
                        pixel++;
                        uShaded += uStep;
                        texV += vStep;
                    }
                }
            }
        }
    }
}
