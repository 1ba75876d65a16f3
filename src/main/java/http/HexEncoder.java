package http;

/**
 * Lower-case hex of a byte array, as RFC 2617 writes digests.
 */
public final class HexEncoder
{
	public static byte[] encode(byte[] data)
	{
		byte[] out = new byte[data.length * 2];
		for (int i = 0; i < data.length; i++)
		{
			// The & 0x0f drops the sign bits that >> 4 copies in from a negative byte, so 0xA5
			// gives a then 5.
			out[2 * i] = (byte)"0123456789abcdef".charAt((data[i] >> 4) & 0x0f);
			out[2 * i + 1] = (byte)"0123456789abcdef".charAt(data[i] & 0x0f);
		}
		return out;
	}
}
