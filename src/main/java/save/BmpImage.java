package save;

import java.io.ByteArrayOutputStream;

/**
 * BMP (Windows Bitmap) Image Format
 */
public final class BmpImage
{
   private BmpFileHeader bmpHeader; //14-byte long
   private BmpInfoHeader infoHeader; //40-byte long

   private int[] pixels;

   private byte[] data;

   private ByteArrayOutputStream out;

   /**
    * Default constructor for the BMP image, to be used as an attainer of a BMP image.
    */
   public BmpImage()
   {
   }

   /**
    * Creates an BMP image based on the byte data, which was attained from either a BMP file or via encode.
    */
   public BmpImage(byte[] bytes)
   {
      data = bytes;
      //make the header and fill it with values
      infoHeader = new BmpInfoHeader();
      infoHeader.width += bytes[18] & 0xFF;
      infoHeader.width += (bytes[19] & 0xFF) << 8;
      infoHeader.width += (bytes[20] & 0xFF) << 16;
      infoHeader.width += (bytes[21] & 0xFF) << 24;
      infoHeader.height += bytes[22] & 0xFF;
      infoHeader.height += (bytes[23] & 0xFF) << 8;
      infoHeader.height += (bytes[24] & 0xFF) << 16;
      infoHeader.height += (bytes[25] & 0xFF) << 24;
      if (infoHeader.width < 0 || infoHeader.height < 0
            || (long) infoHeader.width * (long) infoHeader.height * 3L > bytes.length)
      {
         throw new IllegalArgumentException();
      }
      //fill the internal pixel array
      fillPixels(bytes);
   }

   /**
    * Creates a BMP image from the given pixel values.
    */
   public BmpImage(int[] values, int width, int height)
   {
      try
      {
         final int rowPadding = (4 - ((width * 3) % 4)) % 4; //each row has to be a multiple of 4, so exclude/include those extra bytes
         final int paddingTotal = rowPadding * height; //this is how many extra bytes we will have that are excluded in the pixel array
         pixels = values;

         out = new ByteArrayOutputStream();

         bmpHeader = new BmpFileHeader();
         infoHeader = new BmpInfoHeader();

         infoHeader.imageSize = (width * height * 3) + paddingTotal;
         bmpHeader.fileSize = infoHeader.imageSize + 14 + 40;
         infoHeader.width = width;
         infoHeader.height = height;
         out.write(bmpHeader.toBytes(), 0, 14);
         out.write(infoHeader.toBytes(), 0, 40);

         writePixelRows();

         data = out.toByteArray();
         out.close();
      }
      catch (final Exception e)
      {
      }
   }

   private void writePixelRows()
   {
      byte[] px = new byte[3];
      //start with the bottom row of the pixel array and write it to the ByteArrayOutputStream in left to right
      final int lastIndex = (infoHeader.width * infoHeader.height) - 1;
      int counter = 1;
      int beforeRow = lastIndex - infoHeader.width;
      int source = beforeRow + 1;
      int padding = (4 - ((infoHeader.width * 3) % 4));
      if (padding == 4)
      {
         padding = 0;
      }
      int extraTotal = 0;
      try
      {
         for (int i = 0; i <= lastIndex; i++)
         {
            int pixel = pixels[source];
            px[0] = (byte) (pixel & 0xFF);
            px[1] = (byte) ((pixel >> 8) & 0xFF);
            px[2] = (byte) ((pixel >> 16) & 0xFF);
            out.write(px, 0, 3);
            if (counter == infoHeader.width)
            {
               extraTotal += padding;
               for (int j = 1; j <= padding; j++)
               {
                  out.write(0);
               }
               //example: 0...24, row is 3, so 24-3 = 21...24, 18...21, 6...9, 3...6, 0...3
               counter = 1;
               beforeRow -= infoHeader.width;
               source = beforeRow;
            }
            else
            {
               counter++;
            }
            source++;
         }
         bmpHeader.fileSize += extraTotal - padding;
         infoHeader.imageSize += extraTotal - padding;
      }
      catch (final Exception e)
      {
      }
   }

   private void fillPixels(byte[] bytes)
   {
      pixels = new int[infoHeader.width * infoHeader.height];
      int padding = (4 - ((infoHeader.width * 3) % 4)) % 4;
      int offset = 54 + (infoHeader.height - 1) * padding; //the header, then the padding of the rows below
      int lastIndex = (infoHeader.width * infoHeader.height) - 1;
      int counter = 1;
      int beforeRow = lastIndex - infoHeader.width;
      int source = beforeRow + 1;
      try
      {
         for (int i = 0; i <= lastIndex; i++)
         {
            byte blue = bytes[(source * 3) + offset + 0];
            byte green = bytes[(source * 3) + offset + 1];
            byte red = bytes[(source * 3) + offset + 2];
            pixels[i] = ((red & 0xFF) << 16) + ((green & 0xFF) << 8) + ((blue & 0xFF) << 0);
            if (counter == infoHeader.width)
            {
               beforeRow -= infoHeader.width; //example: 0...24, row is 3, so 24-3 = 21...24, 18...21, 6...9, 3...6, 0...3
               offset -= padding;
               counter = 1;
               source = beforeRow;
            }
            else
            {
               counter++;
            }
            source++;
         }
      }
      catch (final Exception e)
      {
      }
   }

   /**
    * @return The file width of the image.
    */
   public final int getWidth()
   {
      return infoHeader.width;
   }

   /**
    * @return The file height of the image.
    */
   public final int getHeight()
   {
      return infoHeader.height;
   }

   /**
    * @return The pixel array of this image.
    */
   public final int[] getPixels()
   {
      return pixels;
   }

   /**
    * @return The byte representation of this BMP image.
    */
   public final byte[] toBytes()
   {
      return data;
   }
}
