import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An indexed-colour image read from an archive entry. The entry holds, big-endian: u16 full
 * width, u16 full height; u8 palette size n and n colours of red, green, blue bytes; then the
 * images one after another, each u16 x offset, u16 y offset, u16 width, u16 height and width *
 * height u8 palette indices, row by row. The pixels may be a trimmed part of the full-size image,
 * placed at the offsets.
 */
class IndexedImage extends DrawingTarget {
    /**
     * Palette indices, row-major, width wide.
     */
    public byte[] pixels;
    /**
     * The palette, 0xRRGGBB.
     */
    public int[] palette;
    /**
     * Width of the pixels held now.
     */
    public int width;
    private int height;
    private int offsetX;
    private int offsetY;
    /**
     * Full width that the image stands for.
     */
    public int fullWidth;
    private int fullHeight;

    /**
     * Reads the image at position index of the archive entry called name. A missing entry or
     * short data throws.
     */
    IndexedImage(Archive archive, String name, int index) throws IOException {
        byte[] data = archive.getEntry(name);
        if (data == null)
            throw new FileNotFoundException(name);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        fullWidth = in.readUnsignedShort();
        fullHeight = in.readUnsignedShort();
        palette = new int[in.readUnsignedByte()];
        for (int i = 0; i < palette.length; i++)
            palette[i] = in.readUnsignedByte() << 16 | in.readUnsignedByte() << 8 | in.readUnsignedByte();
        for (int i = 0; i <= index; i++) {
            offsetX = in.readUnsignedShort();
            offsetY = in.readUnsignedShort();
            width = in.readUnsignedShort();
            height = in.readUnsignedShort();
            pixels = new byte[width * height];
            in.readFully(pixels);
        }
    }

    /**
     * Halves the full-size image in each direction: the pixels become its index at each even x
     * and even y, with index 0 outside the trimmed part.
     */
    public void halve() {
        resample(2);
    }

    /**
     * Pads the trimmed pixels out to the full size with index 0 around them.
     */
    public void pad() {
        resample(1);
    }

    /**
     * Replaces the pixels with every step-th pixel of the full-size image in each direction, index
     * 0 outside the trimmed part, so that the offsets become 0.
     */
    private void resample(int step) {
        int newWidth = fullWidth / step;
        int newHeight = fullHeight / step;
        byte[] resampled = new byte[newWidth * newHeight];
        for (int y = 0; y < newHeight; y++) {
            int sourceY = y * step - offsetY;
            for (int x = 0; x < newWidth; x++) {
                int sourceX = x * step - offsetX;
                if (sourceX >= 0 && sourceX < width && sourceY >= 0 && sourceY < height)
                    resampled[x + y * newWidth] = pixels[sourceX + sourceY * width];
            }
        }
        pixels = resampled;
        width = fullWidth = newWidth;
        height = fullHeight = newHeight;
        offsetX = offsetY = 0;
    }
}
