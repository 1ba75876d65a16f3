/*
 * Builds the CAVLC code tables once from strings of space-separated bit codes and matches input
 * bits against them. init must run before readVlc, which scans one table linearly for the entry
 * whose code equals the next bits, consumes that many bits and returns the packed value.
 * coeff_token tables pack TotalCoeff << 2 | TrailingOnes as their value, and every other table
 * packs the code's position in its string.
 */
package decoder.h264;

/**
 * CAVLC code tables of ITU-T H.264 (9-5 coeff_token, 9-7/9-8 total_zeros, 9-9 chroma DC total_zeros, 9-10 run_before)
 * and the reader that matches them. Each table entry packs length << 24 | code << 8 | value; coeff_token values are
 * TotalCoeff << 2 | TrailingOnes.
 */
final class VlcTables {
	// coeff_token for 0 <= nC < 2, 2 <= nC < 4, 4 <= nC < 8 and 8 <= nC
	static int[][] coeffToken;
	// coeff_token for chroma DC (nC = -1)
	static int[] chromaDc;
	// total_zeros by TotalCoeff - 1
	static int[][] totalZeros;
	static int[][] totalZerosChroma;
	// run_before by zerosLeft - 1 (1..6), and for zerosLeft > 6
	static int[][] runBefore;
	static int[] runBeforeLong;

	// codes in the order TotalCoeff 0..16, TrailingOnes 0..min(TotalCoeff, 3) within each
	private static final String[] COEFF_TOKEN = {
			"1 000101 01 00000111 000100 001 000000111 00000110 0000101 00011 0000000111 000000110 00000101 " +
					"000011 00000000111 0000000110 000000101 0000100 0000000001111 00000000110 0000000101 00000100 " +
					"0000000001011 0000000001110 00000000101 000000100 0000000001000 0000000001010 0000000001101 " +
					"0000000100 00000000001111 00000000001110 0000000001001 00000000100 00000000001011 00000000001010 " +
					"00000000001101 0000000001100 000000000001111 000000000001110 00000000001001 00000000001100 " +
					"000000000001011 000000000001010 000000000001101 00000000001000 0000000000001111 000000000000001 " +
					"000000000001001 000000000001100 0000000000001011 0000000000001110 0000000000001101 000000000001000 " +
					"0000000000000111 0000000000001010 0000000000001001 0000000000001100 0000000000000100 " +
					"0000000000000110 0000000000000101 0000000000001000",
			"11 001011 10 000111 00111 011 0000111 001010 001001 0101 00000111 000110 000101 0100 00000100 " +
					"0000110 0000101 00110 000000111 00000110 00000101 001000 00000001111 000000110 000000101 000100 " +
					"00000001011 00000001110 00000001101 0000100 000000001111 00000001010 00000001001 000000100 " +
					"000000001011 000000001110 000000001101 00000001100 000000001000 000000001010 000000001001 " +
					"00000001000 0000000001111 0000000001110 0000000001101 000000001100 0000000001011 0000000001010 " +
					"0000000001001 0000000001100 0000000000111 00000000001011 0000000000110 0000000001000 00000000001001 " +
					"00000000001000 00000000001010 0000000000001 00000000000111 00000000000110 00000000000101 " +
					"00000000000100",
			"1111 001111 1110 001011 01111 1101 001000 01100 01110 1100 0001111 01010 01011 1011 0001011 01000 " +
					"01001 1010 0001001 001110 001101 1001 0001000 001010 001001 1000 00001111 0001110 0001101 01101 " +
					"00001011 00001110 0001010 001100 000001111 00001010 00001101 0001100 000001011 000001110 00001001 " +
					"00001100 000001000 000001010 000001101 00001000 0000001101 000000111 000001001 000001100 0000001001 " +
					"0000001100 0000001011 0000001010 0000000101 0000001000 0000000111 0000000110 0000000001 0000000100 " +
					"0000000011 0000000010",
	};
	/**
	 * Built with token = true, so its codes follow the same TotalCoeff, TrailingOnes order as
	 * COEFF_TOKEN.
	 */
	private static final String CHROMA_DC = "01 000111 1 000100 000110 001 000011 0000011 0000010 000101 000010 00000011 00000010 0000000";
	// codes for total_zeros 0, 1, ...
	private static final String[] TOTAL_ZEROS = {
			"1 011 010 0011 0010 00011 00010 000011 000010 0000011 0000010 00000011 00000010 000000011 000000010 " +
					"000000001",
			"111 110 101 100 011 0101 0100 0011 0010 00011 00010 000011 000010 000001 000000",
			"0101 111 110 101 0100 0011 100 011 0010 00011 00010 000001 00001 000000",
			"00011 111 0101 0100 110 101 100 0011 011 0010 00010 00001 00000",
			"0101 0100 0011 111 110 101 100 011 0010 00001 0001 00000",
			"000001 00001 111 110 101 100 011 010 0001 001 000000",
			"000001 00001 101 100 011 11 010 0001 001 000000",
			"000001 0001 00001 011 11 10 010 001 000000",
			"000001 000000 0001 11 10 001 01 00001",
			"00001 00000 001 11 10 01 0001",
			"0000 0001 001 010 1 011",
			"0000 0001 01 1 001",
			"000 001 1 01",
			"00 01 1",
			"0 1",
	};
	/**
	 * Built with token = false, so the k-th code of each string decodes to total_zeros k.
	 */
	private static final String[] TOTAL_ZEROS_CHROMA = { "1 01 001 000", "1 01 00", "1 0" };
	// codes for run_before 0, 1, ...
	private static final String[] RUN_BEFORE = {
			"1 0",
			"1 01 00",
			"11 10 01 00",
			"11 10 01 001 000",
			"11 10 011 010 001 000",
			"11 000 001 011 010 101 100",
			"111 110 101 100 011 010 001 0001 00001 000001 0000001 00000001 000000001 0000000001 00000000001",
	};

	/**
	 * A null coeffToken marks the tables as unbuilt, so only the first call builds them and later
	 * calls return at once.
	 */
	static void init() {
		if (coeffToken == null) {
			initTables();
		}
	}

	/**
	 * Rebuilds every table unconditionally, replacing any arrays built before.
	 */
	static void initTables() {
		coeffToken = new int[4][];
		for (int i = 0; i < 3; i++) {
			coeffToken[i] = build(COEFF_TOKEN[i], true);
		}
		// 8 <= nC: 6-bit codes (TotalCoeff - 1) << 2 | TrailingOnes, 000011 for no coefficient
		int[] flc = coeffToken[3] = new int[62];
		flc[0] = 6 << 24 | 3 << 8;
		for (int tc = 1, k = 1; tc <= 16; tc++) {
			for (int t1 = 0; t1 <= MathUtil.min(tc, 3); t1++) {
				flc[k++] = 6 << 24 | ((tc - 1) << 2 | t1) << 8 | tc << 2 | t1;
			}
		}
		chromaDc = build(CHROMA_DC, true);
		totalZeros = new int[15][];
		for (int i = 0; i < 15; i++) {
			totalZeros[i] = build(TOTAL_ZEROS[i], false);
		}
		totalZerosChroma = new int[3][];
		for (int i = 0; i < 3; i++) {
			totalZerosChroma[i] = build(TOTAL_ZEROS_CHROMA[i], false);
		}
		runBefore = new int[6][];
		for (int i = 0; i < 6; i++) {
			runBefore[i] = build(RUN_BEFORE[i], false);
		}
		runBeforeLong = build(RUN_BEFORE[6], false);
	}

	/**
	 * Codes must be separated by exactly one space, because the entry count is the number of
	 * spaces plus one and each space ends a code.
	 */
	private static int[] build(String s, boolean token) {
		int n = 1;
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) == ' ') {
				n++;
			}
		}
		int[] table = new int[n];
		int code = 0, len = 0, k = 0, tc = 0, t1 = 0;
		// The loop runs to i == s.length() so the final code, which has no space after it, is
		// still stored.
		for (int i = 0; i <= s.length(); i++) {
			if (i < s.length() && s.charAt(i) != ' ') {
				code = code << 1 | (s.charAt(i) - '0');
				len++;
				continue;
			}
			// For a token table, "1 000101 01" gives code 1 of length 1 with value 0, then 000101
			// with value 4 (TotalCoeff 1), then 01 with value 5.
			table[k] = len << 24 | code << 8 | (token ? tc << 2 | t1 : k);
			k++;
			// TrailingOnes runs from 0 to min(TotalCoeff, 3), then TotalCoeff advances and
			// TrailingOnes restarts at 0.
			if (token && ++t1 > MathUtil.min(tc, 3)) {
				tc++;
				t1 = 0;
			}
			code = len = 0;
		}
		return table;
	}

	/**
	 * Reads the code at the current position and returns its value, -1 when none matches. Codes are matched whole,
	 * so maxDepth (the number of table steps a code may take) is not needed.
	 */
	static int readVlc(int[] table, int maxDepth) {
		// A code may be up to 16 bits long, so the peeked 32 bits always hold the whole candidate.
		int bits = BitReader.peek32();
		for (int i = 0; i < table.length; i++) {
			int len = table[i] >>> 24;
			// The unsigned shift keeps the top len bits without sign extension, and these are
			// compared with the 16-bit code field of the entry.
			if (bits >>> (32 - len) == (table[i] >> 8 & 0xFFFF)) {
				BitReader.skipBits(len);
				// Masking to 8 bits is enough, since the largest value stored is 16 << 2 | 3 = 67.
				return table[i] & 0xFF;
			}
		}
		// When no entry matches, no bits are consumed.
		return -1;
	}
}
