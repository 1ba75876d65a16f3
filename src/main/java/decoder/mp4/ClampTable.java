package decoder.mp4;

/**
 * Clamp table for the colour converters and MPEG-4 block tables shared with them.
 */
public final class ClampTable {
	// values[384 + x] is x clamped to 0..255
	public static final int[] values = new int[1024];
	/**
	 * The same array under a second name; a change through either shows in both.
	 */
	public static final int[] clamp = values;
	// default intra and inter quantiser matrices of ISO/IEC 14496-2 (6.3.3), raster order
	public static final byte[][] quantMatrices = {
		{8, 17, 18, 19, 21, 23, 25, 27, 17, 18, 19, 21, 23, 25, 27, 28, 20, 21, 22, 23, 24, 26, 28, 30, 21, 22, 23, 24, 26, 28, 30, 32,
		 22, 23, 24, 26, 28, 30, 32, 35, 23, 24, 26, 28, 30, 32, 35, 38, 25, 26, 28, 30, 32, 35, 38, 41, 27, 28, 30, 32, 35, 38, 41, 45},
		{16, 17, 18, 19, 20, 21, 22, 23, 17, 18, 19, 20, 21, 22, 23, 24, 18, 19, 20, 21, 22, 23, 24, 25, 19, 20, 21, 22, 23, 24, 26, 27,
		 20, 21, 22, 23, 25, 26, 27, 28, 21, 22, 23, 24, 26, 27, 28, 30, 22, 23, 24, 26, 27, 28, 30, 31, 23, 24, 25, 27, 28, 30, 31, 33}};
	// six 8x8 blocks of zeros
	public static final short[] zeroBlocks = new short[384];

	static {
		// Covers x from -384 to 639.
		for (int i = 0; i < 1024; i++) values[i] = i < 384 ? 0 : i > 639 ? 255 : i - 384;
	}
}
