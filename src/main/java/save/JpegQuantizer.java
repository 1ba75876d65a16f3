/*
 * Prepares JPEG-style quantization for 8x8 blocks: the constructor scales a luminance and a
 * chrominance table by a quality value, forwardDct transforms a block of pixels, and quantize
 * divides each coefficient by the matching table entry. forwardDct leaves its output scaled, and
 * the reciprocal tables in scaleTables carry that scale too, so quantize needs one multiply per
 * coefficient. Index 0 of quantTables and scaleTables holds the luminance arrays and index 1 the
 * chrominance arrays, matching the table argument of quantize.
 */
package save;

public final class JpegQuantizer
{
	public int blockSize;
	public Object[] quantTables;
	public Object[] scaleTables;
	public int[] lumaQuant;

	public double[] lumaScale;

	public int[] chromaQuant;
	public double[] chromaScale;

	public JpegQuantizer(int quality)
	{
		blockSize = 8;
		quantTables = new Object[2];
		scaleTables = new Object[2];
		lumaQuant = new int[blockSize * blockSize];
		lumaScale = new double[blockSize * blockSize];
		chromaQuant = new int[blockSize * blockSize];
		chromaScale = new double[blockSize * blockSize];
		// Entry k is cos(k·π/16)·√2 for k from 1 to 7 and 1 for k = 0; forwardDct leaves
		// coefficient (row, col) multiplied by the two matching factors and by 8.
		double scaleFactors[] = {
				1.0D, 1.387039845D, 1.306562965D, 1.175875602D, 1.0D, 
				0.785694958D, 0.5411961D, 0.275899379D
		};
		int scale = quality;
		if(scale <= 0)
			scale = 1;
		if(scale > 100)
			scale = 100;
		// Quality below 50 gives 5000/quality and the rest 200 - 2*quality, a percentage applied
		// to the base tables: 25 gives 200, 50 gives 100 and 75 gives 50; qualities outside 1..100
		// are clamped first.
		scale = scale < 50 ? 5000 / scale : 200 - scale * 2;
		lumaQuant[0] = 16;
		lumaQuant[1] = 11;
		lumaQuant[2] = 10;
		lumaQuant[3] = 16;
		lumaQuant[4] = 24;
		lumaQuant[5] = 40;
		lumaQuant[6] = 51;
		lumaQuant[7] = 61;
		lumaQuant[8] = 12;
		lumaQuant[9] = 12;
		lumaQuant[10] = 14;
		lumaQuant[11] = 19;
		lumaQuant[12] = 26;
		lumaQuant[13] = 58;
		lumaQuant[14] = 60;
		lumaQuant[15] = 55;
		lumaQuant[16] = 14;
		lumaQuant[17] = 13;
		lumaQuant[18] = 16;
		lumaQuant[19] = 24;
		lumaQuant[20] = 40;
		lumaQuant[21] = 57;
		lumaQuant[22] = 69;
		lumaQuant[23] = 56;
		lumaQuant[24] = 14;
		lumaQuant[25] = 17;
		lumaQuant[26] = 22;
		lumaQuant[27] = 29;
		lumaQuant[28] = 51;
		lumaQuant[29] = 87;
		lumaQuant[30] = 80;
		lumaQuant[31] = 62;
		lumaQuant[32] = 18;
		lumaQuant[33] = 22;
		lumaQuant[34] = 37;
		lumaQuant[35] = 56;
		lumaQuant[36] = 68;
		lumaQuant[37] = 109;
		lumaQuant[38] = 103;
		lumaQuant[39] = 77;
		lumaQuant[40] = 24;
		lumaQuant[41] = 35;
		lumaQuant[42] = 55;
		lumaQuant[43] = 64;
		lumaQuant[44] = 81;
		lumaQuant[45] = 104;
		lumaQuant[46] = 113;
		lumaQuant[47] = 92;
		lumaQuant[48] = 49;
		lumaQuant[49] = 64;
		lumaQuant[50] = 78;
		lumaQuant[51] = 87;
		lumaQuant[52] = 103;
		lumaQuant[53] = 121;
		lumaQuant[54] = 120;
		lumaQuant[55] = 101;
		lumaQuant[56] = 72;
		lumaQuant[57] = 92;
		lumaQuant[58] = 95;
		lumaQuant[59] = 98;
		lumaQuant[60] = 112;
		lumaQuant[61] = 100;
		lumaQuant[62] = 103;
		lumaQuant[63] = 99;
		for(int idx = 0; idx < 64; idx++)
		{
			int q;
			// Rounds to the nearest integer and keeps each entry within 1..255: at quality 75 the
			// first entry becomes (16*50+50)/100 = 8, and at quality 1 (scale 5000) it would be
			// 800 and is capped at 255.
			if((q = (lumaQuant[idx] * scale + 50) / 100) <= 0)
				q = 1;
			if(q > 255)
				q = 255;
			lumaQuant[idx] = q;
		}

		int lumaIdx = 0;
		for(int row = 0; row < 8; row++)
		{
			for(int col = 0; col < 8; col++)
			{
				// Stores the reciprocal of the quantizer times the DCT scale, so quantize
				// multiplies instead of dividing; at quality 50 the first entry is 1/(16*1*1*8) =
				// 1/128.
				lumaScale[lumaIdx] = 1.0D / (((double)lumaQuant[lumaIdx] * scaleFactors[row] * scaleFactors[col]) * 8D);
				lumaIdx++;
			}

		}

		chromaQuant[0] = 17;
		chromaQuant[1] = 18;
		chromaQuant[2] = 24;
		chromaQuant[3] = 47;
		chromaQuant[4] = 99;
		chromaQuant[5] = 99;
		chromaQuant[6] = 99;
		chromaQuant[7] = 99;
		chromaQuant[8] = 18;
		chromaQuant[9] = 21;
		chromaQuant[10] = 26;
		chromaQuant[11] = 66;
		chromaQuant[12] = 99;
		chromaQuant[13] = 99;
		chromaQuant[14] = 99;
		chromaQuant[15] = 99;
		chromaQuant[16] = 24;
		chromaQuant[17] = 26;
		chromaQuant[18] = 56;
		chromaQuant[19] = 99;
		chromaQuant[20] = 99;
		chromaQuant[21] = 99;
		chromaQuant[22] = 99;
		chromaQuant[23] = 99;
		chromaQuant[24] = 47;
		chromaQuant[25] = 66;
		chromaQuant[26] = 99;
		chromaQuant[27] = 99;
		chromaQuant[28] = 99;
		chromaQuant[29] = 99;
		chromaQuant[30] = 99;
		chromaQuant[31] = 99;
		chromaQuant[32] = 99;
		chromaQuant[33] = 99;
		chromaQuant[34] = 99;
		chromaQuant[35] = 99;
		chromaQuant[36] = 99;
		chromaQuant[37] = 99;
		chromaQuant[38] = 99;
		chromaQuant[39] = 99;
		chromaQuant[40] = 99;
		chromaQuant[41] = 99;
		chromaQuant[42] = 99;
		chromaQuant[43] = 99;
		chromaQuant[44] = 99;
		chromaQuant[45] = 99;
		chromaQuant[46] = 99;
		chromaQuant[47] = 99;
		chromaQuant[48] = 99;
		chromaQuant[49] = 99;
		chromaQuant[50] = 99;
		chromaQuant[51] = 99;
		chromaQuant[52] = 99;
		chromaQuant[53] = 99;
		chromaQuant[54] = 99;
		chromaQuant[55] = 99;
		chromaQuant[56] = 99;
		chromaQuant[57] = 99;
		chromaQuant[58] = 99;
		chromaQuant[59] = 99;
		chromaQuant[60] = 99;
		chromaQuant[61] = 99;
		chromaQuant[62] = 99;
		chromaQuant[63] = 99;
		for(int idx = 0; idx < 64; idx++)
		{
			int q;
			// Same rounding and 1..255 limits as the luminance table.
			if((q = (chromaQuant[idx] * scale + 50) / 100) <= 0)
				q = 1;
			if(q >= 255)
				q = 255;
			chromaQuant[idx] = q;
		}

		int chromaIdx = 0;
		for(int row = 0; row < 8; row++)
		{
			for(int col = 0; col < 8; col++)
			{
				chromaScale[chromaIdx] = 1.0D / (((double)chromaQuant[chromaIdx] * scaleFactors[row] * scaleFactors[col]) * 8D);
				chromaIdx++;
			}

		}

		quantTables[0] = lumaQuant;
		scaleTables[0] = lumaScale;
		quantTables[1] = chromaQuant;
		scaleTables[1] = chromaScale;

	}

	// 8x8 forward DCT: one pass over the rows, then one over the columns
	public final double[][] forwardDct(float[][] pixels)
	{
		// Copies the block with 128 subtracted, so pixel values 0..255 become -128..127; pixels
		// must be at least 8x8.
		double coeffs[][] = new double[blockSize][blockSize];
		for(int i = 0; i < 8; i++)
		{
			for(int k = 0; k < 8; k++)
				coeffs[i][k] = pixels[i][k] - 128D;
		}

		// Row pass: butterflies on each row's pairs (0,7), (1,6), (2,5) and (3,4) split even and
		// odd parts; 0.707106781 is cos(π/4).
		int n = 0;  
        while(n < 8){
			double sum07 = coeffs[n][0] + coeffs[n][7];
			double diff07 = coeffs[n][0] - coeffs[n][7];
			double sum16 = coeffs[n][1] + coeffs[n][6];
			double diff16 = coeffs[n][1] - coeffs[n][6];
			double sum25 = coeffs[n][2] + coeffs[n][5];
			double diff25 = coeffs[n][2] - coeffs[n][5];
			double sum34 = coeffs[n][3] + coeffs[n][4];
			double diff34 = coeffs[n][3] - coeffs[n][4];
			double evenA = sum07 + sum34;
			double evenB = sum07 - sum34;
			double evenC = sum16 + sum25;
			double evenD = sum16 - sum25;
			coeffs[n][0] = evenA + evenC;
			coeffs[n][4] = evenA - evenC;
			double evenRot = (evenD + evenB) * 0.707106781D;
			coeffs[n][2] = evenB + evenRot;
			coeffs[n][6] = evenB - evenRot;
			evenA = diff34 + diff25;
			evenC = diff25 + diff16;
			double oddC = diff16 + diff07;
			double rot = (evenA - oddC) * 0.382683433D;
			double oddA = 0.5411961D * evenA + rot;
			double oddB = 1.306562965D * oddC + rot;
			double mid = evenC * 0.707106781D;
			double sumOdd = diff07 + mid;
			double diffOdd = diff07 - mid;
			coeffs[n][5] = diffOdd + oddA;
			coeffs[n][3] = diffOdd - oddA;
			coeffs[n][1] = sumOdd + oddB;
			coeffs[n][7] = sumOdd - oddB;
			n++;
		}

		// Column pass with the same steps on each column, working in place on the row results.
		n = 0;
		while(n < 8){
			double sum07 = coeffs[0][n] + coeffs[7][n];
			double diff07 = coeffs[0][n] - coeffs[7][n];
			double sum16 = coeffs[1][n] + coeffs[6][n];
			double diff16 = coeffs[1][n] - coeffs[6][n];
			double sum25 = coeffs[2][n] + coeffs[5][n];
			double diff25 = coeffs[2][n] - coeffs[5][n];
			double sum34 = coeffs[3][n] + coeffs[4][n];
			double diff34 = coeffs[3][n] - coeffs[4][n];
			double evenA = sum07 + sum34;
			double evenB = sum07 - sum34;
			double evenC = sum16 + sum25;
			double evenD = sum16 - sum25;
			coeffs[0][n] = evenA + evenC;
			coeffs[4][n] = evenA - evenC;
			double evenRot = (evenD + evenB) * 0.707106781D;
			coeffs[2][n] = evenB + evenRot;
			coeffs[6][n] = evenB - evenRot;
			evenA = diff34 + diff25;
			evenC = diff25 + diff16;
			double oddC = diff16 + diff07;
			double rot = (evenA - oddC) * 0.382683433D;
			double oddA = 0.5411961D * evenA + rot;
			double oddB = 1.306562965D * oddC + rot;
			double mid = evenC * 0.707106781D;
			double sumOdd = diff07 + mid;
			double diffOdd = diff07 - mid;
			coeffs[5][n] = diffOdd + oddA;
			coeffs[3][n] = diffOdd - oddA;
			coeffs[1][n] = sumOdd + oddB;
			coeffs[7][n] = sumOdd - oddB;
			n++;
		}

		return coeffs;
	}

	public final int[] quantize(double coeffs[][], int table)
	{
		int result[] = new int[blockSize * blockSize];
		int idx = 0;
		for(int row = 0; row < 8; row++)
		{
			for(int col = 0; col < 8; col++)
			{
				// The (int) cast truncates toward zero. A flat block of value 200 shifts to 72,
				// its DC term becomes 64*72 = 4608, and with the quality-50 luminance table
				// 4608/128 gives 36; all other terms are 0. The result is in row-major order.
				result[idx] = (int)(coeffs[row][col] * ((double[])scaleTables[table])[idx]);
				idx++;
			}

		}

		return result;
	}
}
