/*
 * Computes a 16-byte MD5 digest incrementally. update packs input bytes little-endian into 32-bit
 * words, buffering up to three bytes of a partial word, and every sixteenth word (64 bytes)
 * triggers transformBlock to mix the block into the four state words. digest pads the input,
 * appends its bit length, runs the last block, writes the state as 16 bytes and resets. This lets
 * one instance hash several messages in turn, as DigestAuth does.
 */
package http;

public final class Md5Engine
{
    /**
     * Holds up to three bytes of an unfinished word. bufferIndex counts them and is 0 at every
     * word boundary.
     */
    private byte[] buffer = new byte[4];
    private int bufferIndex = 0;
    /**
     * Total input bytes, counted on both the byte path and the whole-word path of update.
     */
    private long byteCount;
    private int stateA;
    private int stateB;
    private int stateC;
    private int stateD;
    private int wordIndex;
    /**
     * The current 64-byte block as 16 words. wordIndex is the next free slot, and a full block is
     * processed and cleared at once.
     */
    private int[] words = new int[16];

    public Md5Engine()
    {
        reset();
    }

    public static int getDigestSize()
    {
        return 16;
    }

    private void addWord(byte[] buffer, int bufOff)
    {
        // Little-endian packing: the bytes 01 02 03 04 become the word 0x04030201.
        int next = buffer[bufOff] & 0xff
					| (buffer[bufOff + 1] & 0xff) << 8
					| (buffer[bufOff + 2] & 0xff) << 16
					| (buffer[bufOff + 3] & 0xff) << 24;
        words[wordIndex++] = next;
        if (wordIndex == 16)
        {
            transformBlock();
        }
    }

    private void appendLength(long bitLength)
    {
        // 56 input bytes reach this point with 15 words used after padding. That leaves no room
        // for the two length words, so the block is processed first and the length goes into a
        // fresh, zeroed block.
        if (wordIndex > 14)
        {
            transformBlock();
        }
        words[14] = (int)(bitLength & 0xffffffffL);
        words[15] = (int)(bitLength >>> 32);
    }

    private static void writeIntLittleEndian(int value, byte[] buffer, int bufOff)
    {
        buffer[bufOff] = (byte)value;
        buffer[bufOff + 1] = (byte)(value >>> 8);
        buffer[bufOff + 2] = (byte)(value >>> 16);
        buffer[bufOff + 3] = (byte)(value >>> 24);
    }

    public final int digest(byte[] outBuf, int outOff)
    {
        // outBuf needs 16 bytes from outOff. The reset afterwards makes the next update start a
        // new message.
        finish();
        writeIntLittleEndian(stateA, outBuf, outOff);
        writeIntLittleEndian(stateB, outBuf, outOff + 4);
        writeIntLittleEndian(stateC, outBuf, outOff + 8);
        writeIntLittleEndian(stateD, outBuf, outOff + 12);
        reset();
        return 16;
    }

    private void reset()
    {
        byteCount = 0L;
        bufferIndex = 0;
        for (int i = 0; i < buffer.length; i++)
        {
            buffer[i] = 0;
        }
        stateA = 1732584193;
        stateB = -271733879;
        stateC = -1732584194;
        stateD = 271733878;
        wordIndex = 0;
        for (int i = 0; i != words.length; i++)
        {
            words[i] = 0;
        }
    }

    private static int rotateLeft(int x, int n)
    {
        // The shift amounts used here run from 4 to 23, so both shifts stay within 1..31.
        return x << n | x >>> 32 - n;
    }

    private static int roundF(int a, int b, int c, int d, int x, int s, int ac)
    {
        return rotateLeft(a + (b & c | ~b & d) + x + ac, s) + b;
    }

    private static int roundG(int a, int b, int c, int d, int x, int s, int ac)
    {
        return rotateLeft(a + (b & d | c & ~d) + x + ac, s) + b;
    }

    private static int roundH(int a, int b, int c, int d, int x, int s, int ac)
    {
        return rotateLeft(a + (b ^ c ^ d) + x + ac, s) + b;
    }

    private static int roundI(int a, int b, int c, int d, int x, int s, int ac)
    {
        return rotateLeft(a + (c ^ (b | ~d)) + x + ac, s) + b;
    }

    private void transformBlock()
    {
        int a = stateA;
        int b = stateB;
        int c = stateC;
        int d = stateD;
        // There are four groups of 16 steps, one per helper, each reading the words in its own
        // order with its own shifts. a, b, c and d swap roles on every step.
        a = roundF(a, b, c, d, words[0], 7, -680876936);
        d = roundF(d, a, b, c, words[1], 12, -389564586);
        c = roundF(c, d, a, b, words[2], 17, 606105819);
        b = roundF(b, c, d, a, words[3], 22, -1044525330);
        a = roundF(a, b, c, d, words[4], 7, -176418897);
        d = roundF(d, a, b, c, words[5], 12, 1200080426);
        c = roundF(c, d, a, b, words[6], 17, -1473231341);
        b = roundF(b, c, d, a, words[7], 22, -45705983);
        a = roundF(a, b, c, d, words[8], 7, 1770035416);
        d = roundF(d, a, b, c, words[9], 12, -1958414417);
        c = roundF(c, d, a, b, words[10], 17, -42063);
        b = roundF(b, c, d, a, words[11], 22, -1990404162);
        a = roundF(a, b, c, d, words[12], 7, 1804603682);
        d = roundF(d, a, b, c, words[13], 12, -40341101);
        c = roundF(c, d, a, b, words[14], 17, -1502002290);
        b = roundF(b, c, d, a, words[15], 22, 1236535329);
        a = roundG(a, b, c, d, words[1], 5, -165796510);
        d = roundG(d, a, b, c, words[6], 9, -1069501632);
        c = roundG(c, d, a, b, words[11], 14, 643717713);
        b = roundG(b, c, d, a, words[0], 20, -373897302);
        a = roundG(a, b, c, d, words[5], 5, -701558691);
        d = roundG(d, a, b, c, words[10], 9, 38016083);
        c = roundG(c, d, a, b, words[15], 14, -660478335);
        b = roundG(b, c, d, a, words[4], 20, -405537848);
        a = roundG(a, b, c, d, words[9], 5, 568446438);
        d = roundG(d, a, b, c, words[14], 9, -1019803690);
        c = roundG(c, d, a, b, words[3], 14, -187363961);
        b = roundG(b, c, d, a, words[8], 20, 1163531501);
        a = roundG(a, b, c, d, words[13], 5, -1444681467);
        d = roundG(d, a, b, c, words[2], 9, -51403784);
        c = roundG(c, d, a, b, words[7], 14, 1735328473);
        b = roundG(b, c, d, a, words[12], 20, -1926607734);
        a = roundH(a, b, c, d, words[5], 4, -378558);
        d = roundH(d, a, b, c, words[8], 11, -2022574463);
        c = roundH(c, d, a, b, words[11], 16, 1839030562);
        b = roundH(b, c, d, a, words[14], 23, -35309556);
        a = roundH(a, b, c, d, words[1], 4, -1530992060);
        d = roundH(d, a, b, c, words[4], 11, 1272893353);
        c = roundH(c, d, a, b, words[7], 16, -155497632);
        b = roundH(b, c, d, a, words[10], 23, -1094730640);
        a = roundH(a, b, c, d, words[13], 4, 681279174);
        d = roundH(d, a, b, c, words[0], 11, -358537222);
        c = roundH(c, d, a, b, words[3], 16, -722521979);
        b = roundH(b, c, d, a, words[6], 23, 76029189);
        a = roundH(a, b, c, d, words[9], 4, -640364487);
        d = roundH(d, a, b, c, words[12], 11, -421815835);
        c = roundH(c, d, a, b, words[15], 16, 530742520);
        b = roundH(b, c, d, a, words[2], 23, -995338651);
        a = roundI(a, b, c, d, words[0], 6, -198630844);
        d = roundI(d, a, b, c, words[7], 10, 1126891415);
        c = roundI(c, d, a, b, words[14], 15, -1416354905);
        b = roundI(b, c, d, a, words[5], 21, -57434055);
        a = roundI(a, b, c, d, words[12], 6, 1700485571);
        d = roundI(d, a, b, c, words[3], 10, -1894986606);
        c = roundI(c, d, a, b, words[10], 15, -1051523);
        b = roundI(b, c, d, a, words[1], 21, -2054922799);
        a = roundI(a, b, c, d, words[8], 6, 1873313359);
        d = roundI(d, a, b, c, words[15], 10, -30611744);
        c = roundI(c, d, a, b, words[6], 15, -1560198380);
        b = roundI(b, c, d, a, words[13], 21, 1309151649);
        a = roundI(a, b, c, d, words[4], 6, -145523070);
        d = roundI(d, a, b, c, words[11], 10, -1120210379);
        c = roundI(c, d, a, b, words[2], 15, 718787259);
        b = roundI(b, c, d, a, words[9], 21, -343485551);
        // Adding to the state rather than replacing it chains each block onto the ones before.
        stateA += a;
        stateB += b;
        stateC += c;
        stateD += d;
        wordIndex = 0;
        // Clearing is required: finish pads only to the end of the current word and relies on the
        // rest of the block being zero.
        for (int i = 0; i != words.length; i++)
        {
            words[i] = 0;
        }
    }

    private void updateByte(byte in)
    {
        buffer[bufferIndex++] = in;
        if (bufferIndex == buffer.length)
        {
            addWord(buffer, 0);
            bufferIndex = 0;
        }
        byteCount += 1L;
    }

    public final void update(byte[] buffer, int offset, int length)
    {
        // update works in three phases: it completes a partial word, copies whole words from the
        // input, then buffers the leftover bytes. With nothing buffered, 10 bytes become 2 words
        // plus 2 buffered bytes. Because the test is >, a final exact word still goes through
        // updateByte.
        while (bufferIndex != 0 && length > 0)
        {
            updateByte(buffer[offset]);
            offset++;
            length--;
        }
        while (length > this.buffer.length)
        {
            addWord(buffer, offset);
            offset += this.buffer.length;
            length -= this.buffer.length;
            byteCount += this.buffer.length;
        }
        while (length > 0)
        {
            updateByte(buffer[offset]);
            offset++;
            length--;
        }
    }

    private void finish()
    {
        // The length is taken before padding, because updateByte also counts the padding bytes.
        // For 3 input bytes, bitLength is 24 and the 0x80 byte (-128) completes the first word.
        // Words 14 and 15 then get 24 and 0, and one block is processed.
        long bitLength = byteCount << 3;
        updateByte((byte)-128);
        while (bufferIndex != 0)
        {
            updateByte((byte)0);
        }
        appendLength(bitLength);
        transformBlock();
    }
}
