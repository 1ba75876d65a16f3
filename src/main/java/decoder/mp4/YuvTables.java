package decoder.mp4;

/**
 * ITU-R BT.601 YCbCr to RGB terms scaled by 2^13: R = Y' + Cr term, G = Y' - (Cb + Cr terms),
 * B = Y' + Cb term.
 */
public final class YuvTables {
	// 1.164 (Y - 16), with the rounding half of the >> 13 its users apply
	public static final int[] yToRgb = new int[256];
	// 1.596 (Cr - 128): the red term
	public static final int[] crToRed = new int[256];
	// 0.813 (Cr - 128) and 0.392 (Cb - 128): the green terms
	public static final int[] crToGreen = new int[256];
	public static final int[] cbToGreen = new int[256];
	// 2.017 (Cb - 128): the blue term
	public static final int[] cbToBlue = new int[256];

	static {
		for (int i = 0; i < 256; i++) {
			// Y' 235 gives 9539 * 219 + 4096 = 2093137, which >> 13 makes 255; Y' 16 gives 4096,
			// which shifts to 0.
			yToRgb[i] = 9539 * (i - 16) + 4096;
			crToRed[i] = 13075 * (i - 128);
			crToGreen[i] = 6660 * (i - 128);
			cbToGreen[i] = 3209 * (i - 128);
			cbToBlue[i] = 16525 * (i - 128);
		}
	}
}
