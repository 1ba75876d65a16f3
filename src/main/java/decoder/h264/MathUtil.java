package decoder.h264;

/**
 * qp / 6 and qp % 6 tables and small integer helpers.
 */
final class MathUtil {
	/**
	 * Indexed by qp 0..51. Example: qp 40 gives remainder 4 and shift 6.
	 */
	static final byte[] qpRemainder = new byte[52];
	static final byte[] levelShift = new byte[52];

	static {
		for (int qp = 0; qp < 52; qp++) {
			qpRemainder[qp] = (byte) (qp % 6);
			levelShift[qp] = (byte) (qp / 6);
		}
	}

	static int abs(int a) {
		return a < 0 ? -a : a;
	}

	static int min(int a, int b) {
		return a < b ? a : b;
	}

	static int max(int a, int b) {
		return a > b ? a : b;
	}

	// index of the highest set bit, 0 for 0 and 1
	static int log2(long v) {
		int n = 0;
		// Example: 8 gives 3 and 7 gives 2.
		while ((v >>= 1) != 0) {
			n++;
		}
		return n;
	}

	/**
	 * Clears only the first n entries; the rest keep their values.
	 */
	static void fill(int[] a, int n) {
		for (int i = 0; i < n; i++) {
			a[i] = 0;
		}
	}

	static void fill(char[] a, int n) {
		for (int i = 0; i < n; i++) {
			a[i] = 0;
		}
	}

	// marks every macroblock as belonging to no slice
	static void initSliceTable(char[] sliceTable) {
		for (int i = 0; i < sliceTable.length; i++) {
			sliceTable[i] = 255;
		}
	}
}
