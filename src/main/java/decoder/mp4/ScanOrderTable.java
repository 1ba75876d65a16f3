/*
 * Maps a 3-bit header code to an intraDcVlcThreshold value.
 */
package decoder.mp4;

public final class ScanOrderTable {
	static byte[] intraDcVlcThresholds = {32, 13, 15, 17, 19, 21, 23, 1};
}
