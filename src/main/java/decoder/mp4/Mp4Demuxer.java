/*
 * Resets a buffer by copying 384 entries from ClampTable.zeroBlocks.
 */
package decoder.mp4;

public final class Mp4Demuxer
extends BlockDecoder {
    @Override
    protected final void clearBlock(short[] blockData) {
        System.arraycopy(ClampTable.zeroBlocks, 0, blockData, 0, 384);
    }
}
