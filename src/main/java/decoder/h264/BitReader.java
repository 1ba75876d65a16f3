/*
 * Reads bit fields, most significant bit first, out of a byte array held in static fields, so the
 * whole program shares one cursor. setBuffer installs the array and a starting byte and resets the
 * cursor. readBits, readBit and skipBits then move the cursor forward, while peekBits and peek32
 * return upcoming bits without moving it. The cursor is a byte index plus a bit index 0-7 within
 * that byte, and bitPosition counts the bits consumed since setBuffer. Values are built by
 * gathering one to four whole bytes, masking off bits already consumed at the top and shifting
 * away bits past the field; readInt32 supplies zero-padded words when a read runs off the end of
 * the array.
 */
package decoder.h264;

/**
 * All state is static, so every caller shares one cursor, and a new setBuffer call discards the
 * position in any earlier stream.
 */
public final class BitReader {

  /** The buffer containing the bitstream */
  private static byte[] data;//原始的裸流数据

  /** The index of next byte to be read */
  private static int byteOffset;//下一次要读取的字节本身位于字节数组中的索引
  /** The index of next bit to be read, [0-7] */
  private static int bitOffset;//下一次要读取的字节的哪个比特位
  /**
   * Counts from the byte given to setBuffer, not from the start of the array. It moves by the same
   * number of bits as the byte/bit pair in every method that advances the cursor; the peek methods
   * leave both unchanged.
   */
  private static int bitPosition;//下一次要读取的比特，本身位于bitStream中的索引

  /**
   * Must be called before any read, since the other methods index data directly. The array is kept
   * by reference, so later changes to its contents are seen by the reader. Reading always starts
   * at bit 0 of the byte at offset.
   */
  public static void setBuffer(byte[] buffer, int offset) {
    data = buffer;
    byteOffset = offset;
    bitOffset = 0;
    bitPosition = 0;
  }

  /**
   * Returns the bits consumed since setBuffer plus one: right after setBuffer it is 1, and after
   * readBits(5) it is 6.
   */
  public static int getPosition() {
    return bitPosition+1;
  }

    // Reads a big-endian 32-bit value; bytes past the end of the buffer count as zero
    private static int readInt32(byte[] bytes, int idx) {
    	int value = 0;
    	// The fast path indexes four bytes at once. Near the end of the array it throws, and the
    	// catch rebuilds the value from whatever bytes remain.
    	try {
    	    value = ((0xff & bytes[idx]) << 24) + 
    		    ((0xff & bytes[idx + 1]) << 16) + 
    		    ((0xff & bytes[idx + 2]) << 8) + 
    		     (0xff & bytes[idx + 3]);
    	} catch (Exception e) {
    		// Example: for a 6-byte array read at idx 4, bytes 4 and 5 fill the top 16 bits and
    		// the rest is zero; at idx 6 or beyond the value is 0.
    		if (idx < bytes.length) {
    			value = (0xff & bytes[idx++]) << 24;
    		} 
    		if (idx < bytes.length) {
			    value += (0xff & bytes[idx++]) << 16;
    		}
    		if (idx < bytes.length) {
			    value += (0xff & bytes[idx++]) << 8;    			
    		}
    		if (idx < bytes.length) {
			    value += 0xff & bytes[idx];    			
    		}
		}
		return value;
	}

  /**
   * Moves the cursor n bits without reading and without a bounds check. A cursor past the end
   * makes later reads take their zero-padding fallback.
   */
  public static void skipBits(int n) {
	  try {
		  bitOffset += n;
		  bitPosition += n;
		  // The overflow of bitOffset past 7 is split into whole bytes (bitOffset>>3) and the
		  // remaining bit index (its low three bits). For example, bitOffset 5 plus n 12 gives 17,
		  // so byteOffset moves by 2 and bitOffset becomes 1.
		  if (bitOffset > 7) {
			byteOffset += (bitOffset>>3);
			bitOffset -= ((bitOffset>>3)<<3);
		  }
	  } catch (Exception e) {
	  }
  }

  /**
   * Returns the next n bits as an unsigned value right-aligned in the int, and leaves the cursor
   * unchanged. The switch picks how many bytes to gather from where the field ends: one byte up to
   * bit 8, two up to 16, three up to 24, and four via readInt32 beyond that. It then shifts right
   * by the unused tail of the last byte.
   */
  public static int peekBits(int n) {//，尝试读取n位，但是读完后不能影响自己原来记录的当前已读到的位置，提前看后面的若干比特
    int bits = 0;
    try {
      int endpos = bitOffset + n;
      // On a byte boundary the field ends at bit n, so the switch is on n alone and no mask is
      // needed.
      if (bitOffset == 0) {
        switch (n) {
          case 1:
            bits = (data[byteOffset] & 0xFF) >> 7;
            break;
          case 2:
            // Example: byte 0xB4 (10110100) with n 2 gives 0xB4 >> 6 = 2, binary 10.
            bits = (data[byteOffset] & 0xFF) >> 6;
            break;    	
          case 3:
            bits = (data[byteOffset] & 0xFF) >> 5;
            break;	
          case 4:
            bits = (data[byteOffset] & 0xFF) >> 4;
            break;
          case 5:
            bits = (data[byteOffset] & 0xFF) >> 3;
            break;
          case 6:
            bits = (data[byteOffset] & 0xFF) >> 2;
            break;
          case 7:
            bits = (data[byteOffset] & 0xFF) >> 1;
            break;
          case 8:
            bits = (data[byteOffset] & 0xFF);
            break;
          case 9:
            // Two bytes form a 16-bit window, and shifting by 16-n keeps its top n bits; n 9
            // shifts by 7.
            bits = ((data[byteOffset] & 0xFF) << 8 | (data[byteOffset+1] & 0xFF)) >> 7;
            break;    
          case 10:
            bits = ((data[byteOffset] & 0xFF) << 8 | (data[byteOffset+1] & 0xFF)) >> 6;
            break;
          case 11:
            bits = ((data[byteOffset] & 0xFF) << 8 | (data[byteOffset+1] & 0xFF)) >> 5;
            break;
          case 12:
            bits = ((data[byteOffset] & 0xFF) << 8 | (data[byteOffset+1] & 0xFF)) >> 4;
            break;	
          case 13:
            bits = ((data[byteOffset] & 0xFF) << 8 | (data[byteOffset+1] & 0xFF)) >> 3;
            break;
          case 14:
            bits = ((data[byteOffset] & 0xFF) << 8 | (data[byteOffset+1] & 0xFF)) >> 2;
            break;
          case 15:
            bits = ((data[byteOffset] & 0xFF) << 8 | (data[byteOffset+1] & 0xFF)) >> 1;
            break;
          case 16:
            bits = ((data[byteOffset] & 0xFF) << 8 | (data[byteOffset+1] & 0xFF));
            break;
          case 17:
            bits = (((data[byteOffset] & 0xFF) << 16) | ((data[byteOffset+1] & 0xFF) << 8) 
                | (data[byteOffset+2] & 0xFF)) >> 7;
            break;    
          case 18:
            bits = (((data[byteOffset] & 0xFF) << 16) | ((data[byteOffset+1] & 0xFF) << 8) 
                | (data[byteOffset+2] & 0xFF)) >> 6;
            break;
          case 19:
            bits = (((data[byteOffset] & 0xFF) << 16) | ((data[byteOffset+1] & 0xFF) << 8) 
                | (data[byteOffset+2] & 0xFF)) >> 5;
            break;
          case 20:
            bits = (((data[byteOffset] & 0xFF) << 16) | ((data[byteOffset+1] & 0xFF) << 8) 
                | (data[byteOffset+2] & 0xFF)) >> 4;
            break;	
          case 21:
            bits = (((data[byteOffset] & 0xFF) << 16) | ((data[byteOffset+1] & 0xFF) << 8) 
                | (data[byteOffset+2] & 0xFF)) >> 3;
            break;
          case 22:
            bits = (((data[byteOffset] & 0xFF) << 16) | ((data[byteOffset+1] & 0xFF) << 8) 
                | (data[byteOffset+2] & 0xFF)) >> 2;
            break;
          case 23:
            bits = (((data[byteOffset] & 0xFF) << 16) | ((data[byteOffset+1] & 0xFF) << 8) 
                | (data[byteOffset+2] & 0xFF)) >> 1;
            break;
          case 24:
              bits = (((data[byteOffset] & 0xFF) << 16) | ((data[byteOffset+1] & 0xFF) << 8) 
                      | (data[byteOffset+2] & 0xFF));
              break;  
          case 25:
            // From 25 bits on a fourth byte is needed. The & 0xffffffffL widens the word to an
            // unsigned long, so the right shift does not copy a set top bit down into the result.
            bits = (int)((readInt32(data, byteOffset)& 0xffffffffL) >> 7);
            break;	
          case 26:
            bits = (int)((readInt32(data, byteOffset)& 0xffffffffL) >> 6);
            break;
          case 27:
            bits = (int)((readInt32(data, byteOffset)& 0xffffffffL) >> 5);
            break;
          case 28:
            bits = (int)((readInt32(data, byteOffset)& 0xffffffffL) >> 4);
            break;	
          case 29:
            bits = (int)((readInt32(data, byteOffset)& 0xffffffffL) >> 3);
            break;
          case 30:
            bits = (int)((readInt32(data, byteOffset)& 0xffffffffL) >> 2);
            break;  
          case 31:
            bits = (int)((readInt32(data, byteOffset)& 0xffffffffL) >> 1);
            break;	
          // n of 32 lands here and returns the four bytes unshifted. Any other n outside 1-31 also
          // lands here and gets the same full word.
          default:
            bits = (int)((readInt32(data, byteOffset)& 0xffffffffL));
        }
      } else {
        // Off a byte boundary the switch is on endpos, the bit index just past the field, counted
        // from the top of the current byte. In each case the right shift is the gap between endpos
        // and the end of the bytes gathered.
        endpos = bitOffset + n;
        // The mask clears the bitOffset high bits already consumed; with bitOffset 3 it is 0x1F.
        int mask = (0xFF) >> bitOffset;
        switch (endpos) {
          case 1:
            bits = (data[byteOffset] & mask) >> 7;
            break;
          case 2:
            bits = (data[byteOffset] & mask) >> 6;
            break;    	
          case 3:
            bits = (data[byteOffset] & mask) >> 5;
            break;	
          case 4:
            bits = (data[byteOffset] & mask) >> 4;
            break;
          case 5:
            bits = (data[byteOffset] & mask) >> 3;
            break;
          case 6:
            bits = (data[byteOffset] & mask) >> 2;
            break;
          case 7:
            bits = (data[byteOffset] & mask) >> 1;
            break;
          case 8:
            bits = data[byteOffset] & mask;
            break;
          case 9:
            // Example: bitOffset 3 and n 6 give endpos 9. The two-byte window with its top 3 bits
            // cleared is 13 bits wide, and >> 7 leaves the 6 bits wanted.
            bits = ((data[byteOffset] & mask) << 8 | (data[byteOffset+1] & 0xFF)) >> 7;
            break;    
          case 10:
            bits = ((data[byteOffset] & mask) << 8 | (data[byteOffset+1] & 0xFF)) >> 6;
            break;
          case 11:
            bits = ((data[byteOffset] & mask) << 8 | (data[byteOffset+1] & 0xFF)) >> 5;
            break;
          case 12:
            bits = ((data[byteOffset] & mask) << 8 | (data[byteOffset+1] & 0xFF)) >> 4;
            break;	
          case 13:
            bits = ((data[byteOffset] & mask) << 8 | (data[byteOffset+1] & 0xFF)) >> 3;
            break;
          case 14:
            bits = ((data[byteOffset] & mask) << 8 | (data[byteOffset+1] & 0xFF)) >> 2;
            break;
          case 15:
            bits = ((data[byteOffset] & mask) << 8 | (data[byteOffset+1] & 0xFF)) >> 1;
            break;
          case 16:
            bits = ((data[byteOffset] & mask) << 8 | (data[byteOffset+1] & 0xFF));
            break;
          case 17:
            bits = (((data[byteOffset] & mask) << 16) | ((data[byteOffset+1] & 0xFF) << 8) 
                | (data[byteOffset+2] & 0xFF)) >> 7;
            break;    
          case 18:
            bits = (((data[byteOffset] & mask) << 16) | ((data[byteOffset+1] & 0xFF) << 8) 
                | (data[byteOffset+2] & 0xFF)) >> 6;
            break;
          case 19:
            bits = (((data[byteOffset] & mask) << 16) | ((data[byteOffset+1] & 0xFF) << 8) 
                | (data[byteOffset+2] & 0xFF)) >> 5;
            break;
          case 20:
            bits = (((data[byteOffset] & mask) << 16) | ((data[byteOffset+1] & 0xFF) << 8) 
                | (data[byteOffset+2] & 0xFF)) >> 4;
            break;	
          case 21:
            bits = (((data[byteOffset] & mask) << 16) | ((data[byteOffset+1] & 0xFF) << 8) 
                | (data[byteOffset+2] & 0xFF)) >> 3;
            break;
          case 22:
            bits = (((data[byteOffset] & mask) << 16) | ((data[byteOffset+1] & 0xFF) << 8) 
                | (data[byteOffset+2] & 0xFF)) >> 2;
            break;
          case 23:
            bits = (((data[byteOffset] & mask) << 16) | ((data[byteOffset+1] & 0xFF) << 8) 
                | (data[byteOffset+2] & 0xFF)) >> 1;
            break;
          case 24:
              bits = (((data[byteOffset] & mask) << 16) | ((data[byteOffset+1] & 0xFF) << 8) 
                      | (data[byteOffset+2] & 0xFF));
              break;  
          case 25:
            // Integer.MAX_VALUE >> (bitOffset-1) is a 32-bit mask with the top bitOffset bits
            // cleared: bitOffset 1 gives 0x7FFFFFFF and bitOffset 3 gives 0x1FFFFFFF. The masked
            // word is therefore non-negative, and a signed shift is enough.
            bits = ((readInt32(data, byteOffset) & (Integer.MAX_VALUE >> (bitOffset-1))) >> 7);
            break;	
          case 26:
            bits = ((readInt32(data, byteOffset) & (Integer.MAX_VALUE >> (bitOffset-1))) >> 6);
            break;
          case 27:
            bits = ((readInt32(data, byteOffset) & (Integer.MAX_VALUE >> (bitOffset-1))) >> 5);
            break;
          case 28:
            bits = ((readInt32(data, byteOffset) & (Integer.MAX_VALUE >> (bitOffset-1))) >> 4);
            break;	
          case 29:
            bits = ((readInt32(data, byteOffset) & (Integer.MAX_VALUE >> (bitOffset-1))) >> 3);
            break;
          case 30:
            bits = ((readInt32(data, byteOffset) & (Integer.MAX_VALUE >> (bitOffset-1))) >> 2);
            break;  
          case 31:
            bits = ((readInt32(data, byteOffset) & (Integer.MAX_VALUE >> (bitOffset-1))) >> 1);
            break;	
          case 32:
              bits = readInt32(data, byteOffset) & (Integer.MAX_VALUE >> (bitOffset-1));
              break;
          default:
            // An endpos above 32 means the bits reach into a fifth byte. The masked word is
            // shifted left by bitOffset, and the top bitOffset bits of byte byteOffset+4 fill the
            // low end, giving the 32 bits that start at the cursor.
            bits = (readInt32(data, byteOffset) & (Integer.MAX_VALUE >> (bitOffset-1))) << bitOffset;
            bits |= (data[byteOffset+4]&0xff) >> (8 - bitOffset);
        }
      }
    } catch (Exception e) {
    	// Reached when a direct index runs past the end of the array. The value is rebuilt from
    	// readInt32, whose missing bytes are zero, using the same mask and a shift of
    	// 32-bitOffset-n. Example: with bitOffset 0, n 12 and one byte left, the word is that byte
    	// followed by zeros, and >> 20 returns the byte in the top 8 of the 12 bits with four zero
    	// bits below.
    	if (bitOffset == 0) {
	    	bits = (int) ((readInt32(data, byteOffset)& 0xffffffffL) >> (32 - n));
    	} else {
	      // If the field ends within the four bytes from byteOffset, the shift count is
	      // non-negative. Otherwise the fifth byte is merged in, as in the default case above.
	      if (32-bitOffset-n >= 0) {
	    	  bits = ((readInt32(data, byteOffset) & (Integer.MAX_VALUE >> (bitOffset-1))) >> (32-bitOffset-n));
	      } else {
	              bits = (readInt32(data, byteOffset) & (Integer.MAX_VALUE >> (bitOffset-1))) << bitOffset;
	              bits |= (data[byteOffset+4]&0xff) >> (8 - bitOffset);
	      }
        }
    }
    return bits;
  }
  
  /**
   * Returns the 32 bits at the cursor without moving it. Off a byte boundary the masked word is
   * shifted left by bitOffset. Unlike the default case of peekBits, nothing from the fifth byte is
   * merged in, so the low bitOffset bits come out zero.
   */
  public static int peek32() {
	  int bits = 0;
	  try {
		  if (bitOffset == 0) {
			  // The & 0xffffffffL and the cast back leave the int unchanged here, so a set top bit
			  // makes the result negative.
			  bits = (int) (readInt32(data, byteOffset)& 0xffffffffL);
		  } else {
			  bits = (readInt32(data, byteOffset) & (Integer.MAX_VALUE >> (bitOffset-1))) << bitOffset;
		  }
	  } catch (Exception e) {
	  }
	  return bits;
  }

  /**
   * Computes the value with the same code as peekBits, so peekBits(n) followed by readBits(n)
   * returns the same value twice. It then advances the cursor by n with the same split as
   * skipBits.
   */
  public static int readBits(int n) {
      int bits = 0;
      try {
        int endpos = bitOffset + n;
        if (bitOffset == 0) {
          switch (n) {
            case 1:
              bits = (data[byteOffset] & 0xFF) >> 7;
              break;
            case 2:
              bits = (data[byteOffset] & 0xFF) >> 6;
              break;    	
            case 3:
              bits = (data[byteOffset] & 0xFF) >> 5;
              break;	
            case 4:
              bits = (data[byteOffset] & 0xFF) >> 4;
              break;
            case 5:
              bits = (data[byteOffset] & 0xFF) >> 3;
              break;
            case 6:
              bits = (data[byteOffset] & 0xFF) >> 2;
              break;
            case 7:
              bits = (data[byteOffset] & 0xFF) >> 1;
              break;
            case 8:
              bits = (data[byteOffset] & 0xFF);
              break;
            case 9:
              // Same two-byte window as in peekBits: the top n bits of the 16-bit value.
              bits = ((data[byteOffset] & 0xFF) << 8 | (data[byteOffset+1] & 0xFF)) >> 7;
              break;    
            case 10:
              bits = ((data[byteOffset] & 0xFF) << 8 | (data[byteOffset+1] & 0xFF)) >> 6;
              break;
            case 11:
              bits = ((data[byteOffset] & 0xFF) << 8 | (data[byteOffset+1] & 0xFF)) >> 5;
              break;
            case 12:
              bits = ((data[byteOffset] & 0xFF) << 8 | (data[byteOffset+1] & 0xFF)) >> 4;
              break;	
            case 13:
              bits = ((data[byteOffset] & 0xFF) << 8 | (data[byteOffset+1] & 0xFF)) >> 3;
              break;
            case 14:
              bits = ((data[byteOffset] & 0xFF) << 8 | (data[byteOffset+1] & 0xFF)) >> 2;
              break;
            case 15:
              bits = ((data[byteOffset] & 0xFF) << 8 | (data[byteOffset+1] & 0xFF)) >> 1;
              break;
            case 16:
              bits = ((data[byteOffset] & 0xFF) << 8 | (data[byteOffset+1] & 0xFF));
              break;
            case 17:
              bits = (((data[byteOffset] & 0xFF) << 16) | ((data[byteOffset+1] & 0xFF) << 8) 
                  | (data[byteOffset+2] & 0xFF)) >> 7;
              break;    
            case 18:
              bits = (((data[byteOffset] & 0xFF) << 16) | ((data[byteOffset+1] & 0xFF) << 8) 
                  | (data[byteOffset+2] & 0xFF)) >> 6;
              break;
            case 19:
              bits = (((data[byteOffset] & 0xFF) << 16) | ((data[byteOffset+1] & 0xFF) << 8) 
                  | (data[byteOffset+2] & 0xFF)) >> 5;
              break;
            case 20:
              bits = (((data[byteOffset] & 0xFF) << 16) | ((data[byteOffset+1] & 0xFF) << 8) 
                  | (data[byteOffset+2] & 0xFF)) >> 4;
              break;	
            case 21:
              bits = (((data[byteOffset] & 0xFF) << 16) | ((data[byteOffset+1] & 0xFF) << 8) 
                  | (data[byteOffset+2] & 0xFF)) >> 3;
              break;
            case 22:
              bits = (((data[byteOffset] & 0xFF) << 16) | ((data[byteOffset+1] & 0xFF) << 8) 
                  | (data[byteOffset+2] & 0xFF)) >> 2;
              break;
            case 23:
              bits = (((data[byteOffset] & 0xFF) << 16) | ((data[byteOffset+1] & 0xFF) << 8) 
                  | (data[byteOffset+2] & 0xFF)) >> 1;
              break;
            case 24:
                bits = (((data[byteOffset] & 0xFF) << 16) | ((data[byteOffset+1] & 0xFF) << 8) 
                        | (data[byteOffset+2] & 0xFF));
                break;  
            case 25:
            	bits = (int)((readInt32(data, byteOffset)& 0xffffffffL) >> 7);
            	break;
            case 26:
            	bits = (int)((readInt32(data, byteOffset)& 0xffffffffL) >> 6);
            	break;
            case 27:
            	bits = (int)((readInt32(data, byteOffset)& 0xffffffffL) >> 5);
            	break;
            case 28:
            	bits = (int)((readInt32(data, byteOffset)& 0xffffffffL) >> 4);
            	break;
            case 29:
            	bits = (int)((readInt32(data, byteOffset)& 0xffffffffL) >> 3);
            	break;
            case 30:
            	bits = (int)((readInt32(data, byteOffset)& 0xffffffffL) >> 2);
            	break;
            case 31:
            	bits = (int)((readInt32(data, byteOffset)& 0xffffffffL) >> 1);
            	break;
            default:
            	bits = (int)((readInt32(data, byteOffset)& 0xffffffffL));
          }
        } else {
          // mask and endpos play the same roles as in peekBits; for example, bitOffset 6 and n 4
          // give endpos 10, mask 0x03 and a shift of 6.
          endpos = bitOffset + n;
          int mask = (0xFF) >> bitOffset;
          switch (endpos) {
            case 1:
              bits = (data[byteOffset] & mask) >> 7;
              break;
            case 2:
              bits = (data[byteOffset] & mask) >> 6;
              break;    	
            case 3:
              bits = (data[byteOffset] & mask) >> 5;
              break;	
            case 4:
              bits = (data[byteOffset] & mask) >> 4;
              break;
            case 5:
              bits = (data[byteOffset] & mask) >> 3;
              break;
            case 6:
              bits = (data[byteOffset] & mask) >> 2;
              break;
            case 7:
              bits = (data[byteOffset] & mask) >> 1;
              break;
            case 8:
              bits = data[byteOffset] & mask;
              break;
            case 9:
              bits = ((data[byteOffset] & mask) << 8 | (data[byteOffset+1] & 0xFF)) >> 7;
              break;    
            case 10:
              bits = ((data[byteOffset] & mask) << 8 | (data[byteOffset+1] & 0xFF)) >> 6;
              break;
            case 11:
              bits = ((data[byteOffset] & mask) << 8 | (data[byteOffset+1] & 0xFF)) >> 5;
              break;
            case 12:
              bits = ((data[byteOffset] & mask) << 8 | (data[byteOffset+1] & 0xFF)) >> 4;
              break;	
            case 13:
              bits = ((data[byteOffset] & mask) << 8 | (data[byteOffset+1] & 0xFF)) >> 3;
              break;
            case 14:
              bits = ((data[byteOffset] & mask) << 8 | (data[byteOffset+1] & 0xFF)) >> 2;
              break;
            case 15:
              bits = ((data[byteOffset] & mask) << 8 | (data[byteOffset+1] & 0xFF)) >> 1;
              break;
            case 16:
              bits = ((data[byteOffset] & mask) << 8 | (data[byteOffset+1] & 0xFF));
              break;
            case 17:
              bits = (((data[byteOffset] & mask) << 16) | ((data[byteOffset+1] & 0xFF) << 8) 
                  | (data[byteOffset+2] & 0xFF)) >> 7;
              break;    
            case 18:
              bits = (((data[byteOffset] & mask) << 16) | ((data[byteOffset+1] & 0xFF) << 8) 
                  | (data[byteOffset+2] & 0xFF)) >> 6;
              break;
            case 19:
              bits = (((data[byteOffset] & mask) << 16) | ((data[byteOffset+1] & 0xFF) << 8) 
                  | (data[byteOffset+2] & 0xFF)) >> 5;
              break;
            case 20:
              bits = (((data[byteOffset] & mask) << 16) | ((data[byteOffset+1] & 0xFF) << 8) 
                  | (data[byteOffset+2] & 0xFF)) >> 4;
              break;	
            case 21:
              bits = (((data[byteOffset] & mask) << 16) | ((data[byteOffset+1] & 0xFF) << 8) 
                  | (data[byteOffset+2] & 0xFF)) >> 3;
              break;
            case 22:
              bits = (((data[byteOffset] & mask) << 16) | ((data[byteOffset+1] & 0xFF) << 8) 
                  | (data[byteOffset+2] & 0xFF)) >> 2;
              break;
            case 23:
              bits = (((data[byteOffset] & mask) << 16) | ((data[byteOffset+1] & 0xFF) << 8) 
                  | (data[byteOffset+2] & 0xFF)) >> 1;
              break;
            case 24:
                bits = (((data[byteOffset] & mask) << 16) | ((data[byteOffset+1] & 0xFF) << 8) 
                        | (data[byteOffset+2] & 0xFF));
                break;  
            case 25:
            	bits = ((readInt32(data, byteOffset) & (Integer.MAX_VALUE >> (bitOffset-1))) >> 7);
                break;	
            case 26:
            	bits = ((readInt32(data, byteOffset) & (Integer.MAX_VALUE >> (bitOffset-1))) >> 6);
                break;
            case 27:
            	bits = ((readInt32(data, byteOffset) & (Integer.MAX_VALUE >> (bitOffset-1))) >> 5);
                break;
            case 28:
            	bits = ((readInt32(data, byteOffset) & (Integer.MAX_VALUE >> (bitOffset-1))) >> 4);
                break;	
            case 29:
            	bits = ((readInt32(data, byteOffset) & (Integer.MAX_VALUE >> (bitOffset-1))) >> 3);
                break;
            case 30:
            	bits = ((readInt32(data, byteOffset) & (Integer.MAX_VALUE >> (bitOffset-1))) >> 2);
                break;  
            case 31:
            	bits = ((readInt32(data, byteOffset) & (Integer.MAX_VALUE >> (bitOffset-1))) >> 1);
                break;	
            case 32:
            	bits = readInt32(data, byteOffset) & (Integer.MAX_VALUE >> (bitOffset-1));
                break;
            default:
              bits = (readInt32(data, byteOffset) & (Integer.MAX_VALUE >> (bitOffset-1))) << bitOffset;
              bits |= (data[byteOffset+4]&0xff) >> (8 - bitOffset);
          }
        }
      } catch (Exception e) {
    	// Same fallback as in peekBits. A read that runs past the end returns zero-padded bits
    	// rather than throwing, and the cursor below still advances by the full n.
    	if (bitOffset == 0) {
	    	bits = (int) ((readInt32(data, byteOffset)& 0xffffffffL) >> (32 - n));
    	} else {
	      if (32-bitOffset-n >= 0) {
	    	  bits = ((readInt32(data, byteOffset) & (Integer.MAX_VALUE >> (bitOffset-1))) >> (32-bitOffset-n));
	      } else {
	              bits = (readInt32(data, byteOffset) & (Integer.MAX_VALUE >> (bitOffset-1))) << bitOffset;
	              bits |= (data[byteOffset+4]&0xff) >> (8 - bitOffset);
	      }
        }
      }

      // The cursor moves by n whichever path produced bits. For example, bitOffset 6 and n 3 give
      // 9, so byteOffset steps by 1 and bitOffset becomes 1.
      bitOffset += n;
      bitPosition += n;
      if (bitOffset > 7) {
		byteOffset += (bitOffset>>3);
		bitOffset -= ((bitOffset>>3)<<3);
	  }

      return bits;
  }

  /**
   * A single-bit path that avoids the switch in readBits. The bit is isolated by masking off the
   * bits above it and shifting down by 7-bitOffset. For example, bitOffset 2 on 0x20 (00100000)
   * gives (0x20 & 0x3F) >> 5 = 1.
   */
  public static int readBit() {
    int bit = 0;
    try {
      if (bitOffset == 0) {
    	bit = (data[byteOffset] & 0xFF) >> 7;
      } else {
    	bit = (data[byteOffset] & (0xFF >> bitOffset)) >> (7-bitOffset);
      }
    } catch (Exception e) {
    }

    // Past the end of the array the index throws, the catch leaves bit at 0, and the cursor still
    // advances. Because the cursor moves one bit at a time, bitOffset can only reach 8, so a
    // simple wrap replaces the >>3 split used in readBits.
    bitOffset++;
    bitPosition++;
    if (bitOffset == 8) {
      byteOffset++;
      bitOffset = 0;
    }

    return bit;
  }
}
