/*
 * Decodes the macroblocks of one frame from a bit buffer into three byte planes: a luma plane and
 * two half-size chroma planes. decodeFrame must run first to size the planes and the
 * per-macroblock records from BitPosition.width and height; decodeBlock then walks the
 * macroblocks, and finishFrame drops the buffers. decodeMacroblock parses each macroblock header,
 * then decodeBlocks reads six 8x8 blocks through the DC-size and coefficient decoders, applies the
 * DC/AC prediction chosen by selectDcPredictor, dequantises, runs inverseDct and copies the
 * samples out. Steps pass state through static fields here and in BitPosition and BitReader, so
 * all decoding shares one global state.
 */
package decoder.mp4;

public abstract class BlockDecoder {
	/**
	 * In the short escape forms the table level gets maxLevel[run] added when last is 0 and run is
	 * below 15, else maxLevelLast[run] when run is below 21.
	 */
	static byte[] maxLevel = {27, 10, 5, 4, 3, 3, 3, 3, 2, 2, 1, 1, 1, 1, 1};
	static byte[] maxLevelLast = {8, 3, 2, 2, 2, 2, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
	/**
	 * In the two-bit escape form the run gets runOffset[level] added (last 0, level below 11) or
	 * runOffsetLast[level] (last 1, level below 4); larger levels add 1.
	 */
	static byte[] runOffset = {15, 15, 10, 8, 4, 3, 2, 2, 2, 2, 2};
	static byte[] runOffsetLast = {21, 21, 7, 2};
	/**
	 * Output planes allocated by decodeFrame and set to null by finishFrame; rows are alignedWidth
	 * or chromaWidth bytes long, not the frame width.
	 */
	static byte[] lumaPlane;
	static byte[] cbPlane;
	static byte[] crPlane;
	/**
	 * Table entry last matched by decodeTcoef: [0] packs last (bit 12), run (bits 6 to 11) and
	 * level (bits 0 to 5), [1] is the code length in bits.
	 */
	private static short[] currentEntry = new short[2];
	/**
	 * Result of decodeTcoef: [0] last flag, [1] run, [2] signed level; all three are -1 when the
	 * next 12 bits are 7 or below, which ends the block's coefficient loop.
	 */
	static int[] lastRunLevel = new int[3];

	public static byte[] getLumaPlane() {
		return lumaPlane;
	}

	public static byte[] getCbPlane() {
		return cbPlane;
	}

	public static byte[] getCrPlane() {
		return crPlane;
	}

	/**
	 * Returns the coded width, which can be smaller than the plane row stride; for width 170 the
	 * planes are 176 bytes wide.
	 */
	public static int getFrameWidth() {
		return BitPosition.width;
	}

	public static int getFrameHeight() {
		return BitPosition.height;
	}

	/**
	 * Reads a luma DC size code. A 1 after zeros is found by shifting the 11-bit peek: a match at
	 * idx means idx bits form the code and the size is idx + 1, so ten zeros then a 1 give size
	 * 12. Shorter codes fall through with only the top three bits left, which index
	 * lumaDcSizeCodes for the size and code length.
	 */
	static int readLumaDcSize(final byte[] data) {
		int code = BitReader.showBits(11, data);
		for (int idx = 11; idx > 3; --idx) {
			if (code == 1) {
				BitReader.skipBits(idx);
				return idx + 1;
			}
			code >>= 1;
		}
		BitReader.skipBits(CodeTables.lumaDcSizeCodes[code][1]);
		return CodeTables.lumaDcSizeCodes[code][0];
	}

	/**
	 * In-place fixed-point inverse transform of the 8x8 block starting at offset: a row pass
	 * leaves results scaled up, then a column pass shifts down by 14 bits and maps each value
	 * through clipTable, offset by 512 so negative results still index the table. Rows or columns
	 * whose seven AC terms are all zero skip the multiplies and copy a scaled DC into all eight
	 * entries.
	 */
	static void inverseDct(final short[] block, int offset) {
		int clipIndex[] = new int[8];

		// rows
		for (int i = 0; i < 8; ++i) {
			int col = offset + (i << 3);
			short x1;
			short x2;
			short x3;
			short x4;
			short x5;
			short x6;
			short x7;
			// The ORs also load x1 to x7 for the general path; their combined zero test picks the
			// DC-only shortcut.
			if (((x4 = block[4 + col]) | (x6 = block[6 + col]) | (x2 = block[2 + col]) | (x1 = block[1 + col]) | (x7 = block[7 + col])
					| (x5 = block[5 + col]) | (x3 = block[3 + col])) == 0) {
				// Shifting by 3 matches the scale the general row path leaves, which multiplies DC
				// by 2048 and shifts back by 8.
				short dc = (short) (block[col] << 3);
				block[7 + col] = dc;
				block[6 + col] = dc;
				block[5 + col] = dc;
				block[4 + col] = dc;
				block[3 + col] = dc;
				block[2 + col] = dc;
				block[1 + col] = dc;
				block[col] = dc;
			} else {
				// The +128 rounds the final >> 8 of the row outputs.
				int x0 = (block[col] << 11) + 128;
				int t1 = 565 * (x1 + x7);
				int a1 = t1 + 2276 * x1;
				int a7 = t1 - 3406 * x7;
				int t2 = 2408 * (x5 + x3);
				int a5 = t2 - 799 * x5;
				int a3 = t2 - 4017 * x3;
				int e0 = x0 + (x4 << 11);
				int e4 = x0 - (x4 << 11);
				int t3 = 1108 * (x2 + x6);
				int a6 = t3 - 3784 * x6;
				int a2 = t3 + 1568 * x2;
				int b0 = a1 + a5;
				int b1 = a1 - a5;
				int b2 = a7 + a3;
				int b3 = a7 - a3;
				int c0 = e0 + a2;
				int c1 = e0 - a2;
				int c2 = e4 + a6;
				int c3 = e4 - a6;
				int d0 = 181 * (b1 + b3) + 128 >> 8;
				int d1 = 181 * (b1 - b3) + 128 >> 8;
				block[col] = (short) (c0 + b0 >> 8);
				block[1 + col] = (short) (c2 + d0 >> 8);
				block[2 + col] = (short) (c3 + d1 >> 8);
				block[3 + col] = (short) (c1 + b2 >> 8);
				block[4 + col] = (short) (c1 - b2 >> 8);
				block[5 + col] = (short) (c3 - d1 >> 8);
				block[6 + col] = (short) (c2 - d0 >> 8);
				block[7 + col] = (short) (c0 - b0 >> 8);
			}
		}

		// columns, clipped through the table
		for (int i = 0; i < 8; ++i) {
			int col = offset + i;
			short x1;
			short x2;
			short x3;
			short x4;
			short x5;
			short x6;
			short x7;
			if (((x4 = block[32 + col]) | (x6 = block[48 + col]) | (x2 = block[16 + col]) | (x1 = block[8 + col]) | (x7 = block[56 + col])
					| (x5 = block[40 + col]) | (x3 = block[24 + col])) == 0) {
				// DC-only column: (dc + 32) >> 6 rounds the row-scaled value down; 640 gives 672
				// >> 6 = 10, read from clipTable[522].
				short dc = CodeTables.clipTable[(block[col] + 32 >> 6) + 512];
				block[56 + col] = dc;
				block[48 + col] = dc;
				block[40 + col] = dc;
				block[32 + col] = dc;
				block[24 + col] = dc;
				block[16 + col] = dc;
				block[8 + col] = dc;
				block[col] = dc;
			} else {
				// 8192 rounds the final >> 14 shift of this pass.
				int x0 = (block[col] << 8) + 8192;
				int t1 = 565 * (x1 + x7) + 4;
				int a1 = t1 + 2276 * x1 >> 3;
				int a7 = t1 - 3406 * x7 >> 3;
				int t2 = 2408 * (x5 + x3) + 4;
				int a5 = t2 - 799 * x5 >> 3;
				int a3 = t2 - 4017 * x3 >> 3;
				int e0 = x0 + (x4 << 8);
				int e4 = x0 - (x4 << 8);
				int t3 = 1108 * (x2 + x6) + 4;
				int a6 = t3 - 3784 * x6 >> 3;
				int a2 = t3 + 1568 * x2 >> 3;
				int b0 = a1 + a5;
				int b1 = a1 - a5;
				int b2 = a7 + a3;
				int b3 = a7 - a3;
				int c0 = e0 + a2;
				int c1 = e0 - a2;
				int c2 = e4 + a6;
				int c3 = e4 - a6;
				int d0 = 181 * (b1 + b3) + 128 >> 8;
				int d1 = 181 * (b1 - b3) + 128 >> 8;
				// Outputs are shifted to sample scale and offset by 512 to index clipTable, which
				// bounds each stored value.
				clipIndex[0] = (c0 + b0 >> 14) + 512;
				clipIndex[1] = (c2 + d0 >> 14) + 512;
				clipIndex[2] = (c3 + d1 >> 14) + 512;
				clipIndex[3] = (c1 + b2 >> 14) + 512;
				clipIndex[4] = (c1 - b2 >> 14) + 512;
				clipIndex[5] = (c3 - d1 >> 14) + 512;
				clipIndex[6] = (c2 - d0 >> 14) + 512;
				clipIndex[7] = (c0 - b0 >> 14) + 512;
				block[col] = CodeTables.clipTable[clipIndex[0]];
				block[col + 8] = CodeTables.clipTable[clipIndex[1]];
				block[col + 16] = CodeTables.clipTable[clipIndex[2]];
				block[col + 24] = CodeTables.clipTable[clipIndex[3]];
				block[col + 32] = CodeTables.clipTable[clipIndex[4]];
				block[col + 40] = CodeTables.clipTable[clipIndex[5]];
				block[col + 48] = CodeTables.clipTable[clipIndex[6]];
				block[col + 56] = CodeTables.clipTable[clipIndex[7]];
			}
		}
	}

	/**
	 * Reads one coefficient code and leaves last, run and level in lastRunLevel. The 12-bit peek
	 * picks one of three tables by its leading zeros; the code's own length is then skipped and
	 * one sign bit read. An entry value of 7167 takes the escape path instead, whose form is
	 * chosen by the next one or two bits.
	 */
	static void decodeTcoef(final byte[] data) {
		int code;
		// Peeks 512 to 4095 index wideEntries 0 to 111 through code >> 5 (600 gives 18 - 16 = 2);
		// 128 to 511 index midEntries 0 to 95 through code >> 2; 8 to 127 index narrowEntries
		// directly.
		if ((code = BitReader.showBits(12, data)) > 511)
			currentEntry = CodeTables.wideEntries[(code >> 5) - 16];
		else if (code > 127)
			currentEntry = CodeTables.midEntries[(code >> 2) - 32];
		else if (code <= 7) {
			lastRunLevel[2] = -1;
			lastRunLevel[1] = -1;
			lastRunLevel[0] = -1;
			return;
		} else
			currentEntry = CodeTables.narrowEntries[code - 8];
		BitReader.skipBits(currentEntry[1]);
		if (currentEntry[0] != 7167) {
			lastRunLevel[1] = currentEntry[0] >> 6 & 63;
			lastRunLevel[2] = currentEntry[0] & 63;
			lastRunLevel[0] = currentEntry[0] >> 12 & 1;
			if (BitReader.readBit(data) != 0)
				lastRunLevel[2] = -lastRunLevel[2];
		} else {
			// A leading 0 bit (kind 0 or 1) consumes one bit and adds a level offset; 10 (kind 2)
			// consumes two and adds a run offset; 11 (kind 3) is a fixed-length form.
			int kind;
			if ((kind = BitReader.showBits(2, data)) < 2)
				BitReader.skipBits(1);
			else
				BitReader.skipBits(2);
			if (kind == 3) {
				// Fixed-length form: last (1 bit), run (6 bits), a skipped bit, a 12-bit
				// two's-complement level and another skipped bit; no sign bit follows.
				lastRunLevel[0] = BitReader.readBit(data);
				lastRunLevel[1] = BitReader.readBits(6, data);
				BitReader.skipBits(1);
				lastRunLevel[2] = BitReader.readBits(12, data);
				// sign-extend the 12-bit value
				lastRunLevel[2] = (lastRunLevel[2] & 2048) == 0 ? lastRunLevel[2] : lastRunLevel[2] | -4096;
				BitReader.skipBits(1);
				return;
			} else {
				int code2;
				// The other escape forms repeat the same table lookup, then offset the entry by
				// the maxLevel or runOffset tables before reading the sign bit.
				if ((code2 = BitReader.showBits(12, data)) > 511)
					currentEntry = CodeTables.wideEntries[(code2 >> 5) - 16];
				else if (code2 > 127)
					currentEntry = CodeTables.midEntries[(code2 >> 2) - 32];
				else if (code2 <= 7) {
					lastRunLevel[1] = -1;
					lastRunLevel[2] = -1;
					lastRunLevel[0] = -1;
					return;
				} else
					currentEntry = CodeTables.narrowEntries[code2 - 8];
				BitReader.skipBits(currentEntry[1]);
				lastRunLevel[1] = currentEntry[0] >> 6 & 63;
				lastRunLevel[2] = currentEntry[0] & 63;
				lastRunLevel[0] = currentEntry[0] >> 12 & 1;
				if ((kind == 0) || (kind == 1)) {
					if ((lastRunLevel[0] == 0) && (lastRunLevel[1] < 15)) {
						// Last 0, run 1 and table level 2 give 2 + maxLevel[1] = 12.
						lastRunLevel[2] += maxLevel[lastRunLevel[1]];
					} else if (lastRunLevel[1] < 21) {
						lastRunLevel[2] += maxLevelLast[lastRunLevel[1]];
					}
				} else if (lastRunLevel[0] == 0)
					lastRunLevel[1] += lastRunLevel[2] < 11 ? runOffset[lastRunLevel[2]] : 1;
				else
					lastRunLevel[1] += lastRunLevel[2] < 4 ? runOffsetLast[lastRunLevel[2]] : 1;
				if (BitReader.readBit(data) != 0)
					lastRunLevel[2] = -lastRunLevel[2];
				return;
			}
		}
	}

    /**
     * Predictor used for an unusable neighbour: DC 1024 and zero AC terms. Its 15 entries follow
     * the layout read below: [0] DC, [1] to [7] first row, [8] to [14] first column.
     */
    private static short []defaultPredictor=new short[]{1024,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
    /**
     * Receives the DC prediction at [0] and seven AC predictions from selectDcPredictor for the
     * current block; applyPrediction then reads it.
     */
    private static short []scratchBlock = new short[8];
    /**
     * Six 64-entry blocks per macroblock, 0 to 3 luma, 4 Cb, 5 Cr: coeffs holds quantised levels
     * at raster positions, residuals the dequantised and then transformed values.
     */
    static short[]   coeffs=new short [12*8*4];
    static short[]   residuals=new short [12*8*4];

    /**
     * luminanceOffset and chromaOffset are plane start offsets reset to 0; lumaStart and
     * chromaStart are the current macroblock's top-left plane indices.
     */
    static int alignedWidth,alignedHeight,luminanceOffset,chromaOffset;
    static int chromaWidth, chromaHeight, lumaStart, chromaStart;
    /**
     * currentBlock is the raster index being decoded; mbAddress is the first macroblock of the
     * current slice, which bounds prediction; addressBits is the width of a slice address;
     * dequantMul and dequantAdd are per-macroblock dequantisation terms.
     */
    static int currentBlock,mbAddress,addressBits,dequantMul,dequantAdd; 

    /**
     * Per-macroblock type, quantiser and predictors by raster address; later macroblocks read
     * their neighbours' entries for prediction.
     */
    private MacroblockData[] blocks;

    public final void decodeFrame()
    {
       // Dimensions round up to whole 16x16 macroblocks: width 176 and height 144 give 11 by 9
       // macroblocks and 88x72 chroma planes; width 170 still gives 11.
       BitPosition.mbWidth=(BitPosition.width+15)/16;
       BitPosition.mbHeight=(BitPosition.height+15)/16;
       alignedWidth=16*BitPosition.mbWidth;
       alignedHeight=16*BitPosition.mbHeight;
       chromaWidth=alignedWidth/2;
       chromaHeight=alignedHeight/2;
       lumaPlane = new byte[alignedWidth * alignedHeight];
       cbPlane = new byte[chromaWidth * chromaHeight];
       crPlane = new byte[chromaWidth * chromaHeight];
       chromaOffset=0;
       luminanceOffset=0;
       // Bits needed to write the highest macroblock address: for 99 macroblocks, log2 98 is about
       // 6.6, giving 6 + 1 = 7.
       addressBits=(int)VlcTable.log(new VlcTable(BitPosition.mbWidth*BitPosition.mbHeight-1)).divide(VlcTable.LN2).toLong()+1;
       try
           {
           // A fresh record per macroblock keeps prediction from reading the previous frame's
           // values.
           blocks = new MacroblockData[BitPosition.mbWidth * BitPosition.mbHeight];
           for (int i = 0; i < blocks.length; i++) blocks[i] = new MacroblockData();
           } 
           catch (Exception e)
           {
           System.out.println("ERROR ACDC PREVISION: "+e);
           }
     }
     
    /**
     * After this the plane getters return null, and decodeBlock needs another decodeFrame before
     * use.
     */
    public final void finishFrame()
    {
        lumaPlane =null;
        cbPlane = null;
        crPlane = null;
        blocks = null;
    }

    /**
     * Decodes macroblocks in raster order from the reader's current position. decodeMacroblock can
     * move mbX and mbY on a slice header, and the loops then continue from that position.
     */
    public final void decodeBlock(byte[] mp4)
    {
        // Resetting mbAddress starts the first slice at macroblock 0 for the prediction
        // availability tests.
        mbAddress = 0;
        chromaOffset = 0;
        luminanceOffset = 0;
        BitPosition.mbY = 0;
        while (BitPosition.mbY < BitPosition.mbHeight)
        {
            BitPosition.mbX = 0;
            while (BitPosition.mbX < BitPosition.mbWidth)
            {
                decodeMacroblock(mp4);
                BitPosition.mbX++;
            }
            BitPosition.mbY++;
        }
    }

    /**
     * Parses one macroblock header, then decodes its six blocks. Stuffing codes are dropped before
     * the resync test, the slice header may move the position and set the quantiser before
     * currentBlock is computed, and the quantiser change precedes the dequantisation terms.
     */
    private void decodeMacroblock(byte[] mp4)
    {
        // stuffing bits: 0000 0000 1
        int i;
        while ((i = BitReader.showBits(9,mp4)) == 1) BitReader.skipBits(9);
        // A valid slice address both restarts prediction through mbAddress and moves the decode
        // position; an out-of-range one leaves both unchanged.
        if (readResyncMarker(mp4))
        {
           int sliceAddress = readSliceHeader(mp4);
           if (sliceAddress >= 0 && sliceAddress < BitPosition.mbWidth * BitPosition.mbHeight)
           {
              mbAddress = sliceAddress;
              BitPosition.mbX = mbAddress % BitPosition.mbWidth;
              BitPosition.mbY = mbAddress / BitPosition.mbWidth;
           }
        }
        currentBlock = (BitPosition.mbY * BitPosition.mbWidth) + BitPosition.mbX;
        // The top six of nine peeked bits index mcbpcTable, whose entry gives the decoded value
        // and its code length.
        i = BitReader.showBits(9,mp4) >> 3;
        BitReader.skipBits(CodeTables.mcbpcTable[i][1]);
        BitPosition.mcbpc = CodeTables.mcbpcTable[i][0];
        // The low three bits are the macroblock type, bits 4 and 5 the chroma coded-block pattern.
        BitPosition.macroblockType = BitPosition.mcbpc & 7;
        blocks[currentBlock].mbType = (byte)BitPosition.macroblockType;
        BitPosition.cbpc = (BitPosition.mcbpc >> 4) & 3;
        BitPosition.acPredFlag = BitReader.readBit(mp4);
        i = BitReader.showBits(6,mp4);
        BitReader.skipBits(CodeTables.cbpyTable[i][1]);
        BitPosition.cbpy = CodeTables.cbpyTable[i][0];
        // One bit per block, block i at bit 5 - i: cbpy 1010 and cbpc 01 give 101001, so blocks 0,
        // 2 and 5 carry coefficients.
        BitPosition.cbp = (BitPosition.cbpy << 2) | BitPosition.cbpc;
        // Type 4 carries a 2-bit quantiser change; the result is held within 1 to 31.
        if (BitPosition.macroblockType == 4)
        {
            BitPosition.dquantIndex = BitReader.readBits(2,mp4);
            BitPosition.quantiser += CodeTables.dquantTable[BitPosition.dquantIndex];
            if (BitPosition.quantiser > 31)
            {
                BitPosition.quantiser = 31;
            }
            else if (BitPosition.quantiser < 1)
            {
                BitPosition.quantiser = 1;
            }
        }
        blocks[currentBlock].quantiser = (byte)BitPosition.quantiser;
        // Terms for quantType 0: |level| * 2q + add, where add is q for odd q and q - 1 for even
        // q; q 6 and level 3 give 3 * 12 + 5 = 41.
        dequantMul=BitPosition.quantiser<<1;
        dequantAdd=((BitPosition.quantiser & 1)!=0) ? BitPosition.quantiser : BitPosition.quantiser - 1;
        if (BitPosition.interlaced == 1)
        {
            BitPosition.fieldDct = BitReader.readBit(mp4);
        }
        decodeBlocks(mp4,coeffs,mbAddress);
    }


    /**
     * Tests without consuming bits: the rest of the current byte must be a 0 followed by ones, and
     * peekBits24(17) must return 1. With 4 bits left the remainder must be 0111, value 7.
     */
    private static boolean readResyncMarker(byte[] mp4)
    {
        int bitsFromMarker = BitReader.bitsLeftInByte();
        long markerCandidate = BitReader.showBits(bitsFromMarker,mp4);
        if (markerCandidate == ((1 << (bitsFromMarker - 1) ) - 1) )
        {
           if (BitReader.peekBits24(17,mp4) == 1) return true;
        }
        return false;
    }


    /**
     * Consumes a slice header after readResyncMarker succeeded and returns its macroblock address,
     * which the caller range-checks. It may also set quantiser, vopCodingType, intraDcVlcThreshold
     * and vopIdPredictionFlag; other fields are skipped by fixed widths, so the shape and enable
     * flags in BitPosition must match the stream.
     */
    private static int readSliceHeader(byte[] mp4)
    {
        // may have to skip stuffing bits from the marker
        BitReader.skipBits(BitReader.bitsLeftInByte() + 17);

        // header extension flag
        int headerExtension = 0;
        // For non-zero shape the extension flag precedes the address; for shape 0 it is read after
        // the quantiser.
        if (BitPosition.shape != 0)
        {
            headerExtension = BitReader.readBit(mp4);
            if ( (headerExtension == 1) && (BitPosition.spriteEnable != 1)) BitReader.skipBits(56);
        }
        int mbNumber = BitReader.readBits(addressBits,mp4);
        // if quantiser bits occur here, get new quantiser
        if ( (BitPosition.shape != 2) && (BitPosition.quantPrecision > 0)) BitPosition.quantiser =  BitReader.readBits(BitPosition.quantPrecision,mp4);
        // get extension
        if (BitPosition.shape == 0) headerExtension = BitReader.readBit(mp4);
        // if extended header
        if (headerExtension == 1)
        {
            int timeBaseBit;
            // Consumes a run of 1 bits and the 0 that ends it.
            do timeBaseBit = BitReader.readBit(mp4); while(timeBaseBit == 1);
            BitReader.skipBits(1);
            if (BitPosition.timeIncrementBits != 0) BitReader.readBits(BitPosition.timeIncrementBits,mp4);
            BitReader.skipBits(1);
            BitPosition.vopCodingType = BitReader.readBits(2,mp4);
            if (BitPosition.shape != 0)
            {
                BitReader.skipBits(1);
                if (BitPosition.vopCodingType != 0) BitReader.skipBits(1);
            }
            if (BitPosition.shape != 2)
            {
                // The 3-bit code indexes intraDcVlcThresholds; decodeBlocks compares the quantiser
                // against the chosen value.
                BitPosition.intraDcVlcThreshold = ScanOrderTable.intraDcVlcThresholds[BitReader.readBits(3,mp4)];
                if((BitPosition.reducedResolutionEnable == 1) && ( BitPosition.shape == 0) && ((BitPosition.vopCodingType == 1) || (BitPosition.vopCodingType == 0))) BitReader.skipBits(1);
            }
        }
        if (BitPosition.newpredEnable == 1)
        {
            BitReader.skipBits(BitPosition.vopIdBits);
            BitPosition.vopIdPredictionFlag = BitReader.readBit(mp4);
            if (BitPosition.vopIdPredictionFlag == 1) BitReader.skipBits(BitPosition.vopIdBits);
            BitReader.skipBits(1);
        }
        return mbNumber;
    }


    /**
     * Reads a chroma DC size. A 1 after zeros within the 12-bit peek gives a size equal to the
     * code length, so 001 gives 3. Otherwise the top two bits decide: 01 gives 2, 10 gives 1, 11
     * gives 0.
     */
    protected static int readDcSize(byte[] mp4)
    {
        int size;
        int testVal = BitReader.showBits(12,mp4);
        for (size = 12; size > 2; size-- )
        {
            if ( testVal == 1 )
            {
                BitReader.skipBits(size);
                return size;
            }
            testVal = testVal >> 1;
        }
        return 3 - BitReader.readBits(2,mp4);
    }


    protected void clearBlock(short []block)
    {
        // The array must hold at least six 64-entry blocks.
        for (int i = 0; i < 384; i++) block[i] = 0;
    }


    /**
     * Decodes the six blocks into coeffs and residuals, then writes the samples into the planes.
     * Per block: pick a DC scaler, predict, read DC and AC coefficients, apply prediction,
     * dequantise and inverse-transform. The block array is cleared first because only coded
     * positions are written.
     */
    private void decodeBlocks(byte[] mp4,short []block,int mbAddress)
    {

        clearBlock(block);
        int width = alignedWidth ;
        int halfWidth = width >> 1;
        // The lower two luma blocks start eight rows down in frame order.
        int lowerBlockOffset =width << 3;
        // Width 176, mbX 2 and mbY 1 give luma 16 * 176 + 32 = 2848 and chroma 8 * 88 + 16 = 720.
        lumaStart = luminanceOffset + (((BitPosition.mbY << 4) * width) + (BitPosition.mbX << 4));
        chromaStart = chromaOffset + (((BitPosition.mbY << 3) * halfWidth) + (BitPosition.mbX << 3));
        for (int i = 0; i < 6; i++)
        {
            int blockPos = i * 64;
            BitPosition.dcScaler = (i < 4) ? (int)CodeTables.lumaDcScaler[BitPosition.quantiser] : (int)CodeTables.chromaDcScaler[BitPosition.quantiser];
            // Prediction runs before any coefficient is read, with the current DC scaler, and sets
            // the block's direction.
            selectDcPredictor(i,scratchBlock,mbAddress);
            // Without AC prediction the direction is reset to 0, which then picks scan table 0.
            if (BitPosition.acPredFlag == 0) MacroblockData.directions[i] = 0;
            int scanIndex = 0;
            // Below the threshold DC is coded on its own and AC starts at scan position 1;
            // otherwise DC comes through decodeTcoef from position 0.
            if (BitPosition.quantiser < BitPosition.intraDcVlcThreshold) 
            {
            	int dcSize = (i < 4) ? readLumaDcSize(mp4) : readDcSize(mp4);
                if (dcSize == 0)
                {
                }
                else
                {
                   block[blockPos] = (short)BitReader.readBits(dcSize,mp4);
                   // A clear top bit marks a negative value, rebuilt by XOR with dcMasks[dcSize]
                   // and negation.
                   if (block[blockPos] >> (dcSize - 1) == 0)
                   {
                       block[blockPos] = (short)(-(block[blockPos] ^ CodeTables.dcMasks[dcSize]));
                   }
                }
                // Sizes above 8 are followed by one extra bit, skipped here.
                if (dcSize > 8) BitReader.skipBits(1);
                scanIndex = 1;
            }
            if ( (BitPosition.cbp & (1 << (5 - i))) != 0)
            {
            	// Alternate scan forces table 2; otherwise the direction (0, 1 or 2) chooses the
            	// scan order.
            	byte[] scanPattern = CodeTables.scanTables[(BitPosition.alternateScan != 0) ? (byte)2 : MacroblockData.directions[i]];
                do
                {
                    decodeTcoef(mp4);
                    if (lastRunLevel[1] == -1) break;
                    // A run past position 63 ends the block and drops that coefficient: at
                    // scanIndex 60 a run of 4 is refused.
                    if ((scanIndex + lastRunLevel[1]) <= 63)
                    {
                       scanIndex += lastRunLevel[1];
                       // The run skips zero positions; the level lands at the next scan position,
                       // mapped to raster order by scanPattern.
                       block[blockPos + scanPattern[scanIndex++]] = (short)lastRunLevel[2];
                    } else break;
                } while (lastRunLevel[0] == 0);
            }
            // The predicted DC is then scaled and held within -2048 to 2047.
            this.blocks[currentBlock].applyPrediction(i,block,blockPos,BitPosition.dcScaler,scratchBlock);
            residuals[blockPos] = (short)(block[blockPos] * BitPosition.dcScaler);
            if (residuals[blockPos] < -2048)
            {
                residuals[blockPos] = -2048;
            }
            else if (residuals[blockPos] > 2047)
            {
                residuals[blockPos] = 2047;
            }
            if (BitPosition.quantType == 0)
            {
                // Each non-zero AC level is scaled by dequantMul and dequantAdd with its sign
                // restored, capped at 2047 or -2048.
                int k = blockPos + 64;
                for (int j = blockPos + 1; j < k; j++)
                {
                    if (block[j] == 0)
                    {
                        residuals[j] = 0;
                    }
                    else if (block[j] < 0)
                    {
                        int temp = (dequantMul * -block[j]) + dequantAdd;
                        residuals[j] = (short)(( temp <= 2048) ? -temp : -2048);
                    }
                    else
                    {
                        int temp = (dequantMul * block[j]) + dequantAdd;
                        residuals[j] = (short)((temp <= 2047) ? temp : 2047);
                    }
                }
            }
            else
            {
                // Matrix mode: level * quantMatrices[0][k] * quantiser >> 3, capped likewise;
                // level 2, matrix 16 and q 4 give 128 >> 3 = 16.
                for (int k = 1; k < 64; k++)
                {
                    int l = blockPos + k;
                    if (block[l] == 0) residuals[l] = 0;
                    else
                    {
                        int temp = (block[l] * ClampTable.quantMatrices[0][k] * BitPosition.quantiser) >> 3;
                        if (temp < 0)
                        {
                            residuals[l] = (short)((temp > -2048) ? temp : -2048);
                        }
                        else
                        {
                            residuals[l] = (short)(( temp <= 2047) ? temp : 2047);
                        }
                    }
                }
            }
            BlockDecoder.inverseDct(residuals,blockPos);
        }
        // Field DCT: lower luma blocks start one row down and luma rows step two lines, so blocks
        // 0 and 1 fill even lines and 2 and 3 odd ones; halfWidth was taken before the doubling,
        // so chroma is unchanged.
        if ((BitPosition.interlaced == 1) && (BitPosition.fieldDct == 1)) 
        {
        	lowerBlockOffset = width;
        	width = width << 1;
        }
        // copy the six decoded 8x8 blocks into the luminance and chroma planes
        int j=0;
        int lumaPos=lumaStart;
        int lumaLowerPos = lumaStart + lowerBlockOffset;
        int chromaPos=chromaStart;
        int lumaSkip = width - 8;
        int chromaSkip = halfWidth - 8;
        // Copies one row of eight samples from each block per pass: offsets 0, 64, 128 and 192 are
        // the luma quadrants top-left, top-right, bottom-left, bottom-right; 256 is Cb and 320 is
        // Cr.
        for (int k = 0; k < 8; k++)
        {
            for (int n = 0; n < 8; n++)
            {
                lumaPlane[lumaPos] = (byte)residuals[j];
                lumaPlane[lumaPos + 8 ] = (byte)residuals[j + 64];
                lumaPlane[lumaLowerPos] = (byte)residuals[j + 128];
                lumaPlane[lumaLowerPos + 8] = (byte)residuals[j + 192];
                cbPlane[chromaPos] = (byte)residuals[j + 256];
                crPlane[chromaPos] = (byte)residuals[j + 320];
                j++;
                lumaPos++;
                lumaLowerPos++;
                chromaPos++;
            }
            // The skips move each pointer to the start of the block's next row.
            lumaPos += lumaSkip;
            lumaLowerPos += lumaSkip;
            chromaPos += chromaSkip;
        }
    }


    /**
     * Picks the prediction source for block blockIndex and writes the scaled DC and AC predictions
     * into predictions. A neighbour macroblock is used only if it lies at or after the slice start
     * mbAddress and has type 3 or 4; otherwise defaultPredictor stands in. Blocks 1 to 3 also read
     * the current macroblock's earlier blocks. The gradient test picks top or left and records it
     * in MacroblockData.directions.
     */
    private void selectDcPredictor(int blockIndex,short[] predictions,int mbAddress)
    {
        short[] leftBlock = null;
        short[] topBlock = null;
        short[] topLeftBlock = null;
        short[] currentPredictor = null;
        int leftQuant = BitPosition.quantiser;
        int topQuant = BitPosition.quantiser;
        short[] predLeft = defaultPredictor;
        short[] predTop = defaultPredictor;
        short[] predTopLeft = defaultPredictor;
        int leftMacroblock = currentBlock - 1;
        int topMacroblock = currentBlock - BitPosition.mbWidth;
        int topLeftMacroblock = topMacroblock - 1;
        // leftBlock, topBlock and topLeftBlock only mark usable neighbours; the switch picks the
        // actual arrays. Left needs mbX != 0 so it does not wrap to the previous row.
        if(BitPosition.mbX != 0 && currentBlock >= mbAddress + 1 && (blocks[leftMacroblock].mbType == 3 || blocks[leftMacroblock].mbType == 4))
        {
            leftBlock = blocks[leftMacroblock].predictors[0];
            leftQuant = blocks[leftMacroblock].quantiser;
        }
        if (currentBlock >= mbAddress + BitPosition.mbWidth && (blocks[topMacroblock].mbType == 3 || blocks[topMacroblock].mbType == 4))
        {
            topBlock = blocks[topMacroblock].predictors[0];
            topQuant = blocks[topMacroblock].quantiser;
        }
        if (BitPosition.mbX != 0 && currentBlock >= mbAddress + BitPosition.mbWidth + 1 && (blocks[topLeftMacroblock].mbType == 3 || blocks[topLeftMacroblock].mbType == 4))
        {
            topLeftBlock = blocks[topLeftMacroblock].predictors[0];
        }
        currentPredictor = blocks[currentBlock].predictors[0];
        // Luma is laid out 0 1 over 2 3: block 0 looks into the left, top and top-left
        // macroblocks, blocks 1 and 2 mix current and neighbour blocks, block 3 uses only current
        // ones; blocks 4 and 5 use the same-index block of each neighbour.
        switch(blockIndex)
        {
        case 0:
            if(leftBlock != null) predLeft = blocks[leftMacroblock].predictors[1];
            if(topBlock != null) predTop = blocks[topMacroblock].predictors[2];
            if(topLeftBlock != null) predTopLeft = blocks[topLeftMacroblock].predictors[3];
            break;

        case 1:
            predLeft = currentPredictor;
            leftQuant = BitPosition.quantiser;
            if(topBlock != null)
            {
                predTop = blocks[topMacroblock].predictors[3];
                predTopLeft = blocks[topMacroblock].predictors[2];
            }
            break;

        case 2:
            predTop = currentPredictor;
            topQuant = BitPosition.quantiser;
            if(leftBlock != null)
            {
                predLeft = blocks[leftMacroblock].predictors[3];
                predTopLeft = blocks[leftMacroblock].predictors[1];
            }
            break;

        case 3:
            predTopLeft = currentPredictor;
            predLeft = blocks[currentBlock].predictors[2];
            predTop = blocks[currentBlock].predictors[1];
            topQuant = leftQuant = BitPosition.quantiser;
            break;

        case 4:
            if(leftBlock != null) predLeft = blocks[leftMacroblock].predictors[4];
            if(topBlock != null) predTop = blocks[topMacroblock].predictors[4];
            if(topLeftBlock != null) predTopLeft = blocks[topLeftMacroblock].predictors[4];
            break;

        case 5:
            if(leftBlock != null) predLeft = blocks[leftMacroblock].predictors[5];
            if(topBlock != null) predTop = blocks[topMacroblock].predictors[5];
            if(topLeftBlock != null) predTopLeft = blocks[topLeftMacroblock].predictors[5];
            break;
        }
        // Absolute values via sign masks: (s ^ d) - s with s = d >> 31. If |left - topLeft| <
        // |topLeft - top| the top block predicts (direction 1), else the left (direction 2); left
        // 100, top-left 90 and top 60 give 10 < 30, so top.
        int leftTopDiff = predLeft[0] - predTopLeft[0];
        int leftTopSign = leftTopDiff >> 31;
        int topLeftTopDiff = predTopLeft[0] - predTop[0];
        int topLeftTopSign = topLeftTopDiff >> 31;
        int dcRounding = BitPosition.dcScaler >>> 1;
        int acRounding = BitPosition.quantiser >>> 1;
        if(((leftTopSign ^ leftTopDiff) - leftTopSign) < ((topLeftTopSign ^ topLeftTopDiff) - topLeftTopSign))
        {
            MacroblockData.directions[blockIndex] = 1;
            // DC divides by the DC scaler, rounding half away from zero: 1000 with scaler 8 gives
            // (1000 + 4) / 8 = 125.
            predictions[0] = (short)(predTop[0] <= 0 ? (predTop[0] - dcRounding) / BitPosition.dcScaler : (predTop[0] + dcRounding) / BitPosition.dcScaler);
            for(int k = 1; k < 8; k++)
            {
                // AC terms from the top block's first row are rescaled from the neighbour's
                // quantiser to the current one with the same rounding.
                int scaled = topQuant * predTop[k];
                if(predTop[k] != 0) predictions[k] = (short)(scaled <= 0 ? (scaled - acRounding) / BitPosition.quantiser : (scaled + acRounding) / BitPosition.quantiser);
                else
                    predictions[k] = 0;
            }

        }
        else
        {
            MacroblockData.directions[blockIndex] = 2;
            predictions[0] = (short)(predLeft[0] <= 0 ? (predLeft[0] - dcRounding) / BitPosition.dcScaler : (predLeft[0] + dcRounding) / BitPosition.dcScaler);
            for(int l = 1; l < 8; l++)
            {
                // The left block supplies its first column, stored at indices 8 to 14.
                int scaled = leftQuant * predLeft[l + 8 - 1];
                if(predLeft[l + 8 - 1] != 0) predictions[l] = (short)(scaled <= 0 ? (scaled - acRounding) / BitPosition.quantiser : (scaled + acRounding) / BitPosition.quantiser);
                else
                    predictions[l] = 0;
            }

        }
    }
    

}
