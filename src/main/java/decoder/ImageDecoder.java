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

	public static void decodeBytes(final byte[] luma, final byte[] chromaU, final byte[] chromaV, final int lumaStride, final int chromaUStride, final int chromaVStride, final boolean skipEnabled, final Point roi) {
		mode = 0;
		YuvImageConverter.setFrame(luma, chromaU, chromaV, lumaStride, chromaUStride, chromaVStride, skipEnabled, roi);
	}

	public static void decodeChars(final char[] luma, final char[] chromaU, final char[] chromaV, final int lumaStride, final int chromaUStride, final int chromaVStride, final boolean skipEnabled, final Point roi) {
		mode = 1;
		YuvToRgb.configure(luma, chromaU, chromaV, lumaStride, chromaUStride, chromaVStride, skipEnabled, roi);
	}

	public static Image getImage() {
		switch (mode) {
			case 0: {
				return YuvImageConverter.convert();
			}
			case 1: {
				return YuvToRgb.toImage();
			}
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
