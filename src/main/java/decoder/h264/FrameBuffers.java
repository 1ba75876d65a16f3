package decoder.h264;

/**
 * The decoded Y, Cb and Cr planes (stride 16 and 8 samples per macroblock column) and the per-macroblock type and qp
 * buffers.
 */
final class FrameBuffers {
	static char[] lumaBuffer, chromaUBuffer, chromaVBuffer;
	// macroblock types, indexed by mbTypeOffset + mb_xy so the row above the picture stays in range
	static int[] mbTypes;
	static int mbTypeOffset;
	// macroblock qp, indexed by mb_xy
	static byte[] mbQp;

	static void configure(PictureState p) {
		// Strides are in samples: 16 luma and 8 chroma per macroblock column.
		p.lumaStride = 16 * p.mbWidth;
		p.chromaStride = 8 * p.mbWidth;
		int lumaSize = p.lumaStride * 16 * p.mbHeight;
		if (lumaBuffer == null || lumaBuffer.length != lumaSize) {
			lumaBuffer = new char[lumaSize];
			// 4:2:0 layout: each chroma plane is a quarter of the luma size.
			chromaUBuffer = new char[lumaSize / 4];
			chromaVBuffer = new char[lumaSize / 4];
		}
		// The extra row plus one lets mb_xy - mbStride - 1 reach index 0 for the first macroblock.
		mbTypeOffset = p.mbStride + 1;
		int mbSize = p.mbStride * (p.mbHeight + 1);
		// Buffers are reallocated only on a size change. Reused buffers keep their old contents.
		if (mbQp == null || mbQp.length != mbSize) {
			mbTypes = new int[mbTypeOffset + mbSize];
			mbQp = new byte[mbSize];
		}
	}

	static void release() {
		lumaBuffer = chromaUBuffer = chromaVBuffer = null;
		mbTypes = null;
		mbQp = null;
	}
}
