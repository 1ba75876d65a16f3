package decoder.h264;

/**
 * Tables of ITU-T H.264: I macroblock types (7-11), coded_block_pattern mapping (9-4), the 4x4 block positions in the
 * 8-wide neighbour caches, the scans (8-13), dequantisation (8-315), chroma qp (8-15) and the deblocking alpha, beta
 * (8-16) and tC0 (8-17) tables, the latter indexed by 52 + indexA / indexB.
 */
final class MbTypeTable {
	// macroblock type flags
	static final int INTRA4x4 = 0x0001, INTRA16x16 = 0x0002, INTRA_PCM = 0x0004, INTER = 0x0078, DIRECT = 0x0100;

	final byte cbp;
	final int predMode;
	final int mbClass;

	private MbTypeTable(int cbp, int predMode, int mbClass) {
		this.cbp = (byte) cbp;
		this.predMode = predMode;
		this.mbClass = mbClass;
	}

	// mb_type 0..25 of an I slice; predMode in the decoder's 16x16 numbering (0 DC, 1 horizontal, 2 vertical, 3 plane)
	static final MbTypeTable[] table = new MbTypeTable[26];
	/**
	 * Maps (mb_type - 1) % 4, which the standard orders vertical, horizontal, DC, plane, to this
	 * decoder's numbering.
	 */
	private static final int[] i16Modes = { 2, 1, 0, 3 };

	static {
		table[0] = new MbTypeTable(0, -1, INTRA4x4);
		for (int t = 1; t < 25; t++) {
			// Low 4 bits are the luma cbp and bits 4-5 the chroma cbp. Example: t = 24 gives ((23
			// / 4) % 3) << 4 | 15 = 47 and plane mode 3. t = 1 gives cbp 0 and vertical mode 2.
			table[t] = new MbTypeTable(((t - 1) / 4 % 3) << 4 | (t >= 13 ? 15 : 0), i16Modes[(t - 1) % 4], INTRA16x16);
		}
		table[25] = new MbTypeTable(0, -1, INTRA_PCM);
	}

	static boolean isIntra(int t) {
		return (t & (INTRA4x4 | INTRA16x16 | INTRA_PCM)) != 0;
	}

	static boolean isIntra4x4(int t) {
		return (t & INTRA4x4) != 0;
	}

	static boolean isIntra16x16(int t) {
		return (t & INTRA16x16) != 0;
	}

	static boolean isInter(int t) {
		return (t & INTER) != 0;
	}

	static boolean isDirect(int t) {
		return (t & DIRECT) != 0;
	}

	/**
	 * Indexed by the me(v) codeNum 0..47: intra table for intra macroblocks, inter table for the
	 * others.
	 */
	static final byte[] cbpIntra = { 47, 31, 15, 0, 23, 27, 29, 30, 7, 11, 13, 14, 39, 43, 45, 46, 16, 3, 5, 10, 12, 19, 21, 26, 28,
					35, 37, 42, 44, 1, 2, 4, 8, 17, 18, 20, 24, 6, 9, 22, 25, 32, 33, 34, 36, 40, 38, 41 };
	static final byte[] cbpInter = { 0, 16, 1, 2, 4, 8, 32, 3, 5, 10, 12, 15, 47, 7, 11, 13, 14, 6, 9, 31, 35, 37, 42, 44, 33, 34, 36,
					40, 39, 43, 45, 46, 17, 18, 20, 24, 19, 21, 26, 28, 23, 27, 29, 30, 22, 25, 38, 41 };

	// cache position (x + 8 * y) of luma blocks 0..15 (decoding order), Cb 16..19 and Cr 20..23
	static final int[] blockPos = { 12, 13, 20, 21, 14, 15, 22, 23, 28, 29, 36, 37, 30, 31, 38, 39, 9, 10, 17, 18, 33, 34, 41, 42 };
	/**
	 * The same array under a second name, so a write through either one shows in both.
	 */
	static final int[] blockScan = blockPos;

	// zig-zag scan to raster position x + 4 * y
	static final char[] zigzagAc = { 0, 1, 4, 8, 5, 2, 3, 6, 9, 12, 13, 10, 7, 11, 14, 15 };
	// zig-zag scan of the Intra16x16 DC levels to the coefficient offset 16 * block of that position
	static final char[] zigzagLuma = { 0, 16, 32, 128, 48, 64, 80, 96, 144, 160, 176, 192, 112, 208, 224, 240 };
	// chroma DC c0..c3 to the coefficient offset of chroma blocks 0..3
	static final char[] zigzagChromaDc = { 0, 16, 32, 48 };

	// normAdjust4x4 per qp % 6: both even, one odd, both odd
	static final int[][] levelScale = { { 10, 13, 16 }, { 11, 14, 18 }, { 13, 16, 20 }, { 14, 18, 23 }, { 16, 20, 25 }, { 18, 23, 29 } };

	// QPc for qPi 30..51
	private static final byte[] chromaQp = { 29, 30, 31, 32, 32, 33, 34, 34, 35, 35, 36, 36, 37, 37, 37, 38, 38, 38, 39, 39, 39, 39 };

	static int chromaQpOf(int offset, int qp) {
		// qp + offset is clamped to 0..51 first. Example: qp 40 with offset 0 gives chromaQp[10] =
		// 36.
		int q = MathUtil.max(0, MathUtil.min(51, qp + offset));
		return q < 30 ? q : chromaQp[q - 30];
	}

	// alpha', beta' and tC0 (bS 1..3) for indexA / indexB 16..51, below 16 all zero
	private static final int[] alpha = { 4, 4, 5, 6, 7, 8, 9, 10, 12, 13, 15, 17, 20, 22, 25, 28, 32, 36, 40, 45, 50, 56, 63, 71, 80, 90,
					101, 113, 127, 144, 162, 182, 203, 226, 255, 255 };
	private static final int[] beta = { 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13, 14, 14, 15,
					15, 16, 16, 17, 17, 18, 18 };
	private static final int[] tc = { 0, 0, 0, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
					1, 1, 1, 2, 1, 1, 2, 1, 1, 2, 1, 1, 2, 1, 2, 3, 1, 2, 3, 2, 2, 3, 2, 2, 4, 2, 3, 4, 2, 3, 4, 3, 3, 5, 3, 4, 6, 3, 4, 6,
					4, 5, 7, 4, 5, 8, 4, 6, 9, 5, 7, 10, 6, 8, 11, 6, 8, 13, 7, 10, 14, 8, 11, 16, 9, 12, 18, 10, 13, 20, 11, 15, 23, 13,
					17, 25 };

	static final char[] alphaTable = new char[156];
	static final byte[] betaTable = new byte[156];
	static final byte[][] tc0 = new byte[156][3];

	static {
		for (int i = 0; i < 156; i++) {
			// i - 52 is indexA or indexB, covering -52..103. Values above 51 clamp to 51, and
			// below 16 the entries stay 0. Example: i = 82 gives indexA 30 and alpha 25.
			int index = MathUtil.min(51, i - 52) - 16;
			if (index >= 0) {
				alphaTable[i] = (char) alpha[index];
				betaTable[i] = (byte) beta[index];
				for (int bS = 0; bS < 3; bS++) {
					// tc0[i][0..2] holds bS 1..3, three table values per index.
					tc0[i][bS] = (byte) tc[3 * index + bS];
				}
			}
		}
	}
}
