/*
 * Checks ImageScaler.scaleImage by reading every pixel of the scaled Image back, on
 * MicroEmulator's device started once for the class.
 */
package decoder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;


import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class ImageScalerTest {

    /** MicroEmulator's device, without a MIDlet. */
    @BeforeClass
    public static void emulator() throws Exception {
        main.EmulatorDevice.start();
    }

    private static int[] pixels(Image image) {
        // Reads the whole image row by row, with scan length equal to the width; the alpha byte is
        // masked off so the values 1 to 6 compare as written.
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        for (int i = 0; i < rgb.length; i++)
            rgb[i] &= 0xFFFFFF;
        return rgb;
    }

    /** Nearest neighbour up and down, each axis on its own. */
    @Test
    public void scalesByNearestNeighbour() {
        // Source rows are 1,2,3 and 4,5,6: at 6x3 each pixel doubles and row 1 repeats, and at 2x1
        // only columns 0 and 2 of row 1 remain.
        Image source = Image.createRGBImage(new int[] { 1, 2, 3, 4, 5, 6 }, 3, 2, false);
        Image up = ImageScaler.scaleImage(source, 6, 3);
        assertEquals(6, up.getWidth());
        assertEquals(3, up.getHeight());
        assertArrayEquals(new int[] { 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 4, 4, 5, 5, 6, 6 }, pixels(up));
        assertArrayEquals(new int[] { 4, 6 }, pixels(ImageScaler.scaleImage(source, 2, 1)));
    }
}
