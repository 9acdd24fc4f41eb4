/**
 * The drawing target. A caller sets these static fields directly, and the rasteriser draws into
 * pixels and clips against them.
 */
class DrawingTarget {
    /**
     * Framebuffer of 0xRRGGBB pixels, row-major.
     */
    public static int[] pixels;
    /**
     * Width of the framebuffer, which is also its row stride.
     */
    public static int width;
    /**
     * Height of the framebuffer. buildRowOffsets makes one row offset per row.
     */
    public static int height;
    /**
     * Clip bottom: rows [0, clipBottom) are drawn.
     */
    public static int clipBottom;
    /**
     * Clip right: columns [0, clipRight) are drawn when the rasteriser's clipColumns is set.
     */
    public static int clipRight;
}
