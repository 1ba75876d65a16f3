/*
 * Lists device type names and keeps a table that maps each full index to its position among the
 * supported types. initTables must run before mapIndex, unmapIndex or isSupported, because those
 * methods read the tables it builds.
 */
package parser;

/**
 * This class defines the supported device types.
 */
public final class DeviceType {

	private static final String[] NAMES = { "DVR", "D7521 Video Server", "nH060 IP-Camera (old)", "DRV File",
			"nW Series IP-Camera" };

	public static final int COUNT = NAMES.length;

	private static int[] indexMap;

	private static int[] validIndices;

	public static void initTables() {
		indexMap = new int[COUNT];

		for (int i = 0; i < COUNT; i++)
			indexMap[i] = i;

		// Marks types 1 to 3 as unsupported, which leaves indexMap = {0,-1,-1,-1,1} and
		// validIndices = {0,4}.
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
	 * Full index to supported position, for example 4 to 1. An unsupported index maps to 0, and an
	 * index outside 0..COUNT-1 throws.
	 */
	public static int mapIndex(int index) {
		if (indexMap[index] == -1)
			return 0;
		else
			return indexMap[index];
	}

	/**
	 * Inverse of mapIndex: supported position 1 returns 4.
	 */
	public static int unmapIndex(int idx) {
		return validIndices[idx];
	}

	public static boolean isSupported(int index) {
		if (index < 0 || index >= COUNT)
			return false;
		return indexMap[index] != -1;
	}

	public static int defaultIndex() {
		return 0;
	}

}
