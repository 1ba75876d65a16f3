package decoder.h264;

/**
 * Exp-Golomb codes ue(v) and se(v) (ITU-T H.264 9.1) read through BitReader.
 */
final class ExpGolombReader {
	static int readUe() {
		int zeros = 0;
		// The prefix is capped at 31 zeros.
		while (zeros < 31 && BitReader.readBit() == 0) {
			zeros++;
		}
		// Example: bits 00111 give 2 zeros, then readBits(2) = 3, so 3 + 3 = 6.
		return zeros == 0 ? 0 : (1 << zeros) - 1 + BitReader.readBits(zeros);
	}

	static int readSe() {
		int k = readUe();
		// Maps 1, 2, 3, 4 to 1, -1, 2, -2.
		return (k & 1) != 0 ? (k + 1) >> 1 : -(k >> 1);
	}
}
