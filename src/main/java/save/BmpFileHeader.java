package save;

/**
 * The BMP file header.
 */
public final class BmpFileHeader
{
   private byte[] signature;
   public int fileSize;
   private int reserved1;
   private int reserved2;
   private int dataOffset; //offset of where the pixel array can be found

   private byte[] buffer;
   private int position;

   public BmpFileHeader()
   {
      signature = new byte[] {66, 77}; // 'B' and 'M'
      fileSize = 0;
      reserved1 = 0;
      reserved2 = 0;
      dataOffset = 54; //pixel array right after both headers (40+14)
      buffer = new byte[14]; //14 bytes for the file header
      position = 0;
   }

   /**
    * @return The byte representation of this BMP file header.
    */
   public final byte[] toBytes()
   {
      //1-2
      buffer[position++] = signature[0];
      buffer[position++] = signature[1];
      //3-6
      writeInt(fileSize);
      //7-8
      writeShort(reserved1);
      //9-10
      writeShort(reserved2);
      //11-14
      writeInt(dataOffset);
      return buffer;
   }

   //write four bytes to the buffer, increase the position value.
   private void writeInt(int val)
   {
      buffer[position + 0] = (byte) (val & 0xFF);
      buffer[position + 1] = (byte) ((val >> 8) & 0xFF);
      buffer[position + 2] = (byte) ((val >> 16) & 0xFF);
      buffer[position + 3] = (byte) ((val >> 24) & 0xFF);
      position += 4;
   }

   //write two bytes to the buffer, increase the position value.
   private void writeShort(int val)
   {
      buffer[position + 0] = (byte) (val & 0xFF);
      buffer[position + 1] = (byte) ((val >> 8) & 0xFF);
      position += 2;
   }
}
