package decoder.mp4;

public final class BitReader
{
	
	/**
	 * Assembles four bytes big-endian from off, so the byte at off becomes the top eight bits. If
	 * the array ends early, the catch rebuilds the value from the bytes that exist and leaves the
	 * rest as zero. For example, with only the bytes AB CD left, the result is 0xABCD0000. The
	 * shifts line up with the normal path, so callers can shift the result right as usual and get
	 * zeros for bits past the end.
	 */
	private static int readInt32(byte[] inBuf, int off){
		try{
			return ((inBuf[off] & 0xFF) << 24) +
				((inBuf[off+1] & 0xFF) << 16) +
				((inBuf[off+2] & 0xFF) << 8) +
				(inBuf[off+3] & 0xFF);
		}catch (Exception e){
			// The catch rebuilds the value byte by byte, so each byte that exists stays at the
			// same shift it has in the normal path.
			int result = 0;
			if(off<inBuf.length)result = (inBuf[off++] & 0xFF) << 24;
			if(off<inBuf.length)result += (inBuf[off++] & 0xFF)  << 16;
			if(off<inBuf.length)result += (inBuf[off++] & 0xFF)  << 8;
			if(off<inBuf.length)result += inBuf[off] & 0xFF;
			return result;
		}
	}
    /**
     ======================================================================================
     SHOW: Read n bits of data from Bit Position
     ======================================================================================
     */
    public static int showBits (int n, byte[] inBuf)
    {
        // Stays 0 if the catch cannot produce a value either, for example when inBuf is null.
        int bits=0;
        try
        {
            // Returns the next n bits, MSB first, starting from the shared position in
            // BitPosition, without moving it. The aligned path needs no mask because no bits of
            // the current byte are used yet. n is expected to be in 1..32; an n of 0 or less in
            // this path goes to the default case and returns the full word.
            if(BitPosition.bitIndex==0L)
            {
            	// The aligned case is picked by n. The bytes read are the fewest that cover n
            	// bits, and the window is shifted right by the number of unused bits.
            	switch(n){
                    case 1:  bits = (((inBuf[BitPosition.byteIndex] & 0xFF)) ) >> 7;                                    break;//8+0 1: xxxx xxx-
                    case 2:  bits = (((inBuf[BitPosition.byteIndex] & 0xFF)) ) >> 6;                                    break;//8+0 2: xxxx xx--
                	case 3:  bits = (((inBuf[BitPosition.byteIndex] & 0xFF)) ) >> 5;                                    break;//8+0 3: xxxx x---
                	case 4:  bits = (((inBuf[BitPosition.byteIndex] & 0xFF)) ) >> 4;                                    break;//8+0 4: xxxx ----
                    case 5:  bits = (((inBuf[BitPosition.byteIndex] & 0xFF)) ) >> 3;                                    break;//8+0 5: xxx- ----
                    case 6:  bits = (((inBuf[BitPosition.byteIndex] & 0xFF)) ) >> 2;                                    break;//8+0 6: xx-- ----
                	case 7:  bits = (((inBuf[BitPosition.byteIndex] & 0xFF)) ) >> 1;                                    break;//8+0 7: x--- ----
                	case 8:  bits = (((inBuf[BitPosition.byteIndex] & 0xFF)) );                                         break;//8+0 8: ---- ----
                   
                    // Two bytes are joined into a 16-bit window, and 16 - n low bits are dropped.
                    // For n = 12 that is >> 4.
                    case 9:  bits = (((inBuf[BitPosition.byteIndex] & 0xFF) << 8) | ((inBuf[BitPosition.byteIndex + 1] & 0xFF))) >> 7;  break;//16+0 9: xxxx xxx-
                    case 10: bits = (((inBuf[BitPosition.byteIndex] & 0xFF) << 8) | ((inBuf[BitPosition.byteIndex + 1] & 0xFF))) >> 6;  break;//16+0 10: xxxx xx--
                    case 11: bits = (((inBuf[BitPosition.byteIndex] & 0xFF) << 8) | ((inBuf[BitPosition.byteIndex + 1] & 0xFF))) >> 5;  break;//16+0 11: xxxx x---
                    case 12: bits = (((inBuf[BitPosition.byteIndex] & 0xFF) << 8) | ((inBuf[BitPosition.byteIndex + 1] & 0xFF))) >> 4;  break;//16+0 12: xxxx ----
                	case 13: bits = (((inBuf[BitPosition.byteIndex] & 0xFF) << 8) | ((inBuf[BitPosition.byteIndex + 1] & 0xFF))) >> 3;  break;//16+0 13: xxx- ----
                    case 14: bits = (((inBuf[BitPosition.byteIndex] & 0xFF) << 8) | ((inBuf[BitPosition.byteIndex + 1] & 0xFF))) >> 2;  break;//16+0 14: xx-- ----
                    case 15: bits = (((inBuf[BitPosition.byteIndex] & 0xFF) << 8) | ((inBuf[BitPosition.byteIndex + 1] & 0xFF))) >> 1;  break;//16+0 15: x--- ----
                    case 16: bits = (((inBuf[BitPosition.byteIndex] & 0xFF) << 8) | ((inBuf[BitPosition.byteIndex + 1] & 0xFF)));       break;//16+0 16: ---- ----
                    
                    // Three bytes form a 24-bit window. For n = 20, the four unused low bits are
                    // shifted out.
                    case 17: bits = (((inBuf[BitPosition.byteIndex] & 0xFF) << 16) | ((inBuf[BitPosition.byteIndex + 1] & 0xFF) << 8) | ((inBuf[BitPosition.byteIndex + 2] & 0xFF))) >> 7;  break;//24+0 17: xxxx xxx-
                    case 18: bits = (((inBuf[BitPosition.byteIndex] & 0xFF) << 16) | ((inBuf[BitPosition.byteIndex + 1] & 0xFF) << 8) | ((inBuf[BitPosition.byteIndex + 2] & 0xFF))) >> 6;  break;//24+0 18: xxxx xx--
                    case 19: bits = (((inBuf[BitPosition.byteIndex] & 0xFF) << 16) | ((inBuf[BitPosition.byteIndex + 1] & 0xFF) << 8) | ((inBuf[BitPosition.byteIndex + 2] & 0xFF))) >> 5;  break;//24+0 19: xxxx x---
                    case 20: bits = (((inBuf[BitPosition.byteIndex] & 0xFF) << 16) | ((inBuf[BitPosition.byteIndex + 1] & 0xFF) << 8) | ((inBuf[BitPosition.byteIndex + 2] & 0xFF))) >> 4;  break;//24+0 20: xxxx ----  
                	case 21: bits = (((inBuf[BitPosition.byteIndex] & 0xFF) << 16) | ((inBuf[BitPosition.byteIndex + 1] & 0xFF) << 8) | ((inBuf[BitPosition.byteIndex + 2] & 0xFF))) >> 3;  break;//24+0 21: xxx- ----
                    case 22: bits = (((inBuf[BitPosition.byteIndex] & 0xFF) << 16) | ((inBuf[BitPosition.byteIndex + 1] & 0xFF) << 8) | ((inBuf[BitPosition.byteIndex + 2] & 0xFF))) >> 2;  break;//24+0 22: xx-- ----
                	case 23: bits = (((inBuf[BitPosition.byteIndex] & 0xFF) << 16) | ((inBuf[BitPosition.byteIndex + 1] & 0xFF) << 8) | ((inBuf[BitPosition.byteIndex + 2] & 0xFF))) >> 1;  break;//24+0 23: x--- ----
                	case 24: bits = (((inBuf[BitPosition.byteIndex] & 0xFF) << 16) | ((inBuf[BitPosition.byteIndex + 1] & 0xFF) << 8) | ((inBuf[BitPosition.byteIndex + 2] & 0xFF)));  break;//24+0 24: ---- ----
                    
                    // The int from readInt32 is widened and masked to an unsigned long before
                    // shifting. This keeps a set top bit from being copied in by the arithmetic
                    // shift. Take 0x80000000 and n = 25: the result is 0x01000000, not a negative
                    // number.
                    case 25: bits = (int)((0x00000000FFFFFFFFL & readInt32(inBuf, BitPosition.byteIndex)) >> 7);                    break;//32+1  25: xxxx xxx-
                    case 26: bits = (int)((0x00000000FFFFFFFFL & readInt32(inBuf, BitPosition.byteIndex)) >> 6);                   break;//32+1 26: xxxx xx--
                    case 27: bits = (int)((0x00000000FFFFFFFFL & readInt32(inBuf, BitPosition.byteIndex)) >> 5);                   break;//32+1 27: xxxx x---
                    case 28: bits = (int)((0x00000000FFFFFFFFL & readInt32(inBuf, BitPosition.byteIndex)) >> 4);                   break;//32+1 28: xxxx ----
                    case 29: bits = (int)((0x00000000FFFFFFFFL & readInt32(inBuf, BitPosition.byteIndex)) >> 3);                   break;//32+1 29: xxx- ----
                    case 30: bits = (int)((0x00000000FFFFFFFFL & readInt32(inBuf, BitPosition.byteIndex)) >> 2);                   break;//32+1 30: xx-- ----  
                	case 31: bits = (int)((0x00000000FFFFFFFFL & readInt32(inBuf, BitPosition.byteIndex)) >> 1);                   break;//32+1 31: x--- ----
                	// Returns the whole 32-bit word at the byte position. Narrowing the value back
                	// to int gives a negative result whenever the first bit is 1.
                	default: bits = (int)(0x00000000FFFFFFFFL & readInt32(inBuf, BitPosition.byteIndex));                        break;//32+1 32: ---- ----
                	
            	}
            }
            else
            {
            	// In the unaligned path, the case is picked by the total span, the bits already
            	// used in this byte plus the requested bits, not by n alone. The span sets how
            	// many bytes are read and how far the result is shifted right.
            	int totalBits = BitPosition.bitIndex + n;
            	switch(totalBits){
            		// The mask 0xFF >> bitIndex clears the high bits of the current byte that are
            		// already used. The right shift then drops the bits below the requested ones.
            		// For example, with bitIndex = 3 and n = 4, totalBits is 7, the mask is 0x1F,
            		// and >> 1 leaves bits 3..6 of the byte, counting from the MSB.
            		case 1:  bits = (((inBuf[BitPosition.byteIndex] & (0xFF >> BitPosition.bitIndex))) ) >> 7;                                    break;//8+0 1: xxxx xxx-
                	case 2:  bits = (((inBuf[BitPosition.byteIndex] & (0xFF >> BitPosition.bitIndex))) ) >> 6;                                    break;//8+0 2: xxxx xx--
                	case 3:  bits = (((inBuf[BitPosition.byteIndex] & (0xFF >> BitPosition.bitIndex))) ) >> 5;                                    break;//8+0 3: xxxx x---
                	case 4:  bits = (((inBuf[BitPosition.byteIndex] & (0xFF >> BitPosition.bitIndex))) ) >> 4;                                    break;//8+0 4: xxxx ----
                    case 5:  bits = (((inBuf[BitPosition.byteIndex] & (0xFF >> BitPosition.bitIndex))) ) >> 3;                                    break;//8+0 5: xxx- ----
                    case 6:  bits = (((inBuf[BitPosition.byteIndex] & (0xFF >> BitPosition.bitIndex))) ) >> 2;                                    break;//8+0 6: xx-- ----
                	case 7:  bits = (((inBuf[BitPosition.byteIndex] & (0xFF >> BitPosition.bitIndex))) ) >> 1;                                    break;//8+0 7: x--- ----
                	case 8:  bits = (((inBuf[BitPosition.byteIndex] & (0xFF >> BitPosition.bitIndex))) );                                         break;//8+0 8: ---- ----
                   
                    // The used high bits of the first byte are masked off before it is joined with
                    // the next byte. Take bitIndex = 5 and n = 6: totalBits is 11, the 16-bit
                    // window is shifted right by 16 - 11 = 5, and that leaves six bits.
                    case 9:  bits = (((inBuf[BitPosition.byteIndex] & (0xFF >> BitPosition.bitIndex)) << 8) | ((inBuf[BitPosition.byteIndex + 1] & 0xFF))) >> 7;  break;//16+0 9: xxxx xxx-
                    case 10: bits = (((inBuf[BitPosition.byteIndex] & (0xFF >> BitPosition.bitIndex)) << 8) | ((inBuf[BitPosition.byteIndex + 1] & 0xFF))) >> 6;  break;//16+0 10: xxxx xx--
                    case 11: bits = (((inBuf[BitPosition.byteIndex] & (0xFF >> BitPosition.bitIndex)) << 8) | ((inBuf[BitPosition.byteIndex + 1] & 0xFF))) >> 5;  break;//16+0 11: xxxx x---
                    case 12: bits = (((inBuf[BitPosition.byteIndex] & (0xFF >> BitPosition.bitIndex)) << 8) | ((inBuf[BitPosition.byteIndex + 1] & 0xFF))) >> 4;  break;//16+0 12: xxxx ----
                	case 13: bits = (((inBuf[BitPosition.byteIndex] & (0xFF >> BitPosition.bitIndex)) << 8) | ((inBuf[BitPosition.byteIndex + 1] & 0xFF))) >> 3;  break;//16+0 13: xxx- ----
                    case 14: bits = (((inBuf[BitPosition.byteIndex] & (0xFF >> BitPosition.bitIndex)) << 8) | ((inBuf[BitPosition.byteIndex + 1] & 0xFF))) >> 2;  break;//16+0 14: xx-- ----
                    case 15: bits = (((inBuf[BitPosition.byteIndex] & (0xFF >> BitPosition.bitIndex)) << 8) | ((inBuf[BitPosition.byteIndex + 1] & 0xFF))) >> 1;  break;//16+0 15: x--- ----
                    case 16: bits = (((inBuf[BitPosition.byteIndex] & (0xFF >> BitPosition.bitIndex)) << 8) | ((inBuf[BitPosition.byteIndex + 1] & 0xFF)));       break;//16+0 16: ---- ----
                    
                    case 17: bits = (((inBuf[BitPosition.byteIndex] & (0xFF >> BitPosition.bitIndex)) << 16) | ((inBuf[BitPosition.byteIndex + 1] & 0xFF) << 8) | ((inBuf[BitPosition.byteIndex + 2] & 0xFF))) >> 7;  break;//24+0 17: xxxx xxx-
                    case 18: bits = (((inBuf[BitPosition.byteIndex] & (0xFF >> BitPosition.bitIndex)) << 16) | ((inBuf[BitPosition.byteIndex + 1] & 0xFF) << 8) | ((inBuf[BitPosition.byteIndex + 2] & 0xFF))) >> 6;  break;//24+0 18: xxxx xx--
                    case 19: bits = (((inBuf[BitPosition.byteIndex] & (0xFF >> BitPosition.bitIndex)) << 16) | ((inBuf[BitPosition.byteIndex + 1] & 0xFF) << 8) | ((inBuf[BitPosition.byteIndex + 2] & 0xFF))) >> 5;  break;//24+0 19: xxxx x---
                    case 20: bits = (((inBuf[BitPosition.byteIndex] & (0xFF >> BitPosition.bitIndex)) << 16) | ((inBuf[BitPosition.byteIndex + 1] & 0xFF) << 8) | ((inBuf[BitPosition.byteIndex + 2] & 0xFF))) >> 4;  break;//24+0 20: xxxx ----  
                	case 21: bits = (((inBuf[BitPosition.byteIndex] & (0xFF >> BitPosition.bitIndex)) << 16) | ((inBuf[BitPosition.byteIndex + 1] & 0xFF) << 8) | ((inBuf[BitPosition.byteIndex + 2] & 0xFF))) >> 3;  break;//24+0 21: xxx- ----
                    case 22: bits = (((inBuf[BitPosition.byteIndex] & (0xFF >> BitPosition.bitIndex)) << 16) | ((inBuf[BitPosition.byteIndex + 1] & 0xFF) << 8) | ((inBuf[BitPosition.byteIndex + 2] & 0xFF))) >> 2;  break;//24+0 22: xx-- ----
                	case 23: bits = (((inBuf[BitPosition.byteIndex] & (0xFF >> BitPosition.bitIndex)) << 16) | ((inBuf[BitPosition.byteIndex + 1] & 0xFF) << 8) | ((inBuf[BitPosition.byteIndex + 2] & 0xFF))) >> 1;  break;//24+0 23: x--- ----
                	case 24: bits = (((inBuf[BitPosition.byteIndex] & (0xFF >> BitPosition.bitIndex)) << 16) | ((inBuf[BitPosition.byteIndex + 1] & 0xFF) << 8) | ((inBuf[BitPosition.byteIndex + 2] & 0xFF)));  break;//24+0 24: ---- ----
                    
                    // The mask 0x7FFFFFFF >> (bitIndex - 1) clears the top bitIndex bits of the
                    // 32-bit word. For example, with bitIndex = 2 the mask is 0x3FFFFFFF. This
                    // also clears the sign bit, so the later >> cannot copy a 1 into the result.
                    // The path relies on bitIndex being at least 1 here.
                    case 25: bits = (readInt32(inBuf, BitPosition.byteIndex) & (0x7FFFFFFF >> (BitPosition.bitIndex-1))) >> 7;   break;//32+1  25: xxxx xxx-
                    case 26: bits = (readInt32(inBuf, BitPosition.byteIndex) & (0x7FFFFFFF >> (BitPosition.bitIndex-1))) >> 6;    break;//32+1 26: xxxx xx--
                    case 27: bits = (readInt32(inBuf, BitPosition.byteIndex) & (0x7FFFFFFF >> (BitPosition.bitIndex-1))) >> 5;    break;//32+1 27: xxxx x---
                    case 28: bits = (readInt32(inBuf, BitPosition.byteIndex) & (0x7FFFFFFF >> (BitPosition.bitIndex-1))) >> 4;    break;//32+1 28: xxxx ----
                    case 29: bits = (readInt32(inBuf, BitPosition.byteIndex) & (0x7FFFFFFF >> (BitPosition.bitIndex-1))) >> 3;    break;//32+1 29: xxx- ---- 
                    case 30: bits = (readInt32(inBuf, BitPosition.byteIndex) & (0x7FFFFFFF >> (BitPosition.bitIndex-1))) >> 2;    break;//32+1 30: xx-- ----   
                	case 31: bits = (readInt32(inBuf, BitPosition.byteIndex) & (0x7FFFFFFF >> (BitPosition.bitIndex-1))) >> 1;    break;//32+1 31: x--- ----
                	case 32: bits = readInt32(inBuf, BitPosition.byteIndex) & (0x7FFFFFFF >> (BitPosition.bitIndex-1));         break;//32+1 32: ---- ----
                	// The span is more than 32 bits, so the wanted bits run into a fifth byte. The
                	// masked word is shifted left by bitIndex, which drops the used bits off the
                	// top. The top bitIndex bits of byte byteIndex + 4 then fill the low end, and
                	// the 32 bits are shifted right by 32 - n. An index past the end of the array
                	// goes to the catch below.
                	default: bits = (((readInt32(inBuf, BitPosition.byteIndex) & (0x7FFFFFFF >> (BitPosition.bitIndex-1))) <<
                	     BitPosition.bitIndex) | ((inBuf[BitPosition.byteIndex + 4] & 0xFF) >> (8-BitPosition.bitIndex))) >>> (32-n);  break;//32+1 32+:xxxx xxxx  
            	} 
            }                
        }
        catch (Exception e)
        {
        	// Reached when a read runs past the end of inBuf, among other errors. The value is
        	// rebuilt through readInt32, which reads missing bytes as zero. The message is printed
        	// to stdout and nothing is rethrown.
        	System.out.println("Exception SHOW: " + e + " BYTE " + BitPosition.byteIndex + ", BIT "+ BitPosition.bitIndex + ", n = " + n);
        	// The general form of the switch above. The word is shifted right by (32 - n) when
        	// aligned, or by (32 - bitIndex - n) when unaligned. For example, with bitIndex = 0
        	// and n = 12, the shift is 20.
        	if(BitPosition.bitIndex == 0L)
        		bits = (int)((0x00000000FFFFFFFFL & readInt32(inBuf, BitPosition.byteIndex)) >> (32-n));
        	else if((32-BitPosition.bitIndex - n) >= 0)
        		bits = (readInt32(inBuf, BitPosition.byteIndex) & (0x7FFFFFFF >> (BitPosition.bitIndex-1))) >> (32-BitPosition.bitIndex - n);
        	else
        		bits = (((readInt32(inBuf, BitPosition.byteIndex) & (0x7FFFFFFF >> (BitPosition.bitIndex-1))) <<
                	     BitPosition.bitIndex) | ((readInt32(inBuf, BitPosition.byteIndex + 4) >>> 24) >> (8-BitPosition.bitIndex))) >>> (32-n); 
        }
        return bits;
    }
   /**
    **********************************************************************
    SHOW: Read n bits of data from Bit Position
    **********************************************************************
    */
    public static int peekBits24 (int n, byte[] inBuf){
        // The current bit offset is ignored. The value is taken from the low 24 bits of the word
        // at byteIndex, which are the three bytes after byteIndex. It is shifted right by 24 - n,
        // so n = 8 returns the byte at byteIndex + 1. n is expected to be in 0..24. The position
        // does not move.
        int bits=0;
        
        try
        {
            // Masking to 24 bits before the shift clears the sign bit, so the shift adds no ones
            // at the top.
            bits = (readInt32(inBuf, BitPosition.byteIndex)& 0x00FFFFFF) >> (24-n);
            	
        }
        catch (Exception e)
        {
        	System.out.println("Exception SHOW: " + e + " BYTE " + BitPosition.byteIndex);
        	// Repeats the same expression after printing. Past the end of the array, readInt32
        	// already reads missing bytes as zero.
        	bits = (readInt32(inBuf, BitPosition.byteIndex) & 0x00FFFFFF) >> (24-n);
        }
        return bits;
    }
     /*
     ======================================================================================
     BITS LEFT: How many bits left in the current byte?
     ======================================================================================
     */
    public static int bitsLeftInByte ()
    { 
        // With bitIndex kept in 0..7, the result is 1..8. An aligned position reports a full byte
        // of 8.
        int bitsleft = 8 - BitPosition.bitIndex;
        if (bitsleft == 0) bitsleft = 8;

        return bitsleft;
    }
     /**
     =====================================================================================
     FLUSH: advance the bit position by n bits
     ======================================================================================
     */
    public static void skipBits (int n)
    {
        try
        {
        	// Moves the shared position forward by n bits and then normalises it, so that bitIndex
        	// stays in 0..7 and the whole bytes go into byteIndex.
        	BitPosition.bitIndex += n;
            if (BitPosition.bitIndex > 7)
            {
                // k is the number of whole bytes in bitIndex. For example, bitIndex 5 plus n = 12
                // gives 17, so k = 2, byteIndex grows by 2, and bitIndex becomes 1.
                int k = BitPosition.bitIndex >> 3;BitPosition.byteIndex += k; BitPosition.bitIndex -= (k << 3);
            }
        }
        catch (Exception e) {System.out.println("Exception FLUSH: " + e + " BYTE " + BitPosition.byteIndex+ ", BIT "+ BitPosition.bitIndex);}
        return;
    }


    /*
    ======================================================================================
    GETBITS: Read n bits of data from input stream
    ======================================================================================
     */
    public static int readBits (int n, byte[] inBuf)
    {
        // Does the same extraction as showBits and then consumes the n bits. The two switch blocks
        // must be changed together, or peeking and reading will give different results.
        int bits=0;
        try
        {
            if(BitPosition.bitIndex==0L)
            {
            	switch(n){
                    case 1:  bits = (((inBuf[BitPosition.byteIndex] & 0xFF)) ) >> 7;                                    break;//8+0 1: xxxx xxx-
                    case 2:  bits = (((inBuf[BitPosition.byteIndex] & 0xFF)) ) >> 6;                                    break;//8+0 2: xxxx xx--
                	case 3:  bits = (((inBuf[BitPosition.byteIndex] & 0xFF)) ) >> 5;                                    break;//8+0 3: xxxx x---
                	case 4:  bits = (((inBuf[BitPosition.byteIndex] & 0xFF)) ) >> 4;                                    break;//8+0 4: xxxx ----
                    case 5:  bits = (((inBuf[BitPosition.byteIndex] & 0xFF)) ) >> 3;                                    break;//8+0 5: xxx- ----
                    case 6:  bits = (((inBuf[BitPosition.byteIndex] & 0xFF)) ) >> 2;                                    break;//8+0 6: xx-- ----
                	case 7:  bits = (((inBuf[BitPosition.byteIndex] & 0xFF)) ) >> 1;                                    break;//8+0 7: x--- ----
                	case 8:  bits = (((inBuf[BitPosition.byteIndex] & 0xFF)) );                                         break;//8+0 8: ---- ----
                   
                    case 9:  bits = (((inBuf[BitPosition.byteIndex] & 0xFF) << 8) | ((inBuf[BitPosition.byteIndex + 1] & 0xFF))) >> 7;  break;//16+0 9: xxxx xxx-
                    case 10: bits = (((inBuf[BitPosition.byteIndex] & 0xFF) << 8) | ((inBuf[BitPosition.byteIndex + 1] & 0xFF))) >> 6;  break;//16+0 10: xxxx xx--
                    case 11: bits = (((inBuf[BitPosition.byteIndex] & 0xFF) << 8) | ((inBuf[BitPosition.byteIndex + 1] & 0xFF))) >> 5;  break;//16+0 11: xxxx x---
                    case 12: bits = (((inBuf[BitPosition.byteIndex] & 0xFF) << 8) | ((inBuf[BitPosition.byteIndex + 1] & 0xFF))) >> 4;  break;//16+0 12: xxxx ----
                	case 13: bits = (((inBuf[BitPosition.byteIndex] & 0xFF) << 8) | ((inBuf[BitPosition.byteIndex + 1] & 0xFF))) >> 3;  break;//16+0 13: xxx- ----
                    case 14: bits = (((inBuf[BitPosition.byteIndex] & 0xFF) << 8) | ((inBuf[BitPosition.byteIndex + 1] & 0xFF))) >> 2;  break;//16+0 14: xx-- ----
                    case 15: bits = (((inBuf[BitPosition.byteIndex] & 0xFF) << 8) | ((inBuf[BitPosition.byteIndex + 1] & 0xFF))) >> 1;  break;//16+0 15: x--- ----
                    case 16: bits = (((inBuf[BitPosition.byteIndex] & 0xFF) << 8) | ((inBuf[BitPosition.byteIndex + 1] & 0xFF)));       break;//16+0 16: ---- ----
                    
                    case 17: bits = (((inBuf[BitPosition.byteIndex] & 0xFF) << 16) | ((inBuf[BitPosition.byteIndex + 1] & 0xFF) << 8) | ((inBuf[BitPosition.byteIndex + 2] & 0xFF))) >> 7;  break;//24+0 17: xxxx xxx-
                    case 18: bits = (((inBuf[BitPosition.byteIndex] & 0xFF) << 16) | ((inBuf[BitPosition.byteIndex + 1] & 0xFF) << 8) | ((inBuf[BitPosition.byteIndex + 2] & 0xFF))) >> 6;  break;//24+0 18: xxxx xx--
                    case 19: bits = (((inBuf[BitPosition.byteIndex] & 0xFF) << 16) | ((inBuf[BitPosition.byteIndex + 1] & 0xFF) << 8) | ((inBuf[BitPosition.byteIndex + 2] & 0xFF))) >> 5;  break;//24+0 19: xxxx x---
                    case 20: bits = (((inBuf[BitPosition.byteIndex] & 0xFF) << 16) | ((inBuf[BitPosition.byteIndex + 1] & 0xFF) << 8) | ((inBuf[BitPosition.byteIndex + 2] & 0xFF))) >> 4;  break;//24+0 20: xxxx ----  
                	case 21: bits = (((inBuf[BitPosition.byteIndex] & 0xFF) << 16) | ((inBuf[BitPosition.byteIndex + 1] & 0xFF) << 8) | ((inBuf[BitPosition.byteIndex + 2] & 0xFF))) >> 3;  break;//24+0 21: xxx- ----
                    case 22: bits = (((inBuf[BitPosition.byteIndex] & 0xFF) << 16) | ((inBuf[BitPosition.byteIndex + 1] & 0xFF) << 8) | ((inBuf[BitPosition.byteIndex + 2] & 0xFF))) >> 2;  break;//24+0 22: xx-- ----
                	case 23: bits = (((inBuf[BitPosition.byteIndex] & 0xFF) << 16) | ((inBuf[BitPosition.byteIndex + 1] & 0xFF) << 8) | ((inBuf[BitPosition.byteIndex + 2] & 0xFF))) >> 1;  break;//24+0 23: x--- ----
                	case 24: bits = (((inBuf[BitPosition.byteIndex] & 0xFF) << 16) | ((inBuf[BitPosition.byteIndex + 1] & 0xFF) << 8) | ((inBuf[BitPosition.byteIndex + 2] & 0xFF)));  break;//24+0 24: ---- ----
                    
                    case 25: bits = (int)((0x00000000FFFFFFFFL & readInt32(inBuf, BitPosition.byteIndex)) >> 7);                    break;//32+1  25: xxxx xxx-
                    case 26: bits = (int)((0x00000000FFFFFFFFL & readInt32(inBuf, BitPosition.byteIndex)) >> 6);                   break;//32+1 26: xxxx xx--
                    case 27: bits = (int)((0x00000000FFFFFFFFL & readInt32(inBuf, BitPosition.byteIndex)) >> 5);                   break;//32+1 27: xxxx x---
                    case 28: bits = (int)((0x00000000FFFFFFFFL & readInt32(inBuf, BitPosition.byteIndex)) >> 4);                   break;//32+1 28: xxxx ----
                    case 29: bits = (int)((0x00000000FFFFFFFFL & readInt32(inBuf, BitPosition.byteIndex)) >> 3);                   break;//32+1 29: xxx- ----
                    case 30: bits = (int)((0x00000000FFFFFFFFL & readInt32(inBuf, BitPosition.byteIndex)) >> 2);                   break;//32+1 30: xx-- ----  
                	case 31: bits = (int)((0x00000000FFFFFFFFL & readInt32(inBuf, BitPosition.byteIndex)) >> 1);                   break;//32+1 31: x--- ----
                	default: bits = (int)(0x00000000FFFFFFFFL & readInt32(inBuf, BitPosition.byteIndex));                        break;//32+1 32: ---- ----
                	
            	}
            }
            else
            {
            	// Like showBits, the case is picked by bitIndex + n, not by n.
            	int totalBits = BitPosition.bitIndex + n;
            	switch(totalBits){
            		case 1:  bits = (((inBuf[BitPosition.byteIndex] & (0xFF >> BitPosition.bitIndex))) ) >> 7;                                    break;//8+0 1: xxxx xxx-
                	case 2:  bits = (((inBuf[BitPosition.byteIndex] & (0xFF >> BitPosition.bitIndex))) ) >> 6;                                    break;//8+0 2: xxxx xx--
                	case 3:  bits = (((inBuf[BitPosition.byteIndex] & (0xFF >> BitPosition.bitIndex))) ) >> 5;                                    break;//8+0 3: xxxx x---
                	case 4:  bits = (((inBuf[BitPosition.byteIndex] & (0xFF >> BitPosition.bitIndex))) ) >> 4;                                    break;//8+0 4: xxxx ----
                    case 5:  bits = (((inBuf[BitPosition.byteIndex] & (0xFF >> BitPosition.bitIndex))) ) >> 3;                                    break;//8+0 5: xxx- ----
                    case 6:  bits = (((inBuf[BitPosition.byteIndex] & (0xFF >> BitPosition.bitIndex))) ) >> 2;                                    break;//8+0 6: xx-- ----
                	case 7:  bits = (((inBuf[BitPosition.byteIndex] & (0xFF >> BitPosition.bitIndex))) ) >> 1;                                    break;//8+0 7: x--- ----
                	case 8:  bits = (((inBuf[BitPosition.byteIndex] & (0xFF >> BitPosition.bitIndex))) );                                         break;//8+0 8: ---- ----
                   
                    case 9:  bits = (((inBuf[BitPosition.byteIndex] & (0xFF >> BitPosition.bitIndex)) << 8) | ((inBuf[BitPosition.byteIndex + 1] & 0xFF))) >> 7;  break;//16+0 9: xxxx xxx-
                    case 10: bits = (((inBuf[BitPosition.byteIndex] & (0xFF >> BitPosition.bitIndex)) << 8) | ((inBuf[BitPosition.byteIndex + 1] & 0xFF))) >> 6;  break;//16+0 10: xxxx xx--
                    case 11: bits = (((inBuf[BitPosition.byteIndex] & (0xFF >> BitPosition.bitIndex)) << 8) | ((inBuf[BitPosition.byteIndex + 1] & 0xFF))) >> 5;  break;//16+0 11: xxxx x---
                    case 12: bits = (((inBuf[BitPosition.byteIndex] & (0xFF >> BitPosition.bitIndex)) << 8) | ((inBuf[BitPosition.byteIndex + 1] & 0xFF))) >> 4;  break;//16+0 12: xxxx ----
                	case 13: bits = (((inBuf[BitPosition.byteIndex] & (0xFF >> BitPosition.bitIndex)) << 8) | ((inBuf[BitPosition.byteIndex + 1] & 0xFF))) >> 3;  break;//16+0 13: xxx- ----
                    case 14: bits = (((inBuf[BitPosition.byteIndex] & (0xFF >> BitPosition.bitIndex)) << 8) | ((inBuf[BitPosition.byteIndex + 1] & 0xFF))) >> 2;  break;//16+0 14: xx-- ----
                    case 15: bits = (((inBuf[BitPosition.byteIndex] & (0xFF >> BitPosition.bitIndex)) << 8) | ((inBuf[BitPosition.byteIndex + 1] & 0xFF))) >> 1;  break;//16+0 15: x--- ----
                    case 16: bits = (((inBuf[BitPosition.byteIndex] & (0xFF >> BitPosition.bitIndex)) << 8) | ((inBuf[BitPosition.byteIndex + 1] & 0xFF)));       break;//16+0 16: ---- ----
                    
                    case 17: bits = (((inBuf[BitPosition.byteIndex] & (0xFF >> BitPosition.bitIndex)) << 16) | ((inBuf[BitPosition.byteIndex + 1] & 0xFF) << 8) | ((inBuf[BitPosition.byteIndex + 2] & 0xFF))) >> 7;  break;//24+0 17: xxxx xxx-
                    case 18: bits = (((inBuf[BitPosition.byteIndex] & (0xFF >> BitPosition.bitIndex)) << 16) | ((inBuf[BitPosition.byteIndex + 1] & 0xFF) << 8) | ((inBuf[BitPosition.byteIndex + 2] & 0xFF))) >> 6;  break;//24+0 18: xxxx xx--
                    case 19: bits = (((inBuf[BitPosition.byteIndex] & (0xFF >> BitPosition.bitIndex)) << 16) | ((inBuf[BitPosition.byteIndex + 1] & 0xFF) << 8) | ((inBuf[BitPosition.byteIndex + 2] & 0xFF))) >> 5;  break;//24+0 19: xxxx x---
                    case 20: bits = (((inBuf[BitPosition.byteIndex] & (0xFF >> BitPosition.bitIndex)) << 16) | ((inBuf[BitPosition.byteIndex + 1] & 0xFF) << 8) | ((inBuf[BitPosition.byteIndex + 2] & 0xFF))) >> 4;  break;//24+0 20: xxxx ----  
                	case 21: bits = (((inBuf[BitPosition.byteIndex] & (0xFF >> BitPosition.bitIndex)) << 16) | ((inBuf[BitPosition.byteIndex + 1] & 0xFF) << 8) | ((inBuf[BitPosition.byteIndex + 2] & 0xFF))) >> 3;  break;//24+0 21: xxx- ----
                    case 22: bits = (((inBuf[BitPosition.byteIndex] & (0xFF >> BitPosition.bitIndex)) << 16) | ((inBuf[BitPosition.byteIndex + 1] & 0xFF) << 8) | ((inBuf[BitPosition.byteIndex + 2] & 0xFF))) >> 2;  break;//24+0 22: xx-- ----
                	case 23: bits = (((inBuf[BitPosition.byteIndex] & (0xFF >> BitPosition.bitIndex)) << 16) | ((inBuf[BitPosition.byteIndex + 1] & 0xFF) << 8) | ((inBuf[BitPosition.byteIndex + 2] & 0xFF))) >> 1;  break;//24+0 23: x--- ----
                	case 24: bits = (((inBuf[BitPosition.byteIndex] & (0xFF >> BitPosition.bitIndex)) << 16) | ((inBuf[BitPosition.byteIndex + 1] & 0xFF) << 8) | ((inBuf[BitPosition.byteIndex + 2] & 0xFF)));  break;//24+0 24: ---- ----
                    
                    // The mask clears the top bitIndex bits of the word, including the sign bit,
                    // so the right shift cannot spread a 1.
                    case 25: bits = (readInt32(inBuf, BitPosition.byteIndex) & (0x7FFFFFFF >> (BitPosition.bitIndex-1))) >> 7;   break;//32+1  25: xxxx xxx-
                    case 26: bits = (readInt32(inBuf, BitPosition.byteIndex) & (0x7FFFFFFF >> (BitPosition.bitIndex-1))) >> 6;    break;//32+1 26: xxxx xx--
                    case 27: bits = (readInt32(inBuf, BitPosition.byteIndex) & (0x7FFFFFFF >> (BitPosition.bitIndex-1))) >> 5;    break;//32+1 27: xxxx x---
                    case 28: bits = (readInt32(inBuf, BitPosition.byteIndex) & (0x7FFFFFFF >> (BitPosition.bitIndex-1))) >> 4;    break;//32+1 28: xxxx ----
                    case 29: bits = (readInt32(inBuf, BitPosition.byteIndex) & (0x7FFFFFFF >> (BitPosition.bitIndex-1))) >> 3;    break;//32+1 29: xxx- ---- 
                    case 30: bits = (readInt32(inBuf, BitPosition.byteIndex) & (0x7FFFFFFF >> (BitPosition.bitIndex-1))) >> 2;    break;//32+1 30: xx-- ----   
                	case 31: bits = (readInt32(inBuf, BitPosition.byteIndex) & (0x7FFFFFFF >> (BitPosition.bitIndex-1))) >> 1;    break;//32+1 31: x--- ----
                	case 32: bits = readInt32(inBuf, BitPosition.byteIndex) & (0x7FFFFFFF >> (BitPosition.bitIndex-1));         break;//32+1 32: ---- ----
                	// The span goes past the 32-bit word, so the top bitIndex bits of the fifth
                	// byte are joined in below the shifted word, and the result is shifted right
                	// by 32 - n.
                	default: bits = (((readInt32(inBuf, BitPosition.byteIndex) & (0x7FFFFFFF >> (BitPosition.bitIndex-1))) <<
                	     BitPosition.bitIndex) | ((inBuf[BitPosition.byteIndex + 4] & 0xFF) >> (8-BitPosition.bitIndex))) >>> (32-n);  break;//32+1 32+:xxxx xxxx  
            	} 
            }                
        }
        catch (Exception e)//if leftbits < n
        {
        	// Same fallback as showBits. Bytes past the end of inBuf count as zero, and the
        	// position still moves afterwards.
        	System.out.println("Exception GETBITS: " + e + " BYTE " + BitPosition.byteIndex+ ", BIT "+ BitPosition.bitIndex + ", n = " + n);
        	if(BitPosition.bitIndex == 0L)
        		bits = (int)((0x00000000FFFFFFFFL & readInt32(inBuf, BitPosition.byteIndex)) >> (32-n));
        	else if((32-BitPosition.bitIndex - n) >= 0)
        		bits = (readInt32(inBuf, BitPosition.byteIndex) & (0x7FFFFFFF >> (BitPosition.bitIndex-1))) >> (32-BitPosition.bitIndex - n);
        	else
        		bits = (((readInt32(inBuf, BitPosition.byteIndex) & (0x7FFFFFFF >> (BitPosition.bitIndex-1))) <<
                	     BitPosition.bitIndex) | ((readInt32(inBuf, BitPosition.byteIndex + 4) >>> 24) >> (8-BitPosition.bitIndex))) >>> (32-n); 
        }
        // The position moves after the try/catch, so it moves by n even when the read failed and
        // returned 0 or a zero-padded value. This keeps the stream in step with the number of bits
        // requested.
        BitPosition.bitIndex += n;
        if (BitPosition.bitIndex > 7)
        {
            // Folds whole bytes into byteIndex, so bitIndex is back in 0..7 for the next call.
            int k = BitPosition.bitIndex >> 3;BitPosition.byteIndex += k; BitPosition.bitIndex -= (k << 3);
        }
        return bits;
    }
    /*
     ======================================================================================
     	GETBIT: Read 1 bit of data from input stream
     ======================================================================================
     */
    public static int readBit (byte[] inBuf)
    {
        // A failed read leaves 0 here, and the position still moves by one bit below.
        int bits=0;
        try
        {
            // Reads the single bit at bitIndex, MSB first. The subtraction binds tighter than >>,
            // so the shift is 7 - bitIndex. For example, with bitIndex = 6 the mask is 0x03 and
            // the shift is 1.
            if(BitPosition.bitIndex==0L)
            	bits = (((inBuf[BitPosition.byteIndex] & 0xFF)) ) >> 7;
            else
            	bits = (((inBuf[BitPosition.byteIndex] & (0xFF >> BitPosition.bitIndex))) ) >> 7-BitPosition.bitIndex;
        }
        catch (Exception e) 
        {System.out.println("Exception GETBIT1: " + e + " BYTE " + BitPosition.byteIndex + ", BIT "+ BitPosition.bitIndex);}
        // Moves one bit forward. Passing bit 7 moves to the next byte with bitIndex back at 0.
        BitPosition.bitIndex ++;
        if (BitPosition.bitIndex > 7)
        {
            int k = BitPosition.bitIndex >> 3;BitPosition.byteIndex += k; BitPosition.bitIndex -= (k << 3);
        }
        return bits;
    }
}
