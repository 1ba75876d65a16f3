package decoder.h264;

/**
 * Picture parameter set values the decoder uses.
 */
final class PictureParams {
	int spsId, picOrderPresent, sliceGroupCount;
	int picInitQp, chromaQpOffset;
	int deblockingControl, constrainedIntra, redundantPicCntPresent;
}
