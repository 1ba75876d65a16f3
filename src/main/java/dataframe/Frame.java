/*
 * Frame image made of a Packet header followed by an encoded body. parseBody starts the Encoding
 * at the packet's total size, copies the bytes after the encoding header into decoded, and takes
 * format from the encoding mode. getStatus gives 1 when the header or body is missing or the
 * length is out of range, 2 when nothing was decoded, and 0 otherwise.
 */
package dataframe;

public final class Frame extends BaseImage
{
	public Packet header;
	public Encoding body;

	public Frame(final byte[] data) {
		super(data);
		this.header = null;
		this.body = null;
		this.header = new Packet(data, 0, true);
		this.parseBody(this.header, data);
	}

	public Frame(final Packet packet, final byte[] data) {
		super(data);
		this.header = null;
		this.body = null;
		this.header = packet;
		this.parseBody(this.header, data);
	}

	private void parseBody(final Packet packet, final byte[] data) {
		if (packet.isNullRecord()) {
			this.body = null;
			this.decoded = null;
			return;
		}
		final int offset = packet.getTotalSize();
		// Without bit3, Encoding reads up to byte 28 of the body, so 32 bytes must remain; for
		// example, offset 32 with a 64-byte buffer just passes.
		if (offset < Packet.baseSize || offset > data.length || (!packet.isBit3() && data.length - offset < 32)) {
			this.body = null;
			this.decoded = null;
			return;
		}
		final Encoding encoding = new Encoding(data, offset, packet.isBit3(), packet.isAltVariant(), packet.isKind1());
		final int decodeOffset = offset + encoding.getHeaderSize();
		final int len = data.length - decodeOffset;
		if (len < 0) {
			this.body = null;
			this.decoded = null;
			return;
		}
		this.body = encoding;
		this.format = this.body.getMode();
		this.decoded = new byte[len];
		System.arraycopy(data, decodeOffset, this.decoded, 0, len);
	}

	public final int getStatus() {
		if (this.header == null || this.body == null) {
			return 1;
		}
		if (!this.header.isLengthValid()) {
			return 1;
		}
		if (this.decoded == null) {
			return 2;
		}
		return 0;
	}

	public final long getTimestamp() {
		if (this.header != null) {
			// Scaled by 1000 so it can be compared with millisecond timestamps such as JpegData's.
			return this.header.getTimestamp() * 1000L;
		}
		return 0L;
	}

	public final int getCode() {
		if (this.header != null) {
			return this.header.getVersion();
		}
		return -1;
	}
}
