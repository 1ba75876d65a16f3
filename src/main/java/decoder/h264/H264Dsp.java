package decoder.h264;

/**
 * Residual reconstruction (ITU-T H.264 8.5) and deblocking filters (8.7) on char sample planes.
 */
final class H264Dsp {
	// clipTable[384 + v] = v clipped to 0..255
	static char[] clipTable;

	// macroblock raster position (x + 4 * y) of the 4x4 luma block to its decoding index
	private static final int[] rasterBlock = { 0, 1, 4, 5, 2, 3, 6, 7, 8, 9, 12, 13, 10, 11, 14, 15 };
	/**
	 * Shared scratch of addIdct4x4 and inverseHadamard4x4, so calls to them must not overlap.
	 */
	private static final int[] tmp = new int[16];

	static void initClipTable() {
		// Built once. It covers v from -384 to 639.
		if (clipTable == null) {
			clipTable = new char[1024];
			for (int i = 0; i < 1024; i++) {
				clipTable[i] = (char) MathUtil.max(0, MathUtil.min(255, i - 384));
			}
		}
	}

	private static char clip(int v) {
		return (char) (v < 0 ? 0 : v > 255 ? 255 : v);
	}

	static void clearCoeffs(short[] block) {
		for (int i = 0; i < block.length; i++) {
			block[i] = 0;
		}
	}

	// 8.5.12: inverse 4x4 transform of block[off..off+15] (raster order), added to the 4x4 samples at dst[pos]
	static void addIdct4x4(char[] dst, int pos, short[] block, int off, int stride) {
		int[] t = tmp;
		// Rows first, then columns. Halving d1 and d3 follows the 8.5.12 butterfly.
		for (int i = 0; i < 16; i += 4) {
			int d0 = block[off + i], d1 = block[off + i + 1], d2 = block[off + i + 2], d3 = block[off + i + 3];
			int e0 = d0 + d2, e1 = d0 - d2, e2 = (d1 >> 1) - d3, e3 = d1 + (d3 >> 1);
			t[i] = e0 + e3;
			t[i + 1] = e1 + e2;
			t[i + 2] = e1 - e2;
			t[i + 3] = e0 - e3;
		}
		for (int j = 0; j < 4; j++) {
			int f0 = t[j], f1 = t[4 + j], f2 = t[8 + j], f3 = t[12 + j];
			int g0 = f0 + f2, g1 = f0 - f2, g2 = (f1 >> 1) - f3, g3 = f1 + (f3 >> 1);
			int p = pos + j;
			// Adding 32 and shifting by 6 rounds: a column sum of 100 adds (100 + 32) >> 6 = 2.
			dst[p] = clip(dst[p] + ((g0 + g3 + 32) >> 6));
			p += stride;
			dst[p] = clip(dst[p] + ((g1 + g2 + 32) >> 6));
			p += stride;
			dst[p] = clip(dst[p] + ((g1 - g2 + 32) >> 6));
			p += stride;
			dst[p] = clip(dst[p] + ((g0 - g3 + 32) >> 6));
		}
	}

	// the transform of a block with only its DC coefficient: the same value on all 16 samples
	static void addDcOnly4x4(char[] dst, int pos, short[] block, int off, int stride) {
		// Same rounding as the full transform: a DC of 64 adds (64 + 32) >> 6 = 1 to each sample.
		int dc = (block[off] + 32) >> 6;
		for (int y = 0; y < 4; y++, pos += stride) {
			for (int x = 0; x < 4; x++) {
				dst[pos + x] = clip(dst[pos + x] + dc);
			}
		}
	}

	private static void hadamard4(int[] c, int i0, int step) {
		int e0 = c[i0] + c[i0 + step], e1 = c[i0] - c[i0 + step];
		int e2 = c[i0 + 2 * step] + c[i0 + 3 * step], e3 = c[i0 + 2 * step] - c[i0 + 3 * step];
		c[i0] = e0 + e2;
		c[i0 + step] = e0 - e2;
		c[i0 + 2 * step] = e1 - e3;
		c[i0 + 3 * step] = e1 + e3;
	}

	/**
	 * 8.5.10: Intra16x16 DC levels, held at block[16 * k] for block k, through the inverse Hadamard transform and
	 * scaled by qmul (LevelScale(qp % 6, 0, 0) << (qp / 6 + 2)).
	 */
	static void inverseHadamard4x4(short[] block, int qmul) {
		int[] c = tmp;
		for (int i = 0; i < 16; i++) {
			// Gathers the 16 DC levels into raster order, so both Hadamard passes work on rows and
			// columns.
			c[i] = block[16 * rasterBlock[i]];
		}
		for (int i = 0; i < 4; i++) {
			hadamard4(c, 4 * i, 1);
		}
		for (int i = 0; i < 4; i++) {
			hadamard4(c, i, 4);
		}
		for (int i = 0; i < 16; i++) {
			// Adding 128 and shifting by 8 rounds the scaled result, which is written back to each
			// block's DC slot.
			block[16 * rasterBlock[i]] = (short) ((c[i] * qmul + 128) >> 8);
		}
	}

	// 8.5.11: the 2x2 chroma DC levels at block[off], [off + 16], [off + 32], [off + 48]
	static void inverseHadamard4(short[] block, int off, int qmul) {
		int c0 = block[off], c1 = block[off + 16], c2 = block[off + 32], c3 = block[off + 48];
		int e0 = c0 + c1, e1 = c0 - c1, e2 = c2 + c3, e3 = c2 - c3;
		// Unlike the 4x4 case there is no rounding term; each value is simply shifted down by 7.
		block[off] = (short) (((e0 + e2) * qmul) >> 7);
		block[off + 16] = (short) (((e1 + e3) * qmul) >> 7);
		block[off + 32] = (short) (((e0 - e2) * qmul) >> 7);
		block[off + 48] = (short) (((e1 - e3) * qmul) >> 7);
	}

	/**
	 * 8.7.2.3 for bS < 4 on 16 luma lines across an edge: p samples at pix[pos - k * xstep], q at pix[pos + k * xstep],
	 * the next line ystep further; tc0[i] covers lines 4i..4i+3, a negative value skips them.
	 */
	private static void filterLuma(char[] pix, int pos, int xstep, int ystep, int alpha, int beta, int[] tc0) {
		for (int i = 0; i < 16; i++, pos += ystep) {
			// One tc0 entry serves each group of four lines.
			int tc = tc0[i >> 2];
			if (tc < 0) {
				continue;
			}
			int p0 = pix[pos - xstep], p1 = pix[pos - 2 * xstep], p2 = pix[pos - 3 * xstep];
			int q0 = pix[pos], q1 = pix[pos + xstep], q2 = pix[pos + 2 * xstep];
			if (MathUtil.abs(p0 - q0) < alpha && MathUtil.abs(p1 - p0) < beta && MathUtil.abs(q1 - q0) < beta) {
				int t = tc;
				if (MathUtil.abs(p2 - p0) < beta) {
					// p1 and q1 are computed from the samples read before any write on this line.
					pix[pos - 2 * xstep] = (char) (p1 + clip3(tc, (p2 + ((p0 + q0 + 1) >> 1) - (p1 << 1)) >> 1));
					t++;
				}
				if (MathUtil.abs(q2 - q0) < beta) {
					pix[pos + xstep] = (char) (q1 + clip3(tc, (q2 + ((p0 + q0 + 1) >> 1) - (q1 << 1)) >> 1));
					t++;
				}
				// The p0/q0 delta is limited to plus or minus t, and the results are clipped to
				// 0..255.
				int delta = clip3(t, (((q0 - p0) << 2) + (p1 - q1) + 4) >> 3);
				pix[pos - xstep] = clip(p0 + delta);
				pix[pos] = clip(q0 - delta);
			}
		}
	}

	private static int clip3(int t, int v) {
		return v < -t ? -t : v > t ? t : v;
	}

	/**
	 * 8.7.2.3 / 8.7.2.4 on 8 chroma lines: bS < 4 when tc is given (tc[i] = tC0 + 1 for lines 2i, 2i+1, 0 skips
	 * them), else bS = 4.
	 */
	private static void filterChroma(char[] pix, int pos, int xstep, int ystep, int alpha, int beta, int[] tc) {
		for (int i = 0; i < 8; i++, pos += ystep) {
			int p0 = pix[pos - xstep], p1 = pix[pos - 2 * xstep];
			int q0 = pix[pos], q1 = pix[pos + xstep];
			// tc holds tC0 + 1, so 0 or less leaves that pair of lines alone. Lines that fail the
			// alpha/beta tests are also left alone.
			if (tc != null && tc[i >> 1] <= 0
							|| !(MathUtil.abs(p0 - q0) < alpha && MathUtil.abs(p1 - p0) < beta && MathUtil.abs(q1 - q0) < beta)) {
				continue;
			}
			if (tc != null) {
				int delta = clip3(tc[i >> 1], (((q0 - p0) << 2) + (p1 - q1) + 4) >> 3);
				pix[pos - xstep] = clip(p0 + delta);
				pix[pos] = clip(q0 - delta);
			} else {
				// bS 4 changes only p0 and q0 on chroma.
				pix[pos - xstep] = (char) ((2 * p1 + p0 + q1 + 2) >> 2);
				pix[pos] = (char) ((2 * q1 + q0 + p1 + 2) >> 2);
			}
		}
	}

	// vertical edge at pix[pos], lines stride apart
	static void deblockLumaV(char[] pix, int pos, int stride, int alpha, int beta, int[] tc0) {
		filterLuma(pix, pos, 1, stride, alpha, beta, tc0);
	}

	// horizontal edge at pix[pos], samples stride apart across it
	static void deblockLumaH(char[] pix, int pos, int stride, int alpha, int beta, int[] tc0) {
		filterLuma(pix, pos, stride, 1, alpha, beta, tc0);
	}

	static void deblockChromaBsV(char[] pix, int pos, int stride, int alpha, int beta, int[] tc) {
		filterChroma(pix, pos, 1, stride, alpha, beta, tc);
	}

	static void deblockChromaBsH(char[] pix, int pos, int stride, int alpha, int beta, int[] tc) {
		filterChroma(pix, pos, stride, 1, alpha, beta, tc);
	}

	static void deblockChromaV(char[] pix, int pos, int stride, int alpha, int beta) {
		filterChroma(pix, pos, 1, stride, alpha, beta, null);
	}

	static void deblockChromaH(char[] pix, int pos, int stride, int alpha, int beta) {
		filterChroma(pix, pos, stride, 1, alpha, beta, null);
	}
}
