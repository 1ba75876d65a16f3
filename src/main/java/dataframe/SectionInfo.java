/*
 * Section record of at least 112 bytes: a version int and a length int, then 92 name bytes from
 * offset 20 widened to chars. Only version 0 is valid; the no-argument form is always valid with a
 * blank 96-char name.
 */
package dataframe;

import utility.ByteUtils;

public final class SectionInfo
{
	private boolean valid;
	public int version;
	public int length;
	public char[] name;

	public SectionInfo() {
		this.valid = false;
		this.name = new char[96];
		this.valid = true;
	}

	public SectionInfo(final byte[] data, final int offset, final boolean bigEndian) {
		this.valid = false;
		this.name = new char[96];
		if (data == null || offset < 0 || data.length - offset < 112) {
			return;
		}
		this.version = ByteUtils.readInt(bigEndian, data, offset);
		this.length = ByteUtils.readInt(bigEndian, data, offset + 4);
		if (this.version != 0) {
			return;
		}
		for (int j = 0; j < 92; ++j) {
			this.name[j] = (char)(data[offset + 20 + j] & 0xFF);
		}
		this.valid = true;
	}

	public final boolean isValid() {
		return this.valid;
	}
}
