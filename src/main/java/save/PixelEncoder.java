/*
 * Converts an ARGB pixel buffer into file bytes for one of the Settings snapshot modes. Mode 0
 * builds a BmpImage, mode 1 runs JpegFrameEncoder with 100 as its last argument, and every other
 * value yields a raw dump of four bytes per pixel. encodePixels works on an int array it is given,
 * while encodeImage first copies the whole Image through getRGB and then takes the same three
 * routes.
 */
package save;

import javax.microedition.lcdui.Image;

import sys.Settings;

/**
 * Encodes pixel data to byte arrays for storage.
 */
public final class PixelEncoder {

    /**
     * Encodes pixel array to the given format.
     */
    public static byte[] encodePixels(int[] pixels, int width, int height,
                                       int format) {
        // SNAP_DRV and any unknown mode fall to the default branch, so an odd mode value never
        // fails here; it gets the raw dump.
        switch (format) {
            case Settings.SNAP_BMP:
                BmpImage bmp = new BmpImage(pixels, width, height);
                return bmp.toBytes();
            case Settings.SNAP_JPG:
                JpegFrameEncoder jpg = new JpegFrameEncoder(pixels, width, height, 100);
                return jpg.encode();
            default: {
                // The output length comes from pixels.length, not width times height, and no
                // header is written. Example: pixel 0x80102030 becomes the four bytes 0x80, 0x10,
                // 0x20, 0x30.
                byte[] argb = new byte[pixels.length * 4];
                for (int i = 0; i < pixels.length; i++) {
                    // Bytes 0 to 3 are the pixel's alpha, red, green and blue.
                    argb[i * 4 + 0] = (byte) ((pixels[i] >> 24) & 0xff);
                    argb[i * 4 + 1] = (byte) ((pixels[i] >> 16) & 0xff);
                    argb[i * 4 + 2] = (byte) ((pixels[i] >> 8) & 0xff);
                    argb[i * 4 + 3] = (byte) (pixels[i] & 0xff);
                }
                return argb;
            }
        }
    }

    /**
     * Encodes an MIDP Image to the given format.
     */
    public static byte[] encodeImage(Image img, int format) {
        byte[] fileData = null;
        int w = img.getWidth();
        int h = img.getHeight();
        switch (format) {
            case Settings.SNAP_BMP: {
                // getRGB with offset 0 and scan length w fills the array row by row, so pixel (x,
                // y) lands at index y * w + x.
                int[] rgb = new int[w * h];
                img.getRGB(rgb, 0, w, 0, 0, w, h);
                BmpImage bmp = new BmpImage(rgb, w, h);
                fileData = bmp.toBytes();
                break;
            }
            case Settings.SNAP_JPG: {
                int[] rgb = new int[w * h];
                img.getRGB(rgb, 0, w, 0, 0, w, h);
                JpegFrameEncoder jpg = new JpegFrameEncoder(rgb, w, h, 100);
                fileData = jpg.encode();
                break;
            }
            default: {
                int[] rgb = new int[w * h];
                img.getRGB(rgb, 0, w, 0, 0, w, h);
                byte[] argb = new byte[rgb.length * 4];
                for (int i = 0; i < rgb.length; i++) {
                    argb[i * 4 + 0] = (byte) ((rgb[i] >> 24) & 0xff);
                    argb[i * 4 + 1] = (byte) ((rgb[i] >> 16) & 0xff);
                    argb[i * 4 + 2] = (byte) ((rgb[i] >> 8) & 0xff);
                    argb[i * 4 + 3] = (byte) (rgb[i] & 0xff);
                }
                return argb;
            }
        }
        return fileData;
    }
}
