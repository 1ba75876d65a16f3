package save;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import dataframe.BaseImage;
import sys.Settings;

/**
 * Snapshots saved by SnapshotWriter into the record store, read back as the Snapshot Viewer does
 * (record names, times, readRecord; a BMP shown through BmpImage).
 */
public class SnapshotWriterTest {

    /** MicroEmulator's device and in-memory RMS, without a MIDlet. */
    @BeforeClass
    public static void emulator() throws Exception {
        main.EmulatorDevice.start();
        Settings.initDefaults();
    }

    /** A picture: noise in the first eight columns, faint noise on a flat colour on the right. */
    private static int[] picture(int w, int h) {
        // A fixed seed makes every call draw the same picture.
        Random random = new Random(7);
        int[] rgb = new int[w * h];
        for (int i = 0; i < rgb.length; i++)
            rgb[i] = 0xFF000000 | (i % w < 8 ? random.nextInt(0x1000000) : 0x3080C0 + random.nextInt(3) * 0x10101);
        return rgb;
    }

    /** A decoded (MPEG-4) frame, so JPEG snapshots go through JpegFrameEncoder. */
    private static BaseImage frame(final long time) {
        BaseImage frame = new BaseImage() {
            public int getStatus() { return 0; }
            public long getTimestamp() { return time; }
            public int getCode() { return 0; }
        };
        frame.format = 226;
        return frame;
    }

    /** Saves through SnapshotWriter as LiveViewCanvas does. */
    private static void save(int format, int[] rgb, int w, int h) throws Exception {
        Image image = Image.createRGBImage(rgb, w, h, false);
        SnapshotWriter writer = new SnapshotWriter();
        try {
            writer.enable();
            assertTrue(writer.submit(format, frame(format), image, image, 0, 0, w, h));
            // Waits up to 5 s for the writer to finish.
            for (int i = 0; i < 100 && writer.isPending(); i++)
                Thread.sleep(50);
        } finally {
            // Runs even when submit fails, so the writer does not keep running into later tests.
            writer.reset(true);
        }
    }

    /** The snapshot as the viewer finds it: a name with '_' and '.', a time, its record. */
    private static byte[] read(String extension) {
        for (String name : RecordStore.listRecordNames())
            if (name.endsWith(extension) && name.indexOf('_') != -1) {
                // The viewer needs a record time; -1 means there is none.
                assertTrue(RecordStore.getRecordTime(name) != -1);
                return RecordStore.readRecord(name, -1);
            }
        throw new AssertionError("no " + extension + " snapshot in " + Arrays.toString(RecordStore.listRecordNames()));
    }

    private static void assertPicture(int[] rgb, BufferedImage img, int w, int h, int tolerance) {
        assertEquals(w, img.getWidth());
        assertEquals(h, img.getHeight());
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                for (int shift = 0; shift < 24; shift += 8) {
                    int diff = ((rgb[y * w + x] >> shift) & 0xFF) - ((img.getRGB(x, y) >> shift) & 0xFF);
                    assertTrue("pixel " + x + "," + y + " off by " + diff, Math.abs(diff) <= tolerance);
                }
    }

    @Test
    public void jpegSnapshotDecodesToThePicture() throws Exception {
        int w = 37, h = 17;
        int[] rgb = picture(w, h);
        save(Settings.SNAP_JPG, rgb, w, h);
        byte[] jpg = read(".jpg");
        // A JPEG must start with the SOI marker FFD8 and end with EOI FFD9.
        assertEquals(0xFFD8, ((jpg[0] & 0xFF) << 8) | (jpg[1] & 0xFF));
        assertEquals(0xFFD9, ((jpg[jpg.length - 2] & 0xFF) << 8) | (jpg[jpg.length - 1] & 0xFF));
        // JPEG is lossy: each channel may be off by up to 6.
        assertPicture(rgb, ImageIO.read(new ByteArrayInputStream(jpg)), w, h, 6);
    }

    @Test
    public void bmpSnapshotDecodesExactlyAndReadsBack() throws Exception {
        int w = 37, h = 17; // 111 bytes a row: one byte of padding
        int[] rgb = picture(w, h);
        save(Settings.SNAP_BMP, rgb, w, h);
        byte[] bmp = read(".bmp");
        // BMP is lossless, so the tolerance is 0.
        assertPicture(rgb, ImageIO.read(new ByteArrayInputStream(bmp)), w, h, 0);
        BmpImage back = new BmpImage(bmp);
        assertEquals(w, back.getWidth());
        int[] pixels = back.getPixels();
        for (int i = 0; i < rgb.length; i++)
            assertEquals("pixel " + i, rgb[i] & 0xFFFFFF, pixels[i] & 0xFFFFFF);
    }

    /** Numbered names (no timestamps) on a fresh record store, where MIDP lists no stores (null). */
    @Test
    public void numberedNameOnAnEmptyStore() throws Exception {
        // Every record is deleted, not only snapshots, so numbering starts at 0.
        for (String name : RecordStore.listRecordNames())
            RecordStore.deleteRecord(name);
        Settings.useTimestamp = false;
        try {
            save(Settings.SNAP_JPG, picture(8, 8), 8, 8);
        } finally {
            // Restored in finally so other tests keep timestamp names.
            Settings.useTimestamp = true;
        }
        assertNotNull(RecordStore.readRecord("snapshot0.jpg", -1));
    }

    /** Row lengths with and without padding: file size in the header, the rows, exact read back. */
    @Test
    public void bmpRowPadding() throws Exception {
        for (int w = 1; w <= 8; w++) {
            int h = 3;
            int[] rgb = picture(w, h);
            byte[] bmp = PixelEncoder.encodePixels(rgb, w, h, Settings.SNAP_BMP);
            // Rows are padded to a multiple of 4 bytes: w=5 gives 15 bytes, padded to 16; w=4
            // gives 12, unpadded.
            int row = (w * 3 + 3) / 4 * 4;
            // 54 header bytes (14 file plus 40 info) before the rows. For w=8: 54 + 24 × 3 = 126.
            assertEquals("width " + w, 54 + row * h, bmp.length);
            // The file size is little-endian at byte 2. Two bytes suffice for sizes up to 126.
            assertEquals("width " + w, bmp.length, (bmp[2] & 0xFF) | (bmp[3] & 0xFF) << 8);
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(bmp));
            assertNotNull(img);
            assertPicture(rgb, img, w, h, 0);
            int[] pixels = new BmpImage(bmp).getPixels();
            for (int i = 0; i < rgb.length; i++)
                assertEquals("width " + w + " pixel " + i, rgb[i] & 0xFFFFFF, pixels[i]);
        }
    }

    /** A raw (neither BMP nor JPEG) encoding keeps each pixel's alpha, red, green and blue bytes. */
    @Test
    public void rawPixelsKeepEveryByte() throws Exception {
        int[] rgb = {0xFF112233, 0xFF445566};
        byte[] argb = {(byte) 0xFF, 0x11, 0x22, 0x33, (byte) 0xFF, 0x44, 0x55, 0x66};
        // Four bytes per pixel in A, R, G, B order, for both the int array and the Image path.
        assertArrayEquals(argb, PixelEncoder.encodePixels(rgb, 2, 1, Settings.SNAP_DRV));
        assertArrayEquals(argb, PixelEncoder.encodeImage(Image.createRGBImage(rgb, 2, 1, false), Settings.SNAP_DRV));
    }
}
