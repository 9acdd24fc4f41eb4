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
     * Palette indices, row-major, anInt883 wide.
     */
    public byte[] aByteArray881;
    /**
     * The palette, 0xRRGGBB.
     */
    public int[] anIntArray882;
    /**
     * Width of the pixels held now.
     */
    public int anInt883;
    private int height;
    private int offsetX;
    private int offsetY;
    /**
     * Full width that the image stands for.
     */
    public int anInt887;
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
        anInt887 = in.readUnsignedShort();
        fullHeight = in.readUnsignedShort();
        anIntArray882 = new int[in.readUnsignedByte()];
        for (int i = 0; i < anIntArray882.length; i++)
            anIntArray882[i] = in.readUnsignedByte() << 16 | in.readUnsignedByte() << 8 | in.readUnsignedByte();
        for (int i = 0; i <= index; i++) {
            offsetX = in.readUnsignedShort();
            offsetY = in.readUnsignedShort();
            anInt883 = in.readUnsignedShort();
            height = in.readUnsignedShort();
            aByteArray881 = new byte[anInt883 * height];
            in.readFully(aByteArray881);
        }
    }

    /**
     * Halves the full-size image in each direction: the pixels become its index at each even x
     * and even y, with index 0 outside the trimmed part.
     */
    public void method432() {
        resample(2);
    }

    /**
     * Pads the trimmed pixels out to the full size with index 0 around them.
     */
    public void method433() {
        resample(1);
    }

    /**
     * Replaces the pixels with every step-th pixel of the full-size image in each direction, index
     * 0 outside the trimmed part, so that the offsets become 0.
     */
    private void resample(int step) {
        int newWidth = anInt887 / step;
        int newHeight = fullHeight / step;
        byte[] pixels = new byte[newWidth * newHeight];
        for (int y = 0; y < newHeight; y++) {
            int sourceY = y * step - offsetY;
            for (int x = 0; x < newWidth; x++) {
                int sourceX = x * step - offsetX;
                if (sourceX >= 0 && sourceX < anInt883 && sourceY >= 0 && sourceY < height)
                    pixels[x + y * newWidth] = aByteArray881[sourceX + sourceY * anInt883];
            }
        }
        aByteArray881 = pixels;
        anInt883 = anInt887 = newWidth;
        height = fullHeight = newHeight;
        offsetX = offsetY = 0;
    }
}
