/*
 * Names the streaming protocols and maps indices between the full list and the supported ones.
 * initTables must run before mapIndex, unmapIndex or isSupported.
 */
package parser;

/**
 * This class contains information of streaming protocol supported by this
 * utilty.
 */
public final class StreamProtocol {

	private static final String[] NAMES = { "HTTP", "RTP+RTSP", "RTP/RTSP", "RTP/RTSP/HTTP" };

	public static final int COUNT = NAMES.length;

	private static int[] indexMap;

	private static int[] validIndices;

	public static void initTables() {
		indexMap = new int[COUNT];

		for (int i = 0; i < COUNT; i++)
			indexMap[i] = i;

		// Only HTTP stays supported: indexMap becomes {0,-1,-1,-1} and validIndices becomes {0}.
		indexMap[1] = -1;
		indexMap[2] = -1;
		indexMap[3] = -1;

		int validCount = 0;
		for (int k = 0; k < COUNT; k++) {
			if (indexMap[k] != -1) {
				indexMap[k] = validCount;
				validCount++;
			}
		}

		validIndices = new int[validCount];

		int slot = 0;
		for (int index = 0; index < COUNT; index++) {
			if (indexMap[index] != -1) {
				validIndices[slot] = index;
				slot++;
			}
		}

	}

	public static String nameOf(int index) {
		if (index >= COUNT || index < 0)
			return "";
		else
			return NAMES[index];
	}

	/**
	 * An unsupported protocol maps to position 0, the position of HTTP.
	 */
	public static int mapIndex(int index) {
		if (indexMap[index] == -1)
			return 0;
		else
			return indexMap[index];
	}

	public static int unmapIndex(int idx) {
		return validIndices[idx];
	}

	public static boolean isSupported(int index) {
		if (index < 0 || index >= COUNT)
			return false;
		return indexMap[index] != -1;
	}

	/**
	 * Checks only the range 0..COUNT-1, not support, so "2" returns 2 although isSupported(2) is
	 * false. Text that is not a number returns 0.
	 */
	public static int parseProtocol(String string) {
		int i = 0;
		try {
			i = Integer.parseInt(string);

			if (i < 0 || i >= COUNT)
				i = defaultIndex();
		} catch (Exception e) {
			i = defaultIndex();
		}

		return i;
	}

	public static String toText(int index) {
		return Integer.toString(index);
	}

	public static int defaultIndex() {
		return 0;
	}

}
