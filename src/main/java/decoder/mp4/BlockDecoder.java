package decoder.mp4;

public abstract class BlockDecoder {
	static byte[] levelBits = {27, 10, 5, 4, 3, 3, 3, 3, 2, 2, 1, 1, 1, 1, 1};
	static byte[] mvdBits = {8, 3, 2, 2, 2, 2, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
	static byte[] cbpBits = {15, 15, 10, 8, 4, 3, 2, 2, 2, 2, 2};
	static byte[] dcBits = {21, 21, 7, 2};
	static byte[] runTable;
	static byte[] levelTable;
	static byte[] sizeTable;
	private static short[] currentEntry = new short[2];
	static int[] motionVectorPair = new int[3];

	public static byte[] getRunTable() {
		return runTable;
	}

	public static byte[] getLevelTable() {
		return levelTable;
	}

	public static byte[] getSizeTable() {
		return sizeTable;
	}

	public static int getFrameWidth() {
		return BitPosition.width;
	}

	public static int getFrameHeight() {
		return BitPosition.height;
	}

	static int readMotionVector(final byte[] data) {
		int code = BitReader.showBits(11, data);
		for (int idx = 11; idx > 3; --idx) {
			if (code == 1) {
				BitReader.skipBits(idx);
				return idx + 1;
			}
			code >>= 1;
		}
		BitReader.skipBits(CodeTables.motionCodes[code][1]);
		return CodeTables.motionCodes[code][0];
	}

	static void inverseDct(final short[] block, int offset) {
		int hope[] = new int[8];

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
			if (((x4 = block[4 + col]) | (x6 = block[6 + col]) | (x2 = block[2 + col]) | (x1 = block[1 + col]) | (x7 = block[7 + col])
					| (x5 = block[5 + col]) | (x3 = block[3 + col])) == 0) {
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
				hope[0] = (c0 + b0 >> 14) + 512;
				hope[1] = (c2 + d0 >> 14) + 512;
				hope[2] = (c3 + d1 >> 14) + 512;
				hope[3] = (c1 + b2 >> 14) + 512;
				hope[4] = (c1 - b2 >> 14) + 512;
				hope[5] = (c3 - d1 >> 14) + 512;
				hope[6] = (c2 - d0 >> 14) + 512;
				hope[7] = (c0 - b0 >> 14) + 512;
				block[col] = CodeTables.clipTable[hope[0]];
				block[col + 8] = CodeTables.clipTable[hope[1]];
				block[col + 16] = CodeTables.clipTable[hope[2]];
				block[col + 24] = CodeTables.clipTable[hope[3]];
				block[col + 32] = CodeTables.clipTable[hope[4]];
				block[col + 40] = CodeTables.clipTable[hope[5]];
				block[col + 48] = CodeTables.clipTable[hope[6]];
				block[col + 56] = CodeTables.clipTable[hope[7]];
			}
		}
	}

	static void decodeMotionEntry(final byte[] data) {
		int code;
		if ((code = BitReader.showBits(12, data)) > 511)
			currentEntry = CodeTables.wideEntries[(code >> 5) - 16];
		else if (code > 127)
			currentEntry = CodeTables.midEntries[(code >> 2) - 32];
		else if (code <= 7) {
			motionVectorPair[2] = -1;
			motionVectorPair[1] = -1;
			motionVectorPair[0] = -1;
			return;
		} else
			currentEntry = CodeTables.narrowEntries[code - 8];
		BitReader.skipBits(currentEntry[1]);
		if (currentEntry[0] != 7167) {
			motionVectorPair[1] = currentEntry[0] >> 6 & 63;
			motionVectorPair[2] = currentEntry[0] & 63;
			motionVectorPair[0] = currentEntry[0] >> 12 & 1;
			if (BitReader.readBit(data) != 0)
				motionVectorPair[2] = -motionVectorPair[2];
		} else {
			int kind;
			if ((kind = BitReader.showBits(2, data)) < 2)
				BitReader.skipBits(1);
			else
				BitReader.skipBits(2);
			if (kind == 3) {
				motionVectorPair[0] = BitReader.readBit(data);
				motionVectorPair[1] = BitReader.readBits(6, data);
				BitReader.skipBits(1);
				motionVectorPair[2] = BitReader.readBits(12, data);
				// sign-extend the 12-bit value
				motionVectorPair[2] = (motionVectorPair[2] & 2048) == 0 ? motionVectorPair[2] : motionVectorPair[2] | -4096;
				BitReader.skipBits(1);
				return;
			} else {
				int code2;
				if ((code2 = BitReader.showBits(12, data)) > 511)
					currentEntry = CodeTables.wideEntries[(code2 >> 5) - 16];
				else if (code2 > 127)
					currentEntry = CodeTables.midEntries[(code2 >> 2) - 32];
				else if (code2 <= 7) {
					motionVectorPair[1] = -1;
					motionVectorPair[2] = -1;
					motionVectorPair[0] = -1;
					return;
				} else
					currentEntry = CodeTables.narrowEntries[code2 - 8];
				BitReader.skipBits(currentEntry[1]);
				motionVectorPair[1] = currentEntry[0] >> 6 & 63;
				motionVectorPair[2] = currentEntry[0] & 63;
				motionVectorPair[0] = currentEntry[0] >> 12 & 1;
				if ((kind == 0) || (kind == 1)) {
					if ((motionVectorPair[0] == 0) && (motionVectorPair[1] < 15)) {
						motionVectorPair[2] += levelBits[motionVectorPair[1]];
					} else if (motionVectorPair[1] < 21) {
						motionVectorPair[2] += mvdBits[motionVectorPair[1]];
					}
				} else if (motionVectorPair[0] == 0)
					motionVectorPair[1] += motionVectorPair[2] < 11 ? cbpBits[motionVectorPair[2]] : 1;
				else
					motionVectorPair[1] += motionVectorPair[2] < 4 ? dcBits[motionVectorPair[2]] : 1;
				if (BitReader.readBit(data) != 0)
					motionVectorPair[2] = -motionVectorPair[2];
				return;
			}
		}
	}

	public abstract void decodeFrame();

	public abstract void finishFrame();

	public abstract void decodeBlock(final byte[] data);
}
