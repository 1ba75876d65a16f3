/*
 * Treats the raw bytes as already decoded and marks format 13 when they start with the JPEG
 * start-of-image marker 0xFF 0xD8. Timestamp is the construction time in milliseconds; status is 0
 * for JPEG, 1 for other bytes and 2 for null.
 */
package dataframe;

public final class JpegData extends BaseImage
{
	private long startTime;

	public JpegData(final byte[] data) {
		super(data);
		this.startTime = System.currentTimeMillis();
		this.decoded = this.data;
		if (this.data != null && this.data.length > 1 && (this.data[0] & 0xFF) == 0xFF && (this.data[1] & 0xFF) == 0xD8) {
			this.format = 13;
		}
		else {
			this.format = 0;
		}
	}

	public final int getStatus() {
		if (this.data == null) {
			return 2;
		}
		if (this.format == 13) {
			return 0;
		}
		return 1;
	}

	public final long getTimestamp() {
		return this.startTime;
	}

	public final int getCode() {
		return -1;
	}
}
