/*
 * Turns an array of RGB int pixels into a baseline JPEG byte stream. The constructor builds a
 * JpegInfo (YCbCr planes plus sampling and table ids), a JpegQuantizer for the chosen quality, a
 * HuffmanEncoder and one output buffer. encode writes the marker segments, then the entropy-coded
 * scan, then the end marker into that buffer. The header tables come from the same quantizer and
 * Huffman objects the scan uses. Because out is created once, a second encode call appends to the
 * first result.
 */
package save;

import java.io.ByteArrayOutputStream;

public final class JpegFrameEncoder
{
   /**
    * ByteArrayOutputStream used to store the encoded frame<br>
    */
   ByteArrayOutputStream out;

   /**
    * An instance of JpegInfo that will provide basic information about the<br>
    * input image, such as size, YUV pixels, and block information
    */
   JpegInfo info;

   HuffmanEncoder huffman;

   /**
    * Object that performs the DCT and quantization<br>
    * and contains the quantization data
    */
   JpegQuantizer dct;

   /**
    * Height of the image
    */
   int height;

   /**
    * Width of the image
    */
   int width;

   /**
    * Determines how you want to quantize the image
    */
   int quality;

   /**
    * Entry j gives the row-major index in an 8x8 block of the j-th coefficient in zigzag order;
    * writeHeaders uses it to emit each quantization table in zigzag order.
    */
   public static final int[] zigzag = {
      0, 1, 8, 16, 9, 2, 3, 10, 17, 24, 32, 25, 18, 11, 4, 5,
      12, 19, 26, 33, 40, 48, 41, 34, 27, 20, 13, 6, 7, 14, 21, 28,
      35, 42, 49, 56, 57, 50, 43, 36, 29, 22, 15, 23, 30, 37, 44, 51,
      58, 59, 52, 45, 38, 31, 39, 46, 53, 60, 61, 54, 47, 55, 62, 63};

   /**
    * It instantiates four important objects required for converting<br>
    * an image to an array of JPEG bytes.
    */
   public JpegFrameEncoder(int[] pixelSrc, int newwidth, int newheight, int newquality)
   {
      quality = newquality;
      width = newwidth;
      height = newheight;
      // JpegInfo converts the pixels right away, reading width*height entries, so pixelSrc must
      // hold at least that many.
      info = new JpegInfo(pixelSrc, width, height);
      dct = new JpegQuantizer(quality);
      huffman = new HuffmanEncoder();
      out = new ByteArrayOutputStream();
   }

   /**
    * Generate the output stream and return the JPEG as an array of bytes
    */
   public final byte[] encode()
   {
      // Order is required: the headers must precede the scan, and the scan ends with huffman.flush
      // so pending bits reach the buffer before the end marker.
      writeHeaders(out);
      encodeScan(out);
      writeEoi(out);
      return out.toByteArray();
   }

   //This performs the forward Discrete Cosine Transform,<br>
   //and passes the DCT data to be quantized<br>
   //and passed to the Huffman Encoder
   private void encodeScan(ByteArrayOutputStream output)
   {
      float[][] plane;
      float[][] block = new float[8][8];
      int[] prevDc = new int[info.componentCount];
      plane = null;
      int mcuWidth;
      // Rounds the width up to a multiple of 8, e.g. width 20 gives (floor(2.5)+1)*8 = 24.
      if (width % 8 != 0)
      {
         mcuWidth = (int) (Math.floor((double) width / 8.) + 1) * 8;
      }
      else
      {
         mcuWidth = width;
      }
      int mcuHeight;
      if (height % 8 != 0)
      {
         mcuHeight = (int) (Math.floor((double) height / 8.) + 1) * 8;
      }
      else
      {
         mcuHeight = height;
      }
      // The min with the per-component block counts turns these pixel sizes into block counts,
      // e.g. 24 versus blocksWide 3 leaves 3 blocks across.
      for (int comp = 0; comp < info.componentCount; comp++)
      {
         mcuWidth = Math.min(mcuWidth, info.blocksWide[comp]);
         mcuHeight = Math.min(mcuHeight, info.blocksHigh[comp]);
      }
      for (int y = 0; y < mcuHeight; y++)
      {
         for (int x = 0; x < mcuWidth; x++)
         {
            // Converts the block index into the pixel offset of the block's top-left corner in the
            // plane.
            int mcuX = x * 8;
            int mcuY = y * 8;
            for (int comp = 0; comp < info.componentCount; comp++)
            {
               plane = (float[][]) info.componentPlanes[comp];
               for (int i = 0; i < info.verticalSampling[comp]; i++)
               {
                  for (int j = 0; j < info.horizontalSampling[comp]; j++)
                  {
                     // With the default sampling factor of 1, i and j stay 0, so each component
                     // contributes one block per position.
                     int mcuI = j * 8;
                     int mcuJ = i * 8;
                     for (int h = 0; h < 8; h++)
                     {
                        for (int v = 0; v < 8; v++)
                        {
                           // The planes are padded up to a multiple of 8, so reading 8 rows and
                           // columns from a block corner stays inside the array.
                           block[h][v] = plane[mcuY + mcuJ + h][mcuX + mcuI + v];
                        }
                     }
                     double[][] dctBlock = dct.forwardDct(block);
                     int[] quantBlock = dct.quantize(dctBlock, info.quantTableIds[comp]);
                     // DC values are coded as differences, so the previous quantized DC of the
                     // same component is passed; it starts at 0.
                     huffman.encodeBlock(output, quantBlock, prevDc[comp], info.dcTableIds[comp], info.acTableIds[comp]);
                     prevDc[comp] = quantBlock[0];
                  }
               }
            }
         }
      }
      huffman.flush(output);
   }

   private static void writeMarker(byte[] marker, ByteArrayOutputStream output)
   {
      try
      {
         output.write(marker, 0, 2);
      }
      catch (Exception e)
      {
      }
   }

   //Write a segment to a ByteArrayOutputStream, its length taken from bytes 2 and 3
   private static void writeSegment(byte[] segment, ByteArrayOutputStream output)
   {
      try
      {
         // Bytes 2-3 hold a big-endian length that counts itself but not the two marker bytes,
         // hence the +2; for app0 the length 16 writes all 18 bytes.
         output.write(segment, 0, ((segment[2] & 255) << 8) + (segment[3] & 255) + 2);
      }
      catch (Exception e)
      {
      }
   }

   //This writes the End of Image marker
   private void writeEoi(ByteArrayOutputStream output)
   {
      byte[] emarker = {(byte) 0xFF, (byte) 0xD9};
      writeMarker(emarker, output);
   }

   //There are four main headers that are written to the ByteArrayOutputStream
   //They are the DHT, SOF, SOS, and DQT headers.
   private void writeHeaders(ByteArrayOutputStream output)
   {
      int p = 4, i, j, k = 0;

      byte[] smarker = {(byte) 0xFF, (byte) 0xD8};
      writeMarker(smarker, output);

      byte[] app0 = new byte[18];
      app0[0] = (byte) 0xFF;
      app0[1] = (byte) 0xE0;
      app0[2] = (byte) 0;
      app0[3] = (byte) 16;
      app0[4] = (byte) 'J';
      app0[5] = (byte) 'F';
      app0[6] = (byte) 'I';
      app0[7] = (byte) 'F';
      app0[8] = (byte) 0;
      app0[9] = (byte) 1;
      app0[10] = (byte) 0;
      app0[11] = (byte) 0;
      app0[12] = (byte) 0;
      app0[13] = (byte) 1;
      app0[14] = (byte) 0;
      app0[15] = (byte) 1;
      app0[16] = (byte) 0;
      app0[17] = (byte) 0;
      // Bytes 4-8 hold the identifier text and its terminating zero.
      writeSegment(app0, output);
      int commentLength = info.getComment().length();
      byte[] comm = new byte[commentLength + 4];
      comm[0] = (byte) 0xFF;
      comm[1] = (byte) 0xFE;
      // The segment length counts the comment text plus the two length bytes.
      comm[2] = (byte) (((commentLength + 2) >> 8) & 0xFF);
      comm[3] = (byte) ((commentLength + 2) & 0xFF);
      System.arraycopy(info.comment.getBytes(), 0, comm, 4, info.comment.length());
      writeSegment(comm, output);

      // Two tables of one id byte and 64 values, plus the two length bytes, give 132; the marker
      // brings the array to 134.
      byte[] dqt = new byte[134];  //132
      dqt[0] = (byte) 0xFF;
      dqt[1] = (byte) 0xDB;
      dqt[2] = (byte) 0;
      dqt[3] = (byte) 132;
      p = 4;
      for (i = 0; i < 2; i++)
      {
         // High nibble 0 selects 8-bit precision, low nibble is the table id.
         dqt[p++] = (byte) ((0 << 4) + i);
         int[] table = (int[]) dct.quantTables[i];
         for (j = 0; j < 64; j++)
         {
            dqt[p++] = (byte) table[zigzag[j]];
         }
      }
      writeSegment(dqt, output);

      byte[] sof = new byte[19];  //17
      sof[0] = (byte) 0xFF;
      sof[1] = (byte) 0xC0;
      sof[2] = (byte) 0;
      // 17 = 2 length bytes + 1 precision byte + 4 dimension bytes + 1 count byte + 3 bytes for
      // each of 3 components.
      sof[3] = (byte) 17;
      sof[4] = (byte) info.blockSize;
      sof[5] = (byte) ((info.height >> 8) & 0xFF);
      sof[6] = (byte) (info.height & 0xFF);
      sof[7] = (byte) ((info.width >> 8) & 0xFF);
      sof[8] = (byte) (info.width & 0xFF);
      sof[9] = (byte) info.componentCount;
      p = 10;
      for (i = 0; i < sof[9]; i++)
      {
         sof[p++] = (byte) info.componentIds[i];
         sof[p++] = (byte) ((info.horizontalSampling[i] << 4) + info.verticalSampling[i]);
         sof[p++] = (byte) info.quantTableIds[i];
      }
      writeSegment(sof, output);

      // All four Huffman tables go into one DHT segment: each pass grows huff by 17 count bytes
      // plus k symbol bytes and copies the earlier prefix, so offset always marks the end of the
      // data already placed.
      p = 4;
      int offset = 4;
      byte[] huff = new byte[4];
      byte[] nrcodes = new byte[17];
      huff[0] = (byte) 0xFF;
      huff[1] = (byte) 0xC4;
      for (i = 0; i < 4; i++)
      {
         k = 0;
         // Element 0 of each bitCounts entry goes first, then entries 1 to 16, whose sum k is how
         // many symbols follow.
         nrcodes[p++ - offset] = (byte) ((int[]) huffman.bitCounts.elementAt(i))[0];
         for (j = 1; j < 17; j++)
         {
            int count = ((int[]) huffman.bitCounts.elementAt(i))[j];
            nrcodes[p++ - offset] = (byte) count;
            k += count;
         }
         int s = p;
         byte[] table = new byte[k];
         for (j = 0; j < k; j++)
         {
            table[p++ - s] = (byte) ((int[]) huffman.symbols.elementAt(i))[j];
         }
         byte[] dht = new byte[p];
         System.arraycopy(huff, 0, dht, 0, offset);
         System.arraycopy(nrcodes, 0, dht, offset, 17);
         System.arraycopy(table, 0, dht, offset + 17, k);
         huff = dht;
         offset = p;
      }
      // The length excludes the two marker bytes, hence p - 2.
      huff[2] = (byte) (((p - 2) >> 8) & 0xFF);
      huff[3] = (byte) ((p - 2) & 0xFF);
      writeSegment(huff, output);

      byte[] sos = new byte[14];  //12
      sos[0] = (byte) 0xFF;
      sos[1] = (byte) 0xDA;
      sos[2] = (byte) 0;
      // 12 = 2 length bytes + 1 count byte + 2 bytes for each of 3 components + 3 spectral and
      // approximation bytes.
      sos[3] = (byte) 12;
      sos[4] = (byte) info.componentCount;
      p = 5;
      for (i = 0; i < sos[4]; i++)
      {
         sos[p++] = (byte) info.componentIds[i];
         sos[p++] = (byte) ((info.dcTableIds[i] << 4) + info.acTableIds[i]);
      }
      // Spectral range 0 to 63 with both approximation values 0, as set in JpegInfo, marks a
      // single full sequential scan.
      sos[p++] = (byte) info.spectralStart;
      sos[p++] = (byte) info.spectralEnd;
      sos[p++] = (byte) ((info.successiveHigh << 4) + info.successiveLow);
      writeSegment(sos, output);
   }
}
