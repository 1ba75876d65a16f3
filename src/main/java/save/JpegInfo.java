package save;

// This class encapsulates the image width, height, and YUV pixels to be passed to the encoder.<br>
// Basic block operations are also performed here

public final class JpegInfo
{
   /**
    * The JPEG comment
    */
   String comment;
   /**
    * Copy of the RGB image pixels
    */
   public int[] pixels;

   /**
    * Image height and width
    */
   public int height;
   public int width;

   /**
    * Block size of the JPEG and block count variables<br>
    * blocksWide is an array with the width of each Y, Cb, and Cr block<br>
    * blocksHigh is an array with the height of each Y, Cb, and Cr block
    */
   public int blockSize = 8;
   public int componentCount = 3;
   public Object[] componentPlanes;
   public int[] componentIds = {1, 2, 3};
   public int[] horizontalSampling = {1, 1, 1};
   public int[] verticalSampling = {1, 1, 1};
   public int[] quantTableIds = {0, 1, 1};
   public int[] dcTableIds = {0, 1, 1};
   public int[] acTableIds = {0, 1, 1};

   /**
    * Block padded
    */
   public boolean[] widthPadded = {false, false, false};
   public boolean[] heightPadded = {false, false, false};

   /**
    * Spectral selection and successive approximation parameters<br>
    * This implementation uses baseline JPEG, so the default values are used
    */
   public int spectralStart = 0;
   public int spectralEnd = 63;
   public int successiveHigh = 0;
   public int successiveLow = 0;

   /**
    * Widths and heights
    */
   public int[] paddedWidths;
   public int[] paddedHeights;
   public int[] blocksWide;
   public int[] blocksHigh;

   /**
    * Maximum horizontal and vertical sampling
    */
   public int maxHorizontal;
   public int maxVertical;

   /**
    * Constructor for the JPEG info<br>
    * <br> The pixel array and 2D YUV arrays are created.
    */
   public JpegInfo(int[] pixelArray, int newWidth, int newHeight)
   {
      componentPlanes = new Object[componentCount];
      paddedWidths = new int[componentCount];
      paddedHeights = new int[componentCount];
      blocksWide = new int[componentCount];
      blocksHigh = new int[componentCount];
      width = newWidth;
      height = newHeight;
      pixels = pixelArray;
      comment = "JPEG Encoder Copyright 1998, Alex Sample and Sample Works.\t";
      initialize();
   }

   /**
    * Returns the special JPEG header comment
    */
   public final String getComment()
   {
      return comment;
   }

   //This method checks the sizing of the image to ensure that it is a multiple of 8<br>
   //and creates the YUV arrays based on how the image and sample size are fit into blocks
   private void initialize()
   {
      maxHorizontal = 1;
      maxVertical = 1;
      final float[][] Cr;
      final float[][] Cb;
      for (int i = 0; i < componentCount; i++)
      {
         maxHorizontal = Math.max(maxHorizontal, horizontalSampling[i]);
         maxVertical = Math.max(maxVertical, verticalSampling[i]);
      }
      for (int i = 0; i < componentCount; i++)
      {
         paddedWidths[i] = (width % 8 != 0 ? ((int) Math.ceil((double) width / 8.0)) * 8 : width) / maxHorizontal * horizontalSampling[i];
         if (paddedWidths[i] != ((width / maxHorizontal) * horizontalSampling[i]))
         {
            widthPadded[i] = true;
         }
         blocksWide[i] = (int) Math.ceil((double) paddedWidths[i] / 8.0);
         paddedHeights[i] = (height % 8 != 0 ? ((int) Math.ceil((double) height / 8.0)) * 8 : height) / maxVertical * verticalSampling[i];
         if (paddedHeights[i] != ((height / maxVertical) * verticalSampling[i]))
         {
            heightPadded[i] = true;
         }
         blocksHigh[i] = (int) Math.ceil((double) paddedHeights[i] / 8.0);
      }
      final float[][] Y = new float[paddedHeights[0]][paddedWidths[0]];
      Cb = new float[paddedHeights[0]][paddedWidths[0]];
      Cr = new float[paddedHeights[0]][paddedWidths[0]];
      int r;
      int g;
      int b;
      int index = 0;
      for (int yPos = 0; yPos < height; yPos++)
      {
         for (int xPos = 0; xPos < width; xPos++)
         {
            r = (pixels[index] >> 16) & 255;
            g = (pixels[index] >> 8) & 255;
            b = pixels[index] & 255;
            //Java native RGB values to YUV coefficients
            Y[yPos][xPos] = (float) (0.299 * r + 0.587 * g + 0.114 * b);
            Cb[yPos][xPos] = 128.0F + (float) (-0.16874 * r - 0.33126 * g + 0.5 * b);
            Cr[yPos][xPos] = 128.0F + (float) (0.5 * r - 0.41869 * g - 0.08131 * b);
            index++;
         }
      }
      componentPlanes[0] = Y;
      componentPlanes[1] = Cb;
      componentPlanes[2] = Cr;
   }
}
