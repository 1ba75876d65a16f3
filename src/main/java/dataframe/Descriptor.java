/*
 * Reads the 16 bytes after the header: a one-bit flag from byte 1 or byte 0 depending on
 * endianness, a short size, and a channel mask that is always little-endian.
 */
package dataframe;

import utility.ByteUtils;

public final class Descriptor
{
	public byte flag;
	public int size;
	public int channelMask;

	public Descriptor(final byte[] data, final int offset, final boolean bigEndian) {
		this.size = 0;
		this.channelMask = 0;
		if (bigEndian) {
			this.flag = ByteUtils.extractBits(data[offset + 1], 1, 1);
		}
		else {
			this.flag = ByteUtils.extractBits(data[offset + 0], 1, 1);
		}
		this.size = ByteUtils.readShort(bigEndian, data, offset + 2);
		this.channelMask = ByteUtils.readLittleEndianShort(data, offset + 10);
	}
}
