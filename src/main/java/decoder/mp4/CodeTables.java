package decoder.mp4;

/**
 * Intra VLC and scan tables of ISO/IEC 14496-2 (annex B and 7.4), in the forms BlockDecoder
 * indexes them.
 */
public final class CodeTables {
	// dct_dc_size_luminance by the 3-bit prefix left after the longer codes: {size, length}
	static final byte[][] lumaDcSizeCodes = {{0, 0}, {4, 3}, {3, 3}, {0, 3}, {2, 2}, {2, 2}, {1, 2}, {1, 2}};
	// intra MCBPC by the next 6 bits: {mb_type | cbpc << 4, length}
	static final byte[][] mcbpcTable = new byte[64][];
	// CBPY (intra) by the next 6 bits: {cbpy, length}
	static final byte[][] cbpyTable = new byte[64][];
	static final int[] dquantTable = {-1, -2, 1, 2};
	// DC scalers by QP (table 7-1)
	static final byte[] lumaDcScaler = new byte[32];
	static final byte[] chromaDcScaler = new byte[32];
	static final int[] dcMasks = new int[13];
	// zigzag, alternate-horizontal, alternate-vertical (raster positions by scan index)
	static final byte[][] scanTables = {
		{0, 1, 8, 16, 9, 2, 3, 10, 17, 24, 32, 25, 18, 11, 4, 5, 12, 19, 26, 33, 40, 48, 41, 34, 27, 20, 13, 6, 7, 14, 21, 28,
		 35, 42, 49, 56, 57, 50, 43, 36, 29, 22, 15, 23, 30, 37, 44, 51, 58, 59, 52, 45, 38, 31, 39, 46, 53, 60, 61, 54, 47, 55, 62, 63},
		{0, 1, 2, 3, 8, 9, 16, 17, 10, 11, 4, 5, 6, 7, 15, 14, 13, 12, 19, 18, 24, 25, 32, 33, 26, 27, 20, 21, 22, 23, 28, 29,
		 30, 31, 34, 35, 40, 41, 48, 49, 42, 43, 36, 37, 38, 39, 44, 45, 46, 47, 50, 51, 56, 57, 58, 59, 52, 53, 54, 55, 60, 61, 62, 63},
		{0, 8, 16, 24, 1, 9, 2, 10, 17, 25, 32, 40, 48, 56, 57, 49, 41, 33, 26, 18, 3, 11, 4, 12, 19, 27, 34, 42, 50, 58, 35, 43,
		 51, 59, 20, 28, 5, 13, 6, 14, 21, 29, 36, 44, 52, 60, 37, 45, 53, 61, 22, 30, 7, 15, 23, 31, 38, 46, 54, 62, 39, 47, 55, 63}};
	// clamps an IDCT output (offset by 512) to 0..255
	static final short[] clipTable = new short[1024];
	// intra TCOEF (table B-16) by the next 12 bits in three ranges: {last << 12 | run << 6 | level, length}
	static final short[][] wideEntries = new short[112][];
	static final short[][] midEntries = new short[96][];
	static final short[][] narrowEntries = new short[120][];

	// table B-16 codes in (last, run, level) order, levels 1..LMAX(last, run); escape last
	private static final short[] tcoefCodes = {
		0x2, 0x6, 0xf, 0xd, 0xc, 0x15, 0x13, 0x12, 0x17, 0x1f, 0x1e, 0x1d, 0x25, 0x24, 0x23, 0x21, 0x21, 0x20, 0xf, 0xe, 0x7,
		0x6, 0x20, 0x21, 0x50, 0x51, 0x52, 0xe, 0x14, 0x16, 0x1c, 0x20, 0x1f, 0xd, 0x22, 0x53, 0x55, 0xb, 0x15, 0x1e, 0xc,
		0x56, 0x11, 0x1b, 0x1d, 0xb, 0x10, 0x22, 0xa, 0xd, 0x1c, 0x8, 0x12, 0x1b, 0x54, 0x14, 0x1a, 0x57, 0x19, 0x9, 0x18,
		0x23, 0x17, 0x19, 0x18, 0x7, 0x58,
		0x7, 0xc, 0x16, 0x17, 0x6, 0x5, 0x4, 0x59, 0xf, 0x16, 0x5, 0xe, 0x4, 0x11, 0x24, 0x10, 0x25, 0x13, 0x5a, 0x15, 0x5b,
		0x14, 0x13, 0x1a, 0x15, 0x14, 0x13, 0x12, 0x11, 0x26, 0x27, 0x5c, 0x5d, 0x5e, 0x5f, 0x3};
	private static final byte[] tcoefLengths = {
		2, 3, 4, 5, 5, 6, 6, 6, 7, 8, 8, 8, 9, 9, 9, 9, 10, 10, 10, 10, 11, 11, 11, 11, 12, 12, 12, 4, 6, 7, 8, 9, 9, 10, 11,
		12, 12, 5, 7, 9, 10, 12, 6, 8, 9, 10, 6, 9, 10, 6, 9, 10, 7, 9, 12, 7, 9, 12, 8, 10, 8, 11, 8, 9, 9, 10, 12,
		4, 6, 8, 9, 10, 11, 11, 12, 6, 9, 10, 6, 10, 7, 11, 7, 11, 7, 12, 8, 12, 8, 8, 8, 9, 9, 9, 9, 9, 11, 11, 12, 12, 12,
		12, 7};

	static {
		int i;
		for (i = 0; i < 64; i++) {
			// 1, 001, 010, 011: mb_type 3; 0001, 000001..000011: mb_type 4
			if (i >= 32) mcbpcTable[i] = new byte[] {3, 1};
			else if (i >= 8) mcbpcTable[i] = new byte[] {(byte) (3 | (i >> 3) << 4), 3};
			else if (i >= 4) mcbpcTable[i] = new byte[] {4, 4};
			else mcbpcTable[i] = new byte[] {(byte) (4 | i << 4), 6};
		}
		// table B-8 codes for cbpy 0..15
		int[] cbpyCodes = {3, 5, 4, 9, 3, 7, 2, 11, 2, 3, 5, 10, 4, 8, 6, 3};
		int[] cbpyLengths = {4, 5, 5, 4, 5, 4, 6, 4, 5, 6, 4, 4, 4, 4, 4, 2};
		for (int v = 0; v < 16; v++) {
			// Each code is left-aligned in 6 bits and fills every suffix. Example: cbpy 15, code
			// 11, fills indices 48..63.
			int shift = 6 - cbpyLengths[v];
			for (int k = 0; k < 1 << shift; k++) {
				cbpyTable[(cbpyCodes[v] << shift) + k] = new byte[] {(byte) v, (byte) cbpyLengths[v]};
			}
		}
		for (i = 1; i < 32; i++) {
			// Index 0 is left 0 because QP runs 1..31. Examples: QP 10 gives luma 18 and chroma
			// 11, and QP 30 gives luma 44.
			lumaDcScaler[i] = (byte) (i < 5 ? 8 : i < 9 ? 2 * i : i < 25 ? i + 8 : 2 * i - 16);
			chromaDcScaler[i] = (byte) (i < 5 ? 8 : i < 25 ? (i + 13) / 2 : i - 6);
		}
		// dcMasks[i] keeps the low i bits. Example: dcMasks[3] = 7.
		for (i = 0; i < 13; i++) dcMasks[i] = (1 << i) - 1;
		// Covers IDCT values from -512 to 511.
		for (i = 0; i < 1024; i++) clipTable[i] = (short) (i < 512 ? 0 : i > 767 ? 255 : i - 512);
		int n = 0;
		for (int last = 0; last < 2; last++) {
			for (int run = 0; ; run++) {
				// tcoefCodes and tcoefLengths must follow exactly this last, run, level order.
				// Each run is taken until the first whose maximum level is 0.
				int lmax = last == 0 ? (run < 15 ? BlockDecoder.maxLevel[run] : 0) : (run < 21 ? BlockDecoder.maxLevelLast[run] : 0);
				if (lmax == 0) break;
				for (int level = 1; level <= lmax; level++, n++) {
					putTcoef(tcoefCodes[n], tcoefLengths[n], (short) (last << 12 | run << 6 | level));
				}
			}
		}
		// The escape code goes in last, after every (last, run, level) entry, with its own value.
		putTcoef(tcoefCodes[n], tcoefLengths[n], (short) 7167);
	}

	private static void putTcoef(int code, int length, short value) {
		short[] entry = {value, (short) length};
		// The code is left-aligned in 12 bits, and every 12-bit value starting with it maps to the
		// entry. Example: code 0x2 of length 2 fills v 2048..3071, which is wide 48..79. Values
		// below 8 have no slot.
		int shift = 12 - length;
		for (int v = code << shift; v < (code + 1) << shift; v++) {
			if (v > 511) wideEntries[(v >> 5) - 16] = entry;
			else if (v > 127) midEntries[(v >> 2) - 32] = entry;
			else narrowEntries[v - 8] = entry;
		}
	}
}
