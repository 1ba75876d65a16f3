package decoder.h264;

/**
 * Size and position of the picture being decoded: macroblock grid, plane strides, current macroblock and qp.
 */
final class PictureState {
	// set for a reference picture (nal_ref_idc != 0): the slice header carries dec_ref_pic_marking
	static PictureState current = new PictureState();

	boolean reference;
	boolean initialized;
	int mbWidth, mbHeight, mbStride, mbCount, lineCount;
	int widthPx, heightPx;
	int lumaStride, chromaStride;
	int mbX, mbY;
	/**
	 * Held as a byte, which fits qp 0..51.
	 */
	byte qp;
}
