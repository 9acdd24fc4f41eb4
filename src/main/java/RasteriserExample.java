import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import javax.imageio.ImageIO;

/**
 * Example caller: loads the textures of an archive, draws a flat, a Gouraud-shaded, a textured
 * and a translucent triangle into a framebuffer of its own, and writes it to a PNG file.
 * Usage: java -cp target/classes RasteriserExample ARCHIVE OUT.png
 */
final class RasteriserExample {
    public static void main(String[] args) throws IOException {
        int width = 256;
        int height = 256;
        int[] pixels = new int[width * height];
        Arrays.fill(pixels, 0x202020);
        DrawingTarget.pixels = pixels;
        DrawingTarget.width = width;
        DrawingTarget.height = height;
        DrawingTarget.clipBottom = height;
        DrawingTarget.clipRight = width;
        Rasteriser.clipColumns = true;
        Rasteriser.buildRowOffsets();
        Rasteriser.loadTextures(new Archive(Files.readAllBytes(Path.of(args[0]))));
        Rasteriser.allocateTexturePool();
        Rasteriser.setBrightness(0.8);

        // Flat, top left.
        Rasteriser.drawFlatTriangle(16, 16, 112, 16, 112, 16, 0x3366cc);
        // Gouraud, top right: one green hue shaded from dark to light corners (colours are HSL
        // indices, hue << 10 | saturation << 7 | lightness).
        Rasteriser.drawGouraudTriangle(16, 16, 112, 144, 240, 240, 21 << 10 | 5 << 7 | 16,
                21 << 10 | 5 << 7 | 64, 21 << 10 | 5 << 7 | 112);
        // Textured, below: texture 0 on a plane at depth 512, one unit a pixel, from (16, 128)
        // across 224 pixels and down 112.
        Rasteriser.drawTexturedTriangle(128, 128, 240, 16, 240, 128, 0, 0, 0,
                16 - 128, 240 - 128, 16 - 128, 0, 0, 112, 512, 512, 512, 0);
        // Translucent yellow across the middle, at an even mix.
        Rasteriser.translucency = 128;
        Rasteriser.drawFlatTriangle(64, 64, 176, 64, 192, 128, 0xffff00);

        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, width, height, pixels, 0, width);
        ImageIO.write(image, "png", new File(args[1]));
    }
}
