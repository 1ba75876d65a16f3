package decoder.h264;

/**
 * Sequence parameter set values the decoder uses.
 */
final class SequenceParams {
	int log2MaxFrameNum, pocType, log2MaxPocLsb;
	int widthMbs, heightMbs, frameMbsOnly, mbAff;
	int cropLeft, cropRight, cropTop, cropBottom;
	int bitstreamRestriction, maxRefFrames;
}
