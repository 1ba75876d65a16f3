/*
 * Parses a header at a byte offset into public fields, using big-endian reads when variant is 54.
 * For type 64 with variant 50 or 54, a failed XOR checksum stops parsing. isParsed is true only
 * once every field has been read.
 */
package dataframe;

import utility.ByteUtils;

public final class DataHeader
{
	private boolean parsed;
	public byte type;
	public byte variant;
	public byte mode;
	public int length;
	public int timestamp;
	public byte bit2;
	public byte bit3;
	public byte bit4;
	public byte channel;
	public byte flagBits;
	public byte code;
	public byte checksum;

	public DataHeader(final byte[] data, final int offset)
	{
		this.parsed = false;
		this.type = 0;
		this.variant = 0;
		this.length = 0;
		this.timestamp = 0;
		this.bit4 = 0;
		this.flagBits = 0;
		if (data == null) {
			return;
		}
		// At least 32 bytes must remain from the offset, though only the first 15 are read; a null
		// or shorter buffer leaves parsed false.
		if (data.length - offset < 32) {
			return;
		}
		this.type = (byte)(data[offset] & 0xFF);
		this.variant = (byte)(data[offset + 1] & 0xFF);
		final boolean bigEndian = this.variant == 54;
		if (this.type == 64 && (this.variant == 50 || bigEndian)) {
			// byte 15 holds the XOR of the first 15 header bytes
			this.checksum = (byte)(data[offset + 15] & 0xFF);
			byte xor = 0;
			for (int j = 0; j < 15; ++j) {
				xor ^= (byte)(data[offset + j] & 0xFF);
			}
			// On a mismatch, type, variant and checksum stay set, but parsed remains false.
			if (xor != this.checksum) {
				return;
			}
		}
		// Mode is bit 4 of byte 2 in big-endian form (mask 0x1F, shift 4) and bit 3 otherwise
		// (mask 0xF, shift 3), so it is always 0 or 1.
		this.mode = (bigEndian ? ((byte)((data[offset + 2] & 0x1F) >> 4)) : ((byte)((data[offset + 2] & 0xF) >> 3)));
		this.length = ByteUtils.readInt(bigEndian, data, offset + 4);
		this.timestamp = ByteUtils.readInt(bigEndian, data, offset + 8);
		this.bit2 = ByteUtils.extractBits(data[offset + 12], 2, 2);
		this.bit3 = ByteUtils.extractBits(data[offset + 12], 3, 3);
		this.bit4 = ByteUtils.extractBits(data[offset + 12], 4, 4);
		this.channel = ByteUtils.extractBits(data[offset + 13], 3, 8);
		this.flagBits = ByteUtils.extractBits(data[offset + 14], 1, 3);
		this.code = ByteUtils.extractBits(data[offset + 14], 4, 8);
		this.parsed = true;
	}

	public final boolean isParsed() {
		return this.parsed;
	}
}
