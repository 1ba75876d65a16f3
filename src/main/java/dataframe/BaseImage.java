/*
 * Abstract holder for a raw byte buffer, its decoded payload and a numeric format code. Subclasses
 * fill in decoded and format, and supply the status, timestamp and code.
 */
package dataframe;

public abstract class BaseImage
{
	protected byte[] data;
	protected byte[] decoded;
	public int format;

	public BaseImage() {
		this.data = null;
		this.decoded = null;
		this.format = 0;
	}

	public BaseImage(final byte[] data) {
		this.data = null;
		this.decoded = null;
		this.format = 0;
		this.data = data;
	}

	public final byte[] getDecoded() {
		return this.decoded;
	}

	public final byte[] getData() {
		return this.data;
	}

	public abstract int getStatus();

	public abstract long getTimestamp();

	public abstract int getCode();

	/**
	 * Two images match when format and timestamp are equal; a null argument gives false.
	 */
	public final boolean isSameAs(final BaseImage image) {
		return image != null && (this.format == image.format && this.getTimestamp() == image.getTimestamp());
	}
}
