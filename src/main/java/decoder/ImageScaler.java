package decoder;

import javax.microedition.lcdui.Image;

/**
 * Image scaling for MIDP, which has none of its own: nearest neighbour through getRGB and
 * createRGBImage.
 */
public final class ImageScaler {

    /**
     * Returns the image scaled to width x height; the same image when it already has that size.
     */
    public static Image scaleImage(Image source, int width, int height) {
        int srcWidth = source.getWidth();
        int srcHeight = source.getHeight();
        if (srcWidth == width && srcHeight == height) {
            return source;
        }
        int[] src = new int[srcWidth * srcHeight];
        source.getRGB(src, 0, srcWidth, 0, 0, srcWidth, srcHeight);
        int[] dst = new int[width * height];
        // each target pixel takes the source pixel under its centre
        for (int y = 0; y < height; y++) {
            // Centre sampling: with srcHeight 480 and height 240, target row 0 reads source row 1
            // and row 239 reads 479. Since 2y + 1 < 2 * height, the index stays below srcHeight.
            int row = ((2 * y + 1) * srcHeight / (2 * height)) * srcWidth;
            for (int x = 0; x < width; x++) {
                dst[y * width + x] = src[row + (2 * x + 1) * srcWidth / (2 * width)];
            }
        }
        // false: no alpha channel is kept.
        return Image.createRGBImage(dst, width, height, false);
    }
}
