/*
 * Names the video codecs and maps indices between the full list and the supported ones. initTables
 * must run before the mapping methods are used.
 */
package parser;

/**
 * This class contains basic information of video codec.
 */
public final class VideoCodec {

	private static final String[] NAMES = { "mjpeg", "mpeg4", "h264" };

	public static final int COUNT = NAMES.length;

	private static int[] indexMap;

	private static int[] validIndices;

	/**
	 * No codec is marked -1, so indexMap and validIndices both become {0,1,2}.
	 */
	public static void initTables() {
		indexMap = new int[COUNT];

		for (int i = 0; i < COUNT; i++)
			indexMap[i] = i;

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
	 * "2" gives 2, while "-1" or non-numeric text falls back to 0, which is mjpeg.
	 */
	public static int parseCodec(String string) {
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

	/**
	 * Writes the index in the form that parseCodec reads back.
	 */
	public static String toText(int index) {
		return Integer.toString(index);
	}

	public static int defaultIndex() {
		return 0;
	}

}
