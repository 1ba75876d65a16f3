package decoder;

import decoder.mp4.ClampTable;
import decoder.mp4.YuvTables;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import sys.Point;

/**
 * Converts YUV 4:2:0 frame data to RGB MIDP images.
 * Provides multiple conversion methods for different rendering modes
 * (full size, half-height, half-width, scaled, etc.).
 *
 */
public final class YuvImageConverter {

   /** Uses fixed point arithmetic lookup tables scaled by (2^13) */

   private static byte[] frameY = null;  // Luminance (Y) plane
   private static byte[] frameU = null;  // U chrominance plane
   private static byte[] frameV = null;  // V chrominance plane

   private static int width = 0;         // Frame width in pixels
   private static int height = 0;        // Frame height in pixels
   private static int halfWidth = 0;     // Width / 2 (for chrominance planes)
   private static int halfHeight = 0;    // Height / 2 (for chrominance planes)

   private static int mode = 0;          // Rendering mode (0=full, 1=half width, 2=half height, 3/4=half width and height, other=scaled)
   private static Point outputSize = null;   // Output size for scaled conversion
   private static boolean interlaced = false; // True if only the upper half of the frame is converted (modes 0, 3 and 4)

   // Pre-allocated RGB row buffers for efficient conversion
   private static int[] rgbTop = null;    // Top row of RGB pixel pairs
   private static int[] rgbBottom = null; // Bottom row of RGB pixel pairs

/**
    * Sets up the converter with new frame data and allocates row buffers.
    * Must be called before convert() to configure the conversion parameters.
    *
    * @param frmY Y (luminance) plane data
    * @param frmU U (Cb chrominance) plane data
    * @param frmV V (Cr chrominance) plane data
    * @param frmWidth frame width in pixels
    * @param frmHeight frame height in pixels
    * @param renderMode rendering mode (full, half width, half height, etc.)
    * @param isInterlaced true if only the upper half of the frame is converted
    * @param frmOutputSize output size for scaled conversion
    */
   public static void setFrame(final byte[] frmY, final byte[] frmU, final byte[] frmV, final int frmWidth,
           final int frmHeight, final int renderMode, final boolean isInterlaced, final Point frmOutputSize) {

      // Cache frame planes and dimensions for efficient access during conversion
      frameY = frmY;
      frameU = frmU;
      frameV = frmV;
      width = frmWidth;
      height = frmHeight;
      // Integer division, so an odd width or height drops the last column or row from every
      // chroma-indexed loop.
      halfWidth = width / 2;
      halfHeight = height / 2;
      mode = renderMode;
      interlaced = isInterlaced;

      // Allocate row buffers based on mode (varies based on output scaling)
      switch (mode) {
         case 0:
            rgbTop = new int[width];
            rgbBottom = new int[width];
            break;
         case 1:
            rgbTop = new int[halfWidth];
            rgbBottom = new int[halfWidth];
            break;
         case 2:
            rgbTop = new int[width];
            rgbBottom = null;  // Not needed for half height mode
            break;
         case 3:
         case 4:
            rgbTop = new int[halfWidth];
            rgbBottom = new int[halfWidth];
            break;
         default:
            // Custom scaling mode: allocate buffers for output width
            outputSize = frmOutputSize;
            // A null frmOutputSize in the default mode throws here after the frame fields above were
            // already replaced.
            rgbTop = new int[outputSize.getX()];
            // Needed when the output size equals the frame size and the full conversion is used
            rgbBottom = new int[outputSize.getX()];
      }
   }
/**
    * Releases all resources and clears buffers.
    * Call when converter is no longer needed.
    */
   public static void release() {
      // After release(), convert() fails with a null reference until setFrame is called again.
      rgbBottom = null;
      rgbTop = null;
      frameV = null;
      frameU = null;
      frameY = null;
   }

   /**
    * Converts the current YUV frame to an RGB image.
    * Selects appropriate conversion algorithm based on configured mode:
    * - 0: full size (upper half of the frame only if flagged)
    * - 1: width scaled by 0.5 (every other horizontal pixel)
    * - 2: height scaled by 0.5 (every other row)
    * - 3, 4: width and height scaled by 0.5 (upper half at half width if flagged)
    * - other: scaled to the configured output size
    *
    * @return RGB image ready for display
    */
   public static Image convert() {
      // The mode values must match the allocation switch in setFrame, since each branch assumes
      // the buffer sizes chosen there.
      switch (mode) {
         case 0:
            if (interlaced == false) {
               return convertFull();
            } else {
               return convertFullInterlaced();
            }
         case 1:
            return convertHalfWidth();
         case 2:
            return convertSingleBuffer();
         case 3:
         case 4:
            if (interlaced == false) {
               return convertQuarter();
            } else {
               return convertQuarterInterlaced();
            }
         default:
            return convertScaled();
      }
   }

   /**
    * Converts YUV frame to full-size RGB image (no scaling).
    * Standard YUV 4:2:0 to RGB conversion using lookup tables for performance.
    * Outputs two rows at a time.
    *
    * @return RGB image with original frame dimensions
    */
   private static Image convertFull() {

      final Image image = Image.createImage(width, height);
      final Graphics graphics = image.getGraphics();

      int pos = 0;
      int index = 0, i = 0, j = 0, ypos = 0;
      int row = 0;

      /** Processes 2 rows at a time for efficient output */
      try {
         // Reads row i and i + width together, so an odd height reads one row past the Y plane on
         // the last pass and lands in the catch block with the image partly drawn.
         while (i < height) {

            ypos = i * width;
            j = 0;
            // Chroma row is source row / 2, so rows 2k and 2k+1 share chroma row k; for width 176,
            // row 10 starts at chroma offset 5 * 88 = 440.
            pos = (i >> 1) * halfWidth;
            index = 0;

            while (j < halfWidth) {

               // One U/V sample serves the 2x2 block of luma at ypos, ypos+1, ypos+width and
               // ypos+width+1; pos advances by one while ypos advances by two.
               final int u = frameU[pos] & 0xFF;
               final int v = frameV[pos] & 0xFF;

               final int blue = YuvTables.cbToBlue[u];
               final int green = YuvTables.cbToGreen[u] + YuvTables.crToGreen[v];
               // The red offset comes from crToRed, not yToRgb; every method pairs the
               // tables this way and changing one without the others gives inconsistent colours
               // between modes.
               final int red = YuvTables.crToRed[v];

               // Luma is looked up through yToRgb and then combined with the chroma terms; the
               // same pattern is used in every conversion method, so a table change must be
               // applied to all of them.
               final int yTG = YuvTables.yToRgb[frameY[ypos] & 0xFF];

               // ClampTable is indexed at 384 plus the fixed-point sum shifted down by 13, so sums
               // down to -384 and up to the end of the table are clamped instead of overflowing;
               // the shift must match the 2^13 scaling of the YuvTables entries.
               rgbTop[index] = ClampTable.values[384 + ((yTG + red) >> 13)] << 16 | ClampTable.values[384 + ((yTG - green) >> 13)] << 8
                       | ClampTable.values[384 + ((yTG + blue) >> 13)];

               final int yTG1 = YuvTables.yToRgb[frameY[ypos + 1] & 0xFF];

               rgbTop[index + 1] = ClampTable.values[384 + ((yTG1 + red) >> 13)] << 16 | ClampTable.values[384 + ((yTG1 - green) >> 13)] << 8
                       | ClampTable.values[384 + ((yTG1 + blue) >> 13)];

               final int yTG2 = YuvTables.yToRgb[frameY[ypos + width] & 0xFF];

               rgbBottom[index] = ClampTable.values[384 + ((yTG2 + red) >> 13)] << 16 | ClampTable.values[384 + ((yTG2 - green) >> 13)] << 8
                       | ClampTable.values[384 + ((yTG2 + blue) >> 13)];

               final int yTG3 = YuvTables.yToRgb[frameY[ypos + width + 1] & 0xFF];

               rgbBottom[index + 1] = ClampTable.values[384 + ((yTG3 + red) >> 13)] << 16 | ClampTable.values[384 + ((yTG3 - green) >> 13)] << 8
                       | ClampTable.values[384 + ((yTG3 + blue) >> 13)];

               pos++;
               ypos += 2;
               index += 2;
               j++;
            }

            // Both rows are drawn right after the inner loop because rgbTop and rgbBottom are
            // reused by the next pass.
            graphics.drawRGB(rgbTop, 0, width, 0, row++, width, 1, false);
            graphics.drawRGB(rgbBottom, 0, width, 0, row++, width, 1, false);
            i += 2;
         }

      } catch (final Exception exc) {
         System.out.println("index=" + index + ", i=" + i + ", j=" + j //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                 + ", pos=" + pos + ", ypos=" + ypos); //$NON-NLS-1$ //$NON-NLS-2$
         System.out.println("frame_Y.length=" + frameY.length + ", frame_U.length=" + frameU.length //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                 + ", frame_V.length=" + frameV.length); //$NON-NLS-1$
      }

      return image;
   }

   /**
    * Converts the upper half of the YUV frame at full resolution.
    *
    * @return RGB image with original frame width and half the frame height
    */
   private static Image convertFullInterlaced() {

      final int interlacedHeight = height / 2;  // Only the upper half of the frame is converted

      final Image image = Image.createImage(width, interlacedHeight);
      final Graphics graphics = image.getGraphics();

      int pos = 0;
      int index = 0, i = 0, j = 0, ypos = 0;
      int row = 0;

      /** Processes 2 rows at a time */
      try {
         // Loops over the upper interlacedHeight rows only; reading i + width stays inside the frame
         // because interlacedHeight is at most height.
         while (i < interlacedHeight) {

            ypos = i * width;
            j = 0;
            pos = (i >> 1) * halfWidth;
            index = 0;

            // Chroma indexing is the same as the full conversion, so the upper half uses the
            // chroma rows 0 to height / 4.
            while (j < halfWidth) {

               final int u = frameU[pos] & 0xFF;
               final int v = frameV[pos] & 0xFF;

               final int blue = YuvTables.cbToBlue[u];
               final int green = YuvTables.cbToGreen[u] + YuvTables.crToGreen[v];
               final int red = YuvTables.crToRed[v];

               final int yTG = YuvTables.yToRgb[frameY[ypos] & 0xFF];

               rgbTop[index] = ClampTable.values[384 + ((yTG + red) >> 13)] << 16 | ClampTable.values[384 + ((yTG - green) >> 13)] << 8
                       | ClampTable.values[384 + ((yTG + blue) >> 13)];

               final int yTG1 = YuvTables.yToRgb[frameY[ypos + 1] & 0xFF];

               rgbTop[index + 1] = ClampTable.values[384 + ((yTG1 + red) >> 13)] << 16 | ClampTable.values[384 + ((yTG1 - green) >> 13)] << 8
                       | ClampTable.values[384 + ((yTG1 + blue) >> 13)];

               final int yTG2 = YuvTables.yToRgb[frameY[ypos + width] & 0xFF];

               rgbBottom[index] = ClampTable.values[384 + ((yTG2 + red) >> 13)] << 16 | ClampTable.values[384 + ((yTG2 - green) >> 13)] << 8
                       | ClampTable.values[384 + ((yTG2 + blue) >> 13)];

               final int yTG3 = YuvTables.yToRgb[frameY[ypos + width + 1] & 0xFF];

               rgbBottom[index + 1] = ClampTable.values[384 + ((yTG3 + red) >> 13)] << 16 | ClampTable.values[384 + ((yTG3 - green) >> 13)] << 8
                       | ClampTable.values[384 + ((yTG3 + blue) >> 13)];

               pos++;
               ypos += 2;
               index += 2;
               j++;
            }

            graphics.drawRGB(rgbTop, 0, width, 0, row++, width, 1, false);
            graphics.drawRGB(rgbBottom, 0, width, 0, row++, width, 1, false);
            i += 2;
         }

      } catch (final Exception exc) {
         System.out.println("index=" + index + ", i=" + i + ", j=" + j //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                 + ", pos=" + pos + ", ypos=" + ypos); //$NON-NLS-1$ //$NON-NLS-2$
         System.out.println("frame_Y.length=" + frameY.length + ", frame_U.length=" + frameU.length //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                 + ", frame_V.length=" + frameV.length); //$NON-NLS-1$
      }

      return image;
   }

   /**
    * Converts YUV frame to half-width RGB image (horizontal downsampling).
    * Samples every other horizontal pixel.
    *
    * @return RGB image with 50% width, original height
    */
   private static Image convertHalfWidth() {

      final Image image = Image.createImage(halfWidth, height);
      final Graphics graphics = image.getGraphics();

      int pos = 0;
      int index = 0, i = 0, j = 0, ypos = 0;
      int row = 0;

      try {
         while (i < height) {

            ypos = i * width;
            j = 0;
            pos = (i >> 1) * halfWidth;
            index = 0;

            // Only the left luma sample of each pair is kept, so one output pixel per chroma
            // sample and index advances by one.
            while (j < halfWidth) {

               final int u = frameU[pos] & 0xFF;
               final int v = frameV[pos] & 0xFF;

               final int blue = YuvTables.cbToBlue[u];
               final int green = YuvTables.cbToGreen[u] + YuvTables.crToGreen[v];
               final int red = YuvTables.crToRed[v];

               final int yTG = YuvTables.yToRgb[frameY[ypos] & 0xFF];

               rgbTop[index] = ClampTable.values[384 + ((yTG + red) >> 13)] << 16 | ClampTable.values[384 + ((yTG - green) >> 13)] << 8
                       | ClampTable.values[384 + ((yTG + blue) >> 13)];

               final int yTG2 = YuvTables.yToRgb[frameY[ypos + width] & 0xFF];

               rgbBottom[index] = ClampTable.values[384 + ((yTG2 + red) >> 13)] << 16 | ClampTable.values[384 + ((yTG2 - green) >> 13)] << 8
                       | ClampTable.values[384 + ((yTG2 + blue) >> 13)];

               pos++;
               ypos += 2;
               index += 1;
               j++;
            }

            // Row buffers hold halfWidth entries here; setFrame allocates them that size for mode
            // 1, so drawing with width would overrun them.
            graphics.drawRGB(rgbTop, 0, halfWidth, 0, row++, halfWidth, 1, false);
            graphics.drawRGB(rgbBottom, 0, halfWidth, 0, row++, halfWidth, 1, false);
            i += 2;
         }

      } catch (final Exception exc) {
         System.out.println("index=" + index + ", i=" + i + ", j=" + j //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                 + ", pos=" + pos + ", ypos=" + ypos); //$NON-NLS-1$ //$NON-NLS-2$
         System.out.println("frame_Y.length=" + frameY.length + ", frame_U.length=" + frameU.length //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                 + ", frame_V.length=" + frameV.length); //$NON-NLS-1$
      }

      return image;
   }

   /**
    * Converts YUV frame to half-height RGB image (vertical downsampling).
    * Converts every other row at full horizontal resolution.
    *
    * @return RGB image with original width, 50% height
    */
   private static Image convertSingleBuffer() {

      final Image image = Image.createImage(width, halfHeight);
      final Graphics graphics = image.getGraphics();

      int pos = 0;
      int index = 0, i = 0, j = 0, ypos = 0;
      int row = 0;

      /* Only even source rows are converted, one output row per pass */
      try {
         // Advances by two rows and converts only the even one, giving halfHeight output rows;
         // rgbBottom is null in this mode and must not be touched.
         while (i < height) {

            ypos = i * width;
            j = 0;
            pos = (i >> 1) * halfWidth;
            index = 0;

            while (j < halfWidth) {

               final int u = frameU[pos] & 0xFF;
               final int v = frameV[pos] & 0xFF;

               final int blue = YuvTables.cbToBlue[u];
               final int green = YuvTables.cbToGreen[u] + YuvTables.crToGreen[v];
               final int red = YuvTables.crToRed[v];

               final int yTG = YuvTables.yToRgb[frameY[ypos] & 0xFF];

               rgbTop[index] = ClampTable.values[384 + ((yTG + red) >> 13)] << 16 | ClampTable.values[384 + ((yTG - green) >> 13)] << 8
                       | ClampTable.values[384 + ((yTG + blue) >> 13)];

               final int yTG1 = YuvTables.yToRgb[frameY[ypos + 1] & 0xFF];

               rgbTop[index + 1] = ClampTable.values[384 + ((yTG1 + red) >> 13)] << 16 | ClampTable.values[384 + ((yTG1 - green) >> 13)] << 8
                       | ClampTable.values[384 + ((yTG1 + blue) >> 13)];

               pos++;
               ypos += 2;
               index += 2;
               j++;
            }

            // One output row per two source rows, so row ends at height / 2 matching the image
            // created above.
            graphics.drawRGB(rgbTop, 0, width, 0, row++, width, 1, false);
            i += 2;
         }

      } catch (final Exception exc) {
         System.out.println("index=" + index + ", i=" + i + ", j=" + j //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                 + ", pos=" + pos + ", ypos=" + ypos); //$NON-NLS-1$ //$NON-NLS-2$
         System.out.println("frame_Y.length=" + frameY.length + ", frame_U.length=" + frameU.length //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                 + ", frame_V.length=" + frameV.length); //$NON-NLS-1$
      }

      return image;
   }

   /**
    * Converts YUV frame to half-width, half-height RGB image.
    * Samples every other pixel of every other row.
    *
    * @return RGB image with 50% width, 50% height
    */
   private static Image convertQuarter() {

      final Image image = Image.createImage(halfWidth, halfHeight);
      final Graphics graphics = image.getGraphics();

      int pos = 0;
      int index = 0, i = 0, j = 0, ypos = 0;
      int row = 0;

      /** One output pixel per 2x2 block of luminance samples */
      try {
         while (i < height) {

            ypos = i * width;
            j = 0;
            pos = (i >> 1) * halfWidth;
            index = 0;

            // Takes the top-left luma of each 2x2 block with that block's chroma; rgbBottom is
            // allocated for modes 3 and 4 but unused on this path.
            while (j < halfWidth) {

               final int u = frameU[pos] & 0xFF;
               final int v = frameV[pos] & 0xFF;

               final int blue = YuvTables.cbToBlue[u];
               final int green = YuvTables.cbToGreen[u] + YuvTables.crToGreen[v];
               final int red = YuvTables.crToRed[v];

               final int yTG = YuvTables.yToRgb[frameY[ypos] & 0xFF];

               rgbTop[index++] = ClampTable.values[384 + ((yTG + red) >> 13)] << 16 | ClampTable.values[384 + ((yTG - green) >> 13)] << 8
                       | ClampTable.values[384 + ((yTG + blue) >> 13)];

               pos++;
               ypos += 2;
               j++;
            }

            graphics.drawRGB(rgbTop, 0, halfWidth, 0, row++, halfWidth, 1, false);
            i += 2;
         }

      } catch (final Exception exc) {
         System.out.println("index=" + index + ", i=" + i + ", j=" + j //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                 + ", pos=" + pos + ", ypos=" + ypos); //$NON-NLS-1$ //$NON-NLS-2$
         System.out.println("frame_Y.length=" + frameY.length + ", frame_U.length=" + frameU.length //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                 + ", frame_V.length=" + frameV.length); //$NON-NLS-1$
      }

      return image;
   }

   /**
    * Converts the upper half of the YUV frame at half horizontal resolution.
    * Every row of the upper half is kept, every other pixel within a row.
    *
    * @return RGB image with 50% width, 50% height
    */
   private static Image convertQuarterInterlaced() {

      final Image image = Image.createImage(halfWidth, halfHeight);
      final Graphics graphics = image.getGraphics();

      int pos = 0;
      int index = 0, i = 0, j = 0, ypos = 0;
      int row = 0;

      /** Processes 2 rows of the upper half at a time */
      try {
         // Only halfHeight source rows are read, two per pass, and both go out, so the result is
         // halfHeight rows tall.
         while (i < halfHeight) {

            ypos = i * width;
            j = 0;
            pos = (i >> 1) * halfWidth;
            index = 0;

            // Each pass keeps every other luma sample of two adjacent rows sharing one chroma row,
            // so output pixels are halfWidth per row.
            while (j < halfWidth) {

               final int u = frameU[pos] & 0xFF;
               final int v = frameV[pos] & 0xFF;

               final int blue = YuvTables.cbToBlue[u];
               final int green = YuvTables.cbToGreen[u] + YuvTables.crToGreen[v];
               final int red = YuvTables.crToRed[v];

               final int yTG = YuvTables.yToRgb[frameY[ypos] & 0xFF];

               rgbTop[index] = ClampTable.values[384 + ((yTG + red) >> 13)] << 16 | ClampTable.values[384 + ((yTG - green) >> 13)] << 8
                       | ClampTable.values[384 + ((yTG + blue) >> 13)];

               final int yTG2 = YuvTables.yToRgb[frameY[ypos + width] & 0xFF];

               rgbBottom[index] = ClampTable.values[384 + ((yTG2 + red) >> 13)] << 16 | ClampTable.values[384 + ((yTG2 - green) >> 13)] << 8
                       | ClampTable.values[384 + ((yTG2 + blue) >> 13)];

               pos++;
               ypos += 2;
               index += 1;
               j++;
            }

            graphics.drawRGB(rgbTop, 0, halfWidth, 0, row++, halfWidth, 1, false);
            graphics.drawRGB(rgbBottom, 0, halfWidth, 0, row++, halfWidth, 1, false);
            i += 2;
         }

      } catch (final Exception exc) {
         System.out.println("index=" + index + ", i=" + i + ", j=" + j //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                 + ", pos=" + pos + ", ypos=" + ypos); //$NON-NLS-1$ //$NON-NLS-2$
         System.out.println("frame_Y.length=" + frameY.length + ", frame_U.length=" + frameU.length //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                 + ", frame_V.length=" + frameV.length); //$NON-NLS-1$
      }

      return image;
   }

   /**
    * Converts YUV frame to a custom-scaled RGB image.
    * Uses the configured output size; each output pixel takes the nearest source sample.
    *
    * @return RGB image with the configured output dimensions
    */
   private static Image convertScaled() {

      final int wOut = outputSize.getX();   // Target output width
      final int hOut = outputSize.getY();   // Target output height

      // Same size as the frame is handed to the full conversion; rgbBottom was allocated at outputSize
      // width in setFrame for this case, since convertFull writes both row buffers.
      if (wOut == width && hOut == height) {
         return convertFull();
      }

      final Image image = Image.createImage(wOut, hOut);
      final Graphics graphics = image.getGraphics();

      int pos;
      int i, j, ypos;
      int xs, ys;

      /** Calculates source coordinates for each output pixel using ratio */
      try {
         i = 0;

         while (i < hOut) {

            // Nearest-row mapping by integer division; for height 144 and hOut 96, output row 95
            // maps to source row 142, so ys is always below height.
            ys = i * height / hOut;

            j = 0;
            while (j < wOut) {

               // Nearest-column mapping; for width 176 and wOut 128, column 127 maps to 174, so xs
               // stays below width.
               xs = j * width / wOut;
               ypos = ys * width + xs;

               // Recovers chroma offset from the luma index: column xs / 2 in chroma row ys / 2;
               // for width 176, ypos 1763 (row 10, column 3) gives 1 + 5 * 88 = 441.
               pos = (ypos % width) / 2 + ((ypos / width) >> 1) * halfWidth;

               final int u = frameU[pos] & 0xFF;
               final int v = frameV[pos] & 0xFF;
               final int yTG = YuvTables.yToRgb[frameY[ypos] & 0xFF];

               final int blue = YuvTables.cbToBlue[u];
               final int green = YuvTables.cbToGreen[u] + YuvTables.crToGreen[v];
               final int red = YuvTables.crToRed[v];

               rgbTop[j] = ClampTable.values[384 + ((yTG + red) >> 13)] << 16 | ClampTable.values[384 + ((yTG - green) >> 13)] << 8
                       | ClampTable.values[384 + ((yTG + blue) >> 13)];

               j++;
            }

            // The output row counter i is incremented here, so the loop ends only after this draw.
            graphics.drawRGB(rgbTop, 0, wOut, 0, i++, wOut, 1, false);
         }

      } catch (final Exception exc) {
      }

      return image;
   }

}
