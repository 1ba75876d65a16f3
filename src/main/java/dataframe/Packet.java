/*
 * Combines a DataHeader at an offset, a Descriptor in the next 16 bytes and an optional
 * SectionInfo after both, and exposes sizes and header flags. The Descriptor exists only when the
 * header parsed, which is why accessors of info check for null. A SectionInfo that fails
 * validation zeroes info.size, so getTotalSize falls back to baseSize and Frame starts the body
 * right after the descriptor.
 */
package dataframe;

public final class Packet
{
	private DataHeader dataHeader;
	private Descriptor info;
	private SectionInfo extra;
	public static int headerSize;
	public static int infoSize;
	public static int baseSize;

	static {
		Packet.headerSize = 16;
		Packet.infoSize = 16;
		// baseSize is 32: a 16-byte header plus a 16-byte descriptor.
		Packet.baseSize = Packet.headerSize + Packet.infoSize;
	}

	public Packet(final byte[] data, final int offset, final boolean readInfo) {
		this.dataHeader = null;
		this.info = null;
		this.extra = null;
		this.dataHeader = new DataHeader(data, offset);
		if (this.dataHeader.isParsed()) {
			this.info = new Descriptor(data, offset + Packet.headerSize, this.dataHeader.variant == 54);
			// A size of 16 creates an empty SectionInfo that is always valid. Any other positive
			// size reads a section just after the descriptor, and only when bytes remain past
			// baseSize.
			if (readInfo && this.info.size > 0 && data.length > offset + Packet.baseSize) {
				if (this.info.size == 16) {
					this.extra = new SectionInfo();
				}
				else {
					this.extra = new SectionInfo(data, offset + Packet.baseSize, this.dataHeader.variant == 54);
				}
				if (!this.extra.isValid()) {
					this.info.size = 0;
				}
			}
		}
	}

	/**
	 * Loads the section from a caller-supplied buffer and offset; info is used without a null
	 * check, so the header must have parsed.
	 */
	public final boolean readExtra(final byte[] data, final int offset) {
		if (this.info.size != 0) {
			if (this.info.size == 16) {
				this.extra = new SectionInfo();
			}
			else {
				this.extra = new SectionInfo(data, offset, this.dataHeader.variant == 54);
			}
			if (!this.extra.isValid()) {
				this.info.size = 0;
			}
		}
		// With size zero nothing is reloaded, so any earlier section decides the result.
		return this.extra != null && this.extra.isValid();
	}

	public final int getTotalSize() {
		if (this.info != null) {
			return Packet.baseSize + this.info.size;
		}
		return Packet.baseSize;
	}

	public final int getDataLength() {
		if (this.info != null) {
			return this.info.size;
		}
		return 0;
	}

	public final boolean isLengthValid() {
		// Any nonzero length below 1000000 passes here, negatives included, whereas getLength also
		// returns 0 for negatives.
		return this.dataHeader.isParsed() && this.dataHeader.length < 1000000 && this.dataHeader.length != 0;
	}

	public final boolean isNullRecord() {
		return this.isDefaultHeader() || this.isZeroed();
	}

	public final boolean isDefaultHeader() {
		// Matches a parsed header with channel 30, bit2 set, zero length and bit3, bit4 and
		// flagBits clear; Frame treats such a record as having no body.
		return this.dataHeader.isParsed() && this.dataHeader.bit3 == 0 && this.dataHeader.channel == 30 && this.dataHeader.length == 0 && this.dataHeader.bit2 == 1 && this.dataHeader.bit4 == 0 && this.dataHeader.flagBits == 0;
	}

	public final boolean isZeroed() {
		return this.dataHeader.isParsed() && this.dataHeader.mode == 0 && this.dataHeader.length == 0 && this.dataHeader.timestamp == 0 && this.dataHeader.bit2 == 0 && this.dataHeader.bit3 == 0 && this.dataHeader.bit4 == 0 && this.dataHeader.channel == 0 && this.dataHeader.flagBits == 0 && this.dataHeader.code == 0;
	}

	public final int getFlagBits() {
		return this.dataHeader.flagBits;
	}

	public final int getLength() {
		if (this.dataHeader.length < 1000000 && this.dataHeader.length > 0) {
			return this.dataHeader.length;
		}
		return 0;
	}

	public final long getTimestamp() {
		return this.dataHeader.timestamp;
	}

	public final int getChannelMask() {
		if (this.info != null) {
			return this.info.channelMask;
		}
		return 0;
	}

	public final int getVersion() {
		// The descriptor flag is reported only when header bit4 is 1; otherwise the result is -1.
		if (this.dataHeader.bit4 == 1) {
			if (this.info != null) {
				return this.info.flag;
			}
			return -1;
		}
		return -1;
	}

	public final boolean isAltVariant() {
		return this.dataHeader != null && this.dataHeader.variant == 54;
	}

	public final boolean isBit3() {
		return this.dataHeader != null && this.dataHeader.bit3 == 1;
	}

	public final boolean isKind1() {
		return this.dataHeader != null && this.dataHeader.mode == 1;
	}

	public final int getMode() {
		return this.dataHeader.mode;
	}

	public final int getChannel() {
		return this.dataHeader.channel;
	}

	public final int getRawCode() {
		if (this.dataHeader != null) {
			return this.dataHeader.code;
		}
		return -1;
	}
}
