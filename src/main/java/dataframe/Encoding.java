/*
 * Derives a decoding mode and a body header size (32 unless bit3 and altVariant are both set, then
 * 0). With bit3 set, the mode is fixed at 12; otherwise the high nibble of byte 3 is refined by
 * kind1 and bit 0 of byte 28.
 */
package dataframe;

import utility.ByteUtils;

public final class Encoding
{
	private int mode;
	private int headerSize;

	public Encoding(final byte[] data, final int offset, final boolean bit3, final boolean altVariant, final boolean kind1) {
		this.headerSize = 32;
		if (bit3) {
			this.mode = 12;
			if (altVariant) {
				this.headerSize = 0;
			}
			return;
		}
		// Example: nibble 14 with kind1 false and byte 28 of 0x02 gives 225. With byte 28 odd,
		// nibbles 12 to 15 stay as they are; any other nibble becomes 0 and is hex-dumped.
		this.mode = (data[offset + 3] >> 4 & 0xF);
		switch (this.mode) {
			case 12:
			case 13: {
				if (kind1) {
					this.mode = 210;
					return;
				}
				if ((data[offset + 28] & 0x1) == 0x0) {
					this.mode = 209;
					return;
				}
				break;
			}
			case 14: {
				if (kind1) {
					this.mode = 226;
					return;
				}
				if ((data[offset + 28] & 0x1) == 0x0) {
					this.mode = 225;
					return;
				}
				break;
			}
			case 15: {
				if (kind1) {
					this.mode = 242;
					return;
				}
				if ((data[offset + 28] & 0x1) == 0x0) {
					this.mode = 241;
					return;
				}
				break;
			}
			default: {
				this.mode = 0;
				ByteUtils.printHexDump(data, offset, 4);
				break;
			}
		}
	}

	public final int getMode() {
		return this.mode;
	}

	public final int getHeaderSize() {
		return this.headerSize;
	}
}
