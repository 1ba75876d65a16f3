/*
 * Builds the 40-byte little-endian info header of a 24-bit uncompressed BMP, with width, height
 * and imageSize open for callers to set before toBytes.
 */
package save;

public final class BmpInfoHeader
{
	private int headerSize;
	public int width;
	public int height;
	private int planes;
	private int bitCount;
	private int compression;
	public int imageSize;
	private int xPelsPerMeter;
	private int yPelsPerMeter;
	private int clrUsed;
	private int clrImportant;
	private byte[] buffer;
	private int offset;

	public BmpInfoHeader()
	{
		headerSize = 40;
		width = 0;
		height = 0;
		planes = 1;
		bitCount = 24;
		compression = 0;
		imageSize = 0x30000;
		xPelsPerMeter = 0;
		yPelsPerMeter = 0;
		clrUsed = 0;
		clrImportant = 0;
		buffer = new byte[40];
		offset = 0;
	}

	/**
	 * The fields take 4+4+4+2+2+6*4 = 40 bytes, exactly filling buffer; offset keeps advancing
	 * from call to call, so each instance serializes once.
	 */
	public final byte[] toBytes()
	{
		writeInt(headerSize);
		writeInt(width);
		writeInt(height);
		writeShort(planes);
		writeShort(bitCount);
		writeInt(compression);
		writeInt(imageSize);
		writeInt(xPelsPerMeter);
		writeInt(yPelsPerMeter);
		writeInt(clrUsed);
		writeInt(clrImportant);
		return buffer;
	}

	private void writeInt(int i)
	{
		// Lowest byte first: 0x12345678 is stored as 78 56 34 12.
		buffer[offset + 0] = (byte)(i & 0xff);
		buffer[offset + 1] = (byte)(i >> 8 & 0xff);
		buffer[offset + 2] = (byte)(i >> 16 & 0xff);
		buffer[offset + 3] = (byte)(i >> 24 & 0xff);
		offset += 4;
	}

	private void writeShort(int i)
	{
		buffer[offset + 0] = (byte)(i & 0xff);
		buffer[offset + 1] = (byte)(i >> 8 & 0xff);
		offset += 2;
	}
}
