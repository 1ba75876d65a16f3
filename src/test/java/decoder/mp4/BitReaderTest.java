package decoder.mp4;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BitReaderTest {
	private static final byte[] BUF = {(byte)0xA5, (byte)0x3C, (byte)0xF0, (byte)0x96, (byte)0x5A, (byte)0xC3};

	/** n bits of BUF from bit position pos, bits past the end read as zero. */
	private static int expected(int pos, int n) {
		long v = 0;
		// Packs eight bytes big-endian into a long. Positions past BUF's six bytes read as zero.
		for (int i = 0; i < 8; i++) v = (v << 8) | (i < BUF.length ? BUF[i] & 0xFF : 0);
		// Shifting left drops the first pos bits, and the unsigned right shift keeps the top n.
		// For pos 5 and n 30 that is bits 5 to 34.
		return (int)((v << pos) >>> (64 - n));
	}

	private static void seek(int byteIndex, int bitIndex) {
		BitPosition.byteIndex = byteIndex;
		BitPosition.bitIndex = bitIndex;
	}

	/** bitIndex + n over 32: in the middle of the buffer and where the fifth byte is missing. */
	@Test
	public void showsUnalignedSpanOverFourBytes() {
		seek(0, 5);
		assertEquals(expected(5, 30), BitReader.showBits(30, BUF));
		// Bit 21 plus 30 reaches bit 51, past BUF's 48 bits, so the last three bits read as zero.
		seek(2, 5);
		assertEquals(expected(21, 30), BitReader.showBits(30, BUF));
		// Showing bits must leave the position where it was.
		assertEquals(2, BitPosition.byteIndex);
	}

	@Test
	public void readsUnalignedSpanOverFourBytes() {
		seek(0, 5);
		assertEquals(expected(5, 30), BitReader.readBits(30, BUF));
		// The second read continues at bit 35, where the first stopped.
		assertEquals(expected(35, 13), BitReader.readBits(13, BUF));
		seek(2, 5);
		assertEquals(expected(21, 30), BitReader.readBits(30, BUF));
		// 21 + 30 = 51 bits, which is byte 6, bit 3.
		assertEquals(6, BitPosition.byteIndex);
		assertEquals(3, BitPosition.bitIndex);
	}
}
