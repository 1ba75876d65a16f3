package utility;

/**
 * <p> Final class with static byte manipulation methods.
 */
public final class ByteUtils {

  /**
   * Integer stored in a sequence of 4 one-byte fields. Bytes can be arranged either in
   * 'big endian' style (most significant byte first) or 'little endian' style (least significant 
   * byte first). Returns 0 if the array is too short.
   */
  public static int readInt(boolean bigEndian, byte[] msg, int start) {

    // Check preconditions
    if ((start+4) > msg.length) {
      return 0;
    }

    int result = 0;

    // Extract 4 bytes
    if (bigEndian) {
      // Read in natural order (01 23 45 67)
      result += (msg[start++]&0xff)<<24;
      result += (msg[start++]&0xff)<<16;
      result += (msg[start++]&0xff)<<8;
      result += (msg[start]&0xff);

    } else {
      // Read in the order of increasing significance.
      result += (msg[start++]&0xff);
      result += (msg[start++]&0xff)<<8;
      result += (msg[start++]&0xff)<<16;
      result += (msg[start]&0xff)<<24;
    }

    return result;
  }

  /**
   * Short integer stored in two one-byte fields. Bytes can be arranged either in 'big endian' style 
   * (most significant byte first) or 'little endian' style (less significant byte first). 
   * Returns 0 if the array is too short.
   */
  public static int readShort(boolean bigEndian, byte[] msg, int start) {

    // Check preconditions
    if ((start+2) > msg.length) {
      return 0;
    }

    int result = 0;

    // Extract two bytes
    if (bigEndian) {
      // Read in natural order
      result += (msg[start++]&0xff)<<8;
      result += (msg[start]&0xff);

    } else {
      // Read in the order of increasing significance.
      result += (msg[start++]&0xff);
      result += (msg[start]&0xff)<<8;
    }

    return result;
  }

  /**
   * Reads a little endian short integer. Returns 0 if the array is too short.
   */
  public static int readLittleEndianShort(byte[] msg, int start) {

    // Check preconditions
    if ((start+2) > msg.length) {
      return 0;
    }

    int result = 0;

    // Extract two bytes, read in the order of increasing significance.
    result += msg[start++]&0xff;
    result += (msg[start]&0xff)<<8;

    return result;
  }

  /**
   * Extracts set of bits from a single byte.
   *
   * @param src input byte
   * @param start bit index (indexing from 1 - the least significant bit)
   * @param end bit index (indexing from 1 - the least significant bit)
   */
  public static byte extractBits(byte src, int start, int end) {

    if (start > 1) {
      // An arithmetic shift, so for a negative byte the sign bit fills the top; the mask below
      // removes it for widths under 8.
      src = (byte)(src >> (start-1));
    }

    switch ((end - start + 1)) {
      case 2:   src = (byte)(src & (byte)3); break;
      case 3:   src = (byte)(src & (byte)7); break;
      case 4:   src = (byte)(src & (byte)15); break;
      case 5:   src = (byte)(src & (byte)31); break;
      case 6:   src = (byte)(src & (byte)63); break;
      case 7:   src = (byte)(src & (byte)127); break;
      case 8:   break;
      // Widths of 1, or 0 and less, keep only the lowest bit.
      default:  src = (byte)(src & (byte)1); break;
    }

    return src;
  }

  /**
   * Prints the content of given byte array in hexadecimal format. Method skips given number of 
   * leading bytes and prints at most given number of lines of data.
   */
  public static void printHexDump(byte[] msg, int offset, int lines) {

    // Check preconditions
    if (msg == null || lines < 0) {
      return;
    }

    int currentLine = 0;
    String current = "";

    // Starts at offset and stops at the end of the array or when lines full lines have been
    // printed; lines 0 still prints one line.
    for (int k=0; ((k+offset) < msg.length) && (currentLine <= lines); k++) {

      // Break lines
      if (k != 0 && (k % 16) == 0) {
       System.out.println();
       currentLine++;

       if (currentLine == lines) {
         return;
       }
      }

      // Pad single hex digits with a leading zero
      current = Integer.toHexString(msg[k+offset] & 0xff);
      if (current.length() == 1) {
        System.out.print("0"+Integer.toHexString(msg[k+offset] & 0xff)+" ");
      } else {
        System.out.print(Integer.toHexString(msg[k+offset] & 0xff)+" ");
      }
    }
  }
}
