package decoder.mp4;

/**
 * Shared decoder state: the read position of BitReader, the VOL/VOP header values and the
 * per-macroblock values.
 */
public final class BitPosition {
	// read position: bit 0..7 within byte byteIndex
	public static int bitIndex, byteIndex;
	// VOL
	public static int objectIdentifierFlag, versionId, aspectRatioInfo, volControlFlag, vbvParametersFlag, shape, timeScale, fixedRateFlag;
	public static int width, height, interlaced, spriteEnable, not8BitFlag, quantPrecision, quantType;
	public static int intraMatrixFlag, interMatrixFlag, complexityDisable, partitionFlag, newpredEnable;
	public static int reducedResolutionEnable, scalabilityFlag, timeIncrementBits;
	// VOP and video packet header
	public static int vopCodingType, moduloTimeBase, vopCoded, vopIdBits, vopIdForPredictionFlag, constantAlphaFlag;
	public static int intraDcVlcThreshold, alternateScan, quantiser, vopIdPredictionFlag;
	// macroblock
	public static int mbWidth, mbHeight, mbX, mbY, mcbpc, macroblockType, cbpc, cbpy, cbp;
	public static int acPredFlag, dquantIndex, fieldDct, dcScaler;
}
