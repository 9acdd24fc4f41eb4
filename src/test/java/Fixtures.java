import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.function.IntBinaryOperator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Builds drawing targets, archives and image entries for the tests.
 */
final class Fixtures {
    /**
     * Points the drawing target at a new width x height framebuffer, clipped to its full size, and
     * builds its row table with buildRowOffsets.
     */
    static int[] target(int width, int height) {
        DrawingTarget.pixels = new int[width * height];
        DrawingTarget.width = width;
        DrawingTarget.height = height;
        DrawingTarget.clipBottom = height;
        DrawingTarget.clipRight = width;
        Rasteriser.buildRowOffsets();
        return DrawingTarget.pixels;
    }

    /**
     * A ZIP archive holding each entry under its name.
     */
    static Archive archive(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue());
            }
        }
        return new Archive(bytes.toByteArray());
    }

    /**
     * An image entry in the README's layout: one image, width x height at (x, y) in the full
     * size, whose palette index at (column, row) of the stored part is pixel(column, row).
     */
    static byte[] image(int fullWidth, int fullHeight, int[] palette, int x, int y, int width, int height,
                        IntBinaryOperator pixel) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(fullWidth);
        out.writeShort(fullHeight);
        out.writeByte(palette.length);
        for (int colour : palette) {
            out.writeByte(colour >> 16);
            out.writeByte(colour >> 8);
            out.writeByte(colour);
        }
        out.writeShort(x);
        out.writeShort(y);
        out.writeShort(width);
        out.writeShort(height);
        for (int row = 0; row < height; row++)
            for (int column = 0; column < width; column++)
                out.writeByte(pixel.applyAsInt(column, row));
        return bytes.toByteArray();
    }
}
