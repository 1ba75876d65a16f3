/*
 * Static front end that records which converter last received a frame and routes getImage to it:
 * decodeBytes selects mode 0 and decodeChars mode 1. reset releases all three converters and
 * returns to -1, where getImage prints a message and returns null.
 */
package decoder;

import javax.microedition.lcdui.Image;
import sys.Point;

public final class ImageDecoder
{
	private static int mode = -1;

	public static void reset() {
		YuvImageConverter.release();
		YuvToRgb.release();
		YuvFrameDecoder.release();
		mode = -1;
	}

	public static void decodeBytes(final byte[] luma, final byte[] chromaU, final byte[] chromaV, final int width, final int height, final int renderMode, final boolean interlaced, final Point outputSize) {
		mode = 0;
		YuvImageConverter.setFrame(luma, chromaU, chromaV, width, height, renderMode, interlaced, outputSize);
	}

	public static void decodeChars(final char[] luma, final char[] chromaU, final char[] chromaV, final int width, final int height, final int renderMode, final boolean interlaced, final Point outputSize) {
		mode = 1;
		YuvToRgb.configure(luma, chromaU, chromaV, width, height, renderMode, interlaced, outputSize);
	}

	public static Image getImage() {
		switch (mode) {
			case 0: {
				return YuvImageConverter.convert();
			}
			case 1: {
				return YuvToRgb.toImage();
			}
			// Mode 2 reads from YuvFrameDecoder, but no method in this class assigns the value 2.
			case 2: {
				return YuvFrameDecoder.getImage();
			}
			default: {
				System.out.println("not supported!!!");
				return null;
			}
		}
	}
}
