/**
 * The drawing target. A caller sets these static fields directly, and the rasteriser draws into
 * anIntArray733 and clips against them.
 */
class DrawingTarget {
    /**
     * Framebuffer of 0xRRGGBB pixels, row-major.
     */
    public static int[] anIntArray733;
    /**
     * Row stride of anIntArray733, which is the width.
     */
    public static int anInt734;
    /**
     * Height of anIntArray733. method387 makes one row offset per row.
     */
    public static int anInt735;
    /**
     * Clip bottom: rows [0, anInt737) are drawn.
     */
    public static int anInt737;
    /**
     * Clip right: columns [0, anInt740) are drawn when the rasteriser's aBool760 is set.
     */
    public static int anInt740;
}
