/*
 * Holds per-slice decoding state for an H.264 decoder in instance fields, and keeps the tables all
 * instances share in static fields: dequantisation scales, 4x4 block pixel offsets, row offsets
 * and per-macroblock caches. Intra prediction goes through three dispatchers. Each maps a mode
 * number to a routine that writes predicted samples in place into a char buffer, reading the row
 * above (offset minus stride) and the column to the left (offset minus one). setBlockOffsets,
 * which fills the row-offset tables through setStrides, must run before any predictor, and
 * allocateBuffers must run before the per-macroblock arrays are used. reset drops those arrays and
 * clears every cache.
 */
package decoder.h264;

final public class DecoderState 
{
	PictureState 	pic;
	char sliceType;
	int qp,chromaQp;
	int qpDelta;
	public SequenceParams sps;
	public PictureParams 	pps;
	
	/**
	 * Indexed by qp 0..51 and coefficient position 0..15; every entry stays zero until
	 * initScaleTables runs.
	 */
	public static int[][] dequant = new int[52][16];
	
	public int mbX;
	
	// Pixel offsets of the 4x4 blocks, derived from MbTypeTable.blockScan
	public static int[] blockOffset = new int[48];
	
	public int mbY;
	public	int sliceCount,sliceIndex;
	public int chromaMode;
	public int dcOffset,acOffset;
	public int pitch = 0;
	public int refCount = 0;
	public int mvX,mvY,refIdx;
	public int leftAvail;
	
	/**
	 * Null until allocateBuffers runs and again after reset; it holds one extra row of macroblocks
	 * beyond the scan size.
	 */
	public static char[] sliceOfMb;
	/**
	 * Set to twice the macroblock width plus one whenever the buffers are reallocated.
	 */
	public static int sliceBase;
	
	// 8x8*6 coefficients
	public static short[] coeffs = new short[16*6*4];
	
	public int bAvail,cAvail;
	
	public static byte[] nzCounts = new byte[48];
	
	/**
	 * One 16-byte row per macroblock slot (mbStride times mbHeight+1); null until allocateBuffers
	 * runs.
	 */
	public static byte[][] savedNz;
	
	public int stride;
	public int width, height;
	
	public static byte[] intraModes = new byte[40];
	
	/**
	 * One 8-byte row per macroblock slot, sized and reset together with savedNz.
	 */
	public static byte[][] savedModes;
	
	public int mbIndex;
	public int nalUnitType, nalRefIdc, lastPpsId, frameNum, mbaffShift;
	public int pocLsb, pocMsb, prevPocLsb, prevPocMsb, deltaPocBottom, redundantPicCount;
	public int deblockMode, alphaOffset, betaOffset, intra16Mode, chromaPredMode;
	public int topMbIdx, topSamplesAvail, leftSamplesAvail, edgeMask;
	
	/**
	 * Two tables of lineCount rows with 32 chars each, reallocated only when the macroblock count
	 * grows.
	 */
	public static char[][][] edgeRows;
	
	public static char[] leftEdge = new char[35];
	
	/**
	 * Zero in all three caches means nothing is cached yet; reset restores that state so the next
	 * calls rebuild.
	 */
	private static int cachedStride0 = 0;
	private static int cachedStride1 = 0;
	private static int cachedSize = 0; 
	/**
	 * Entry i holds i times the stride for i = 0..16, so entry 16 points one row past a 16-row
	 * block.
	 */
	public static int[] lumaRowOffset = new int[17];
	public static int[] chromaRowOffset = new int[17];
	
	// Constructor
	public DecoderState()
	{
		sps = new SequenceParams();
		pps = new PictureParams();
	}
	
	/**
	 * Must run before dequant is read. Each qp row scales one row of levelScale, chosen by
	 * qpRemainder, by 16 and shifts it left by levelShift plus 2.
	 */
	public static void initScaleTables()
	{
		for (int qp = 0 ;qp<52;qp++) {
			byte i = MathUtil.qpRemainder[qp];
			int shift = MathUtil.levelShift[ qp ] + 2;
			// The column (k&1)+((k>>2)&1) is 0 for k=0, 1 for k=1 or k=4, and 2 for k=5, so
			// positions with the same parity pattern share one scale.
			for( int k = 0; k < 16; k++)
				dequant[qp][k] = (MbTypeTable.levelScale[i][(k & 1) + ((k >> 2) & 1)] * 16) << shift;
		}
	}
	
	/**
	 * Recomputes only when either stride differs from the cached pair. Each blockScan entry, taken
	 * relative to the first, splits into row = off>>3 and column = off&7. It becomes column*4 plus
	 * row times four lines; e.g. off 9 gives 4 + 4*lumaStride. Because the cache starts at zero, a
	 * first call with both strides zero leaves the table all zero.
	 */
	public static void setBlockOffsets(int lumaStride,int chromaStride)
	{
		if((cachedStride0 != lumaStride) || (cachedStride1 != chromaStride)) {
			int i;
			final int q0 = MbTypeTable.blockScan[0];
			int row,column,off0,off1;
			// One row of 4x4 blocks spans four luma lines; for example, stride 64 gives 256.
			final int ds0 = 4*lumaStride;
			final int ds1 = 8*lumaStride;
			final int ds2 = 4*chromaStride;
			final int ds3 = 8*chromaStride;
			for( i=0;i<16;i++ ){
				off0 = MbTypeTable.blockScan[i] - q0;
				row = (off0>>3);
				column = (off0&7);
				blockOffset[0 + i]  = column*4 + ds0*row;
				// Entries 24..39 repeat the luma layout with twice the row distance (8*lumaStride).
				blockOffset[24 + i] = column*4 + ds1*row;
			}
			 
			// Only the first four scan entries are used, which gives a 2x2 grid of 4x4 blocks. For
			// example, an entry 8 past the first (row 1, column 0) maps to 4*chromaStride.
			for( i=0;i<4;i++ ){
				off0 = MbTypeTable.blockScan[i] - q0;
				row = (off0>>3);
				column = (off0&7);
				off0 = column*4 + ds2*row;
				off1 = column*4 + ds3*row;
				// Entries 16..19 and 20..23 get identical offsets, and 40..43 and 44..47 get
				// identical offsets with the doubled row distance.
				blockOffset[20 + i] = off0;
				blockOffset[16 + i] = off0;
				blockOffset[44 + i ] = off1;
				blockOffset[40 + i ] = off1;
			}
			// Calling this only inside the changed-stride branch keeps the row-offset tables tied
			// to the same strides as blockOffset.
			setStrides(lumaStride, chromaStride);
			// The cache is updated only after both tables are written.
			cachedStride0 = lumaStride;
			cachedStride1 = chromaStride;
		}
	}
	
	/**
	 * Buffers only grow. When the new macroblock count fits in cachedSize, the old arrays,
	 * edgeStride and predBuffers are kept even if mbWidth or lineCount changed. Sizes include one
	 * extra macroblock row; e.g. 11x9 macroblocks give 120 entries, a slice table of 131 and
	 * edgeStride 23.
	 */
	public static void allocateBuffers(PictureState pic)
	{
		// The extra macroblock row is counted in the size compared against cachedSize.
		final int videoScanSize = pic.mbStride*(pic.mbHeight+1);
		if(cachedSize < videoScanSize ){
			savedModes = new byte[videoScanSize][8];
			savedNz = new byte[videoScanSize][16];
			// Slice table, one extra row of macroblocks
			sliceOfMb = new char[videoScanSize + pic.mbWidth];
			MathUtil.initSliceTable(sliceOfMb);
			// For example, a width of 11 macroblocks gives 23.
			sliceBase = pic.mbWidth*2 + 1;
			edgeRows = new char[2][pic.lineCount][32];
			cachedSize = videoScanSize;
		}
	}	
	
	/**
	 * After this, allocateBuffers always reallocates because any positive size exceeds zero.
	 * setBlockOffsets recomputes for any nonzero stride pair. The static arrays stay null until
	 * then.
	 */
	public static void reset()
	{
		edgeRows = null;
		sliceOfMb = null;
		savedNz = null;
		savedModes = null;
		// This only requests a collection; the arrays are freed whenever the runtime decides.
		System.gc();
		cachedSize = 0;
		cachedStride1 = cachedStride0 = 0;
	}
	
	/**
	 * Fills entries 0..16 with multiples of each stride. The 4x4 and 16x16 predictors step rows
	 * through lumaRowOffset and the 8x8 ones through chromaRowOffset, while several also take a stride
	 * argument for the row above. Both must hold the same value or rows get mixed.
	 */
	public static void setStrides( int lumaStride ,int chromaStride)
	{
		// All 17 entries are rewritten on each call, including entry 0, which is always zero.
		for(int i = 0;i<17;i++)
		{
			lumaRowOffset[i] = i*lumaStride;
			chromaRowOffset[i] = i*chromaStride;
		}
	}
	
	/**
	* Performs 4x4 intra prediction in the given mode.
	*/
	public static void predict4x4(int pred4x4Mode,char[] buffer,int offset,
		char[] top,int topOffset,int strd)
	{
		// Lower rows are addressed through lumaRowOffset[2] and lumaRowOffset[3]. Any mode outside 0..11
		// leaves the block untouched.
		switch(pred4x4Mode)
		{
			case 0:
				predictVertical4(buffer,offset,strd);
				break;
			case 1:
				predictHorizontal4(buffer,offset,strd);
				break;
			case 2:
				predictDc4(buffer,offset,strd);
				break;
			case 3:
				// Modes 3 and 7 also read samples beyond the block's right edge from top at
				// topOffset: mode 3 reads four and mode 7 reads three.
				predictDiagonalDownLeft4(buffer,offset,top,topOffset,strd);
				break;
			case 4:
				predictDiagonalDownRight4(buffer,offset,strd);
				break;
			case 5:
				predictVerticalRight4(buffer,offset,strd);
				break;
			case 6:
				predictHorizontalDown4(buffer,offset,strd);
				break;
			case 7:
				predictVerticalLeft4(buffer,offset,top,topOffset,strd);
				break;
			case 8:
				predictHorizontalUp4(buffer,offset,strd);
				break;
			case 9:
				// Modes 9 to 11 are DC variants using only the left column, only the top row, or
				// the constant 128.
				predictDcLeft4(buffer,offset,strd);
				break;
			case 10:
				predictDcTop4(buffer,offset,strd);
				break;
			case 11:
				predictDc128Four(buffer,offset,strd);
				break;
			default:
				break;
		}
	}
	
	/**
	 * Selects an 8x8 predictor by mode 0..6; modes 1, 4 and 6 ignore strd and step rows only
	 * through chromaRowOffset. Any other mode leaves the block unchanged.
	 */
	public static void predictChroma(int pred8x8Mode,char[] buffer,int offset,int strd)
	{
		switch(pred8x8Mode)
		{
			case 0:
				predictDc8Blocks(buffer,offset,strd);
				break;
			case 1:
				predictHorizontal8(buffer,offset);
				break;
			case 2:
				predictVertical8(buffer,offset,strd);
				break;
			case 3:
				predictPlane8(buffer,offset,strd);
				System.out.println("ff_pred8x8_plane_c!!! you are in trouble!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
				break;
			case 4:
				predictDcLeft8(buffer,offset);
				break;
			case 5:
				predictDcTop8(buffer,offset,strd);
				break;
			case 6:
				predictDc128Eight(buffer,offset);
				break;
			default:
				break;
		}
	}
	
	/**
	 * Selects a 16x16 predictor by mode 0..6; modes 1 and 4 ignore strd, and mode 6 steps rows by
	 * strd alone.
	 */
	public static void predict16x16(int pred16x16Mode,char[] buffer,int offset,int strd)
	{	
		switch(pred16x16Mode)
		{
			case 0:
				predictDc16(buffer,offset,strd);
				break;
			case 1:
				predictHorizontal16(buffer,offset);
				break;
			case 2:
				predictVertical16(buffer,offset,strd);
				break;
			case 3:
				predictPlane16(buffer,offset,strd);
				System.out.println("ff_pred16x16_plane_c!!! you are in trouble!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
				break;
			case 4:
				predictDcLeft16(buffer,offset);
				break;
			case 5:
				predictDcTop16(buffer,offset,strd);
				break;
			case 6:
				predictDc128Sixteen(buffer,offset,strd);
				System.out.println("ff_pred16x16_128_dc_c!!! you are in trouble!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
				break;
			default:
				break;
		}
	}

	// 4x4 Prediction functions
	private static void predictVertical4(char[] buffer,int offset,int stride)
	{
		// The source row lies above the block, so the four copies never overlap their source.
		int row0 = offset - stride;
		int row1 = offset + stride;
		int row2 = offset + lumaRowOffset[2];
		int row3 = offset + lumaRowOffset[3];
			
		System.arraycopy(buffer,row0,buffer,offset,4);
		System.arraycopy(buffer,row0,buffer,row1,4);
		System.arraycopy(buffer,row0,buffer,row2,4);
		System.arraycopy(buffer,row0,buffer,row3,4);
	}

	private static void predictHorizontal4(char[] buffer, int offset, int stride)
	{
		int row0 = offset;
		int row1 = row0 + stride;
		int row2 = row0 + lumaRowOffset[2];
		int row3 = row0 + lumaRowOffset[3];
		
		// All four left samples are read before any writes, though the writes never touch column
		// -1 anyway.
		final char src0 = buffer[row0-1];
		final char src1 = buffer[row1-1];
		final char src2 = buffer[row2-1];
		final char src3 = buffer[row3-1];
		
		for(int i = 0;i<4;i++) {
			buffer[row0++] = src0;
			buffer[row1++] = src1;
			buffer[row2++] = src2;
			buffer[row3++] = src3;
		}
	}
	
	private static void predictDc4(char[] buffer,int offset,int stride)
	{
		int sum = 0;
		int row0 = offset - stride;
		int row1 = offset + stride;
		int row2 = offset + lumaRowOffset[2];
		int row3 = offset + lumaRowOffset[3];
		
		// Sums the four samples above and then the four to the left.
		sum += buffer[row0++];
		sum += buffer[row0++];
		sum += buffer[row0++];
		sum += buffer[row0++];
		sum += buffer[offset-1];
		sum += buffer[row1-1];
		sum += buffer[row2-1];
		sum += buffer[row3-1];

		// Rounded mean of eight samples; for example, top samples of 100 and left samples of 108
		// give (832+4)>>3 = 104.
		final char dc0 = (char) ((sum+4) >> 3);
		
		int row = offset;
		for( int i=0;i<4;i++){
			buffer[row++] = dc0;
		}
			
		// Row 0 is written first, and rows 1 to 3 are copies of it.
		System.arraycopy(buffer,offset,buffer,row1,4);
		System.arraycopy(buffer,offset,buffer,row2,4);
		System.arraycopy(buffer,offset,buffer,row3,4);
	}

	private static void predictDiagonalDownLeft4(char[] buffer,int offset,char[] top,int topStart,int stride )
	{
		int row0 = offset + 0;
		int row1 = offset + stride;
		int row2 = offset + lumaRowOffset[2];
		int row3 = offset + lumaRowOffset[3];
		
		// a0..a3 come from the row above in buffer, and a4..a7 come from the top array
		// (above-right).
		int topStart0 = offset - stride;
		char a0 = buffer[topStart0++];
		char a1 = buffer[topStart0++];
		char a2 = buffer[topStart0++];
		char a3 = buffer[topStart0];
		char a4 = top[topStart++];
		char a5 = top[topStart++];
		char a6 = top[topStart++];
		char a7 = top[topStart]; 
		
		// Each output is the 1-2-1 filter (x+2y+z+2)>>2 of three neighbours. The +2 rounding sits
		// only in b0, b2 and b4, so each sum of two adjacent b terms carries exactly one +2; for
		// example, b0+b1 = a1+2*a2+a3+2.
		int b0 = (a1 + a2 + 2);
		int b1 = (a2 + a3);       
		int b2 = (a3 + a4 + 2);
		int b3 = (a4 + a5);
		int b4 = (a5 + a6 + 2);
		int b5 = (a6 + a7);
		
		// Writes go one anti-diagonal at a time, so pixels with the same row+column share a value;
		// v3, for instance, fills all four cells where row+column is 3.
		buffer[row0++] = (char) ((a0 + a1 + b0) >> 2);
		final char v1 = (char) ((  b0+b1) >> 2);
		buffer[row1++] = v1;
		buffer[row0++] = v1;
		final char v2 = (char) ((  b1+b2) >> 2);
		buffer[row2++] = v2;
		buffer[row1++] = v2;
		buffer[row0++] = v2;
		final char v3 = (char) ((b2+b3) >> 2);
		buffer[row3++] = v3;
		buffer[row2++] = v3;
		buffer[row1++] = v3;
		buffer[row0]   = v3;
		final char v4 = (char) ((b3+b4) >> 2);
		buffer[row3++] = v4;
		buffer[row2++] = v4;
		buffer[row1]   = v4;
		final char v5 = (char) ((b4+b5) >> 2);
		buffer[row3++] = v5;
		buffer[row2]   = v5;
		// The last cell repeats a7 as its missing right neighbour, giving (a6+3*a7+2)>>2.
		buffer[row3]   = (char) ((b5+a7+a7+2) >> 2);
	}

	private static void predictDiagonalDownRight4(char[] buffer,int offset,int stride)
	{
		int row0 = offset + 0;
		int row1 = row0 + stride;
		int row2 = row0 + lumaRowOffset[2];
		int row3 = row0 + lumaRowOffset[3];
		
		int t0 = row0 - stride;
				
		// t is the top-left corner; l, k, j, i are the left column from top to bottom; x, y, z, w
		// are the top row.
		char t = buffer[t0-1];
		char l = buffer[row0-1];
		char k = buffer[row1-1];
		char j = buffer[row2-1];
		char i = buffer[row3-1];
		char x = buffer[t0++];
		char y = buffer[t0++];
		char z = buffer[t0++];
		char w = buffer[t0];
		
		int b0 = (j + k + 2);
		int b1 = (k + l); 
		int b2 = (l + t + 2);
		int b3 = (t + x);
		int b4 = (x + y + 2);
		int b5 = (y + z);
		
		// Values are constant along diagonals where column minus row is equal, and writing starts
		// at the bottom-left cell.
		buffer[row3++] = (char) ((i + j + b0) >> 2);
		final char m = (char) ((b0+b1) >> 2);
		buffer[row3++] = m;
		buffer[row2++] = m;
		final char n = (char) ((  b1+b2) >> 2);
		buffer[row3++] = n;
		buffer[row2++] = n;
		buffer[row1++] = n;
		final char p = (char) ((  b2+b3) >> 2);
		buffer[row3]   = p;
		buffer[row2++] = p;
		buffer[row1++] = p;
		buffer[row0++] = p;
		final char q = (char) ((b3+b4) >> 2);
		buffer[row2]   = q;
		buffer[row1++] = q;
		buffer[row0++] = q;
		// The chained assignment puts x+2y+z filtered into row 0 column 2 and row 1 column 3.
		buffer[row0++] = buffer[row1] = (char) ((b4+b5) >> 2);
		// The top-right cell filters y, z and w as (y+2z+w+2)>>2.
		buffer[row0]   = (char) ((b5+z+w+2) >> 2);
	}

	private static void predictVerticalRight4(char[] buffer,int offset,int stride)
	{
		int row0 = offset + 0;
		int row1 = row0 + stride;
		int row2 = row0 + lumaRowOffset[2];
		int row3 = row0 + lumaRowOffset[3];
		
		int t0 = row0 - stride;
		
		char t  = buffer[t0-1];
		char l  = buffer[row0-1];
		char k  = buffer[row1-1];
		char j  = buffer[row2-1];
		char x  = buffer[t0++];
		char y0 = buffer[t0++];
		char z  = buffer[t0++];
		char w  = buffer[t0];

		int v0 = (t + l + 1);
		int v1 = (l + k + 1);
		int v2 = (t + x + 1);
		int v3 = (x + y0 + 1);
		int v4 = (y0 + z + 1);
		int v5 = (z + w + 1);
		
		// Rows 0 and 2 take two-sample averages (v>>1) and rows 1 and 3 take three-tap filters.
		// Row 2 repeats row 0 shifted right by one, and row 3 repeats row 1 the same way; their
		// first cells come from the left column.
		buffer[row2++] = (char) ((v0+v1) >> 2);
		// Since v1 = l+k+1, this equals (l+2k+j+2)>>2; the bottom-left sample i is never read.
		buffer[row3++] = (char) ((v1+k+j+1) >> 2);
		final char u = (char) (v2 >> 1);
		buffer[row2++] = u;
		buffer[row0++] = u;
		final char p = (char) (v3 >> 1);
		buffer[row2++] = p;
		buffer[row0++] = p;
		buffer[row0++] = buffer[row2] = (char) (v4 >> 1);
		buffer[row0] = (char) (v5 >> 1);
		
		final char m = (char) ((v0+v2) >> 2);
		buffer[row3++] = m;
		buffer[row1++] = m;
		final char n = (char) ((v2+v3) >> 2);
		buffer[row3++] = n;
		buffer[row1++] = n;
		buffer[row1++] = buffer[row3] = (char) ((v3+v4) >> 2);
		buffer[row1] = (char) ((v4+v5) >> 2);
	}

	private static void predictHorizontalDown4(char[] buffer,int offset,int stride)
	{
		int row0 = offset + 0;
		int row1 = row0 + stride;
		int row2 = row0 + lumaRowOffset[2];
		int row3 = row0 + lumaRowOffset[3];
		
		int t0 = row0 - stride;
		
		char t = buffer[t0-1];
		char l = buffer[row0-1];
		char k = buffer[row1-1];
		char j = buffer[row2-1];
		char i = buffer[row3-1];
		char x = buffer[t0++];
		char y = buffer[t0++];
		char z = buffer[t0];

		// Only x, y and z are read from the top row; the fourth top sample is not used.
		int v0 = (i + j + 1);
		int v1 = (j + k + 1);
		int v2 = (k + l + 1);
		int v3 = (t + l + 1);
		int v4 = (t + x + 1);
		int v5 = (x + y + 1);
		
		// Written from the bottom row upward; each row above equals the row below shifted left by
		// two columns.
		buffer[row3++] = (char) (v0 >> 1);
		buffer[row3++] = (char) ((v0+v1) >> 2);
		final char u = (char) (v1 >> 1);
		buffer[row3++] = u;
		buffer[row2++] = u;
		buffer[row2++] = buffer[row3] = (char) ((v1+v2) >> 2);
		final char p = (char) (v2 >> 1);
		buffer[row2++] = p;
		buffer[row1++] = p;
		buffer[row1++] = buffer[row2] = (char) ((v2+v3) >> 2);
		final char m = (char) (v3 >> 1);
		buffer[row1++] = m;
		buffer[row0++] = m;
		buffer[row0++] = buffer[row1] = (char) ((v3+v4) >> 2);
		buffer[row0++] = (char) ((v4+v5) >> 2);
		// Since v5 = x+y+1, this is (x+2y+z+2)>>2.
		buffer[row0] = (char) ((v5+y+z+1) >> 2);
	}

	private static void predictVerticalLeft4(char[] buffer,int offset,char[] top,int topOffset,int stride)
	{
		int row0 = offset + 0;
		int row1 = row0 + stride;
		int row2 = row0 + lumaRowOffset[2];
		int row3 = row0 + lumaRowOffset[3];
		
		int t0 = offset - stride;
		char a0 = buffer[t0++];
		char a1 = buffer[t0++];
		char a2 = buffer[t0++];
		char a3 = buffer[t0];
		char a4 = top[topOffset++];
		char a5 = top[topOffset++];
		char a6 = top[topOffset];
		
		// Rows 0 and 2 hold two-sample averages, rows 1 and 3 hold three-tap values, and each
		// lower pair is the upper pair shifted left by one.
		int v0 = (a0 + a1 + 1);
		int v1 = (a1 + a2 + 1);
		int v2 = (a2 + a3 + 1);
		int v3 = (a3 + a4 + 1);
		int v4 = (a4 + a5 + 1);
		int v5 = (a5 + a6 + 1);
		
		buffer[row0] = (char) (v0 >> 1);
		final char w = (char) (v1 >> 1);
		buffer[row0+1] = buffer[row2] = w;
		final char u = (char) (v2 >> 1);
		buffer[row2+1] = buffer[row0+2] = u;
		final char p = (char) (v3 >> 1);
		buffer[row2+2] = buffer[row0+3] = p;
		buffer[row2+3] = (char) (v4 >> 1);
		buffer[row1] = (char) ((v0+v1) >> 2);
		final char m = (char) ((v1+v2) >> 2);
		buffer[row1+1] = buffer[row3] = m;
		final char n = (char) ((v2+v3) >> 2);
		buffer[row3+1] = buffer[row1+2] = n;
		final char  q = (char) ((v3+v4) >> 2);
		buffer[row3+2] = buffer[row1+3] = q;
		buffer[row3+3] = (char) ((v4+v5) >> 2);
	}

	private static void predictHorizontalUp4(char[] buffer,int offset,int stride)
	{
		int row0 = offset + 0;
		int row1 = row0 + stride;
		int row2 = row0 + lumaRowOffset[2];
		int row3 = row0 + lumaRowOffset[3];
				
		// Only the left column is read; k is the top sample and l the bottom one.
		int l0 = row0 - 1;
		int l1 = row1 - 1;
		int l2 = row2 - 1;
		
		int k = buffer[l0];
		int j = buffer[l1];
		int i = buffer[l2];
		int l = buffer[row3-1];
		
		int v0 = (k + j + 1);
		int v1 = (j + i + 1);
		int v2 = (i + l + 1);
		
		buffer[row0++] = (char) (v0 >> 1);
		buffer[row0++] = (char) ((v0+v1) >> 2);
		final char u = (char) (v1 >> 1);
		buffer[row1++] = u;
		buffer[row0++] = u;
		final char p = (char) ((v1+v2) >> 2);
		buffer[row1++] = p;
		buffer[row0] = p;
		final char m = (char) (v2 >> 1);
		buffer[row2++] = m;
		buffer[row1++] = m;
		// Equals (i+3l+2)>>2, because the bottom sample has no neighbour below.
		final char n = (char) ((v2+l+l+1) >> 2);
		buffer[row2++] = n;
		buffer[row1] = n;
		// remaining pixels repeat the bottom left sample
		final char e = (char) l;
		buffer[row2++] = e;
		buffer[row2] = e;
		for(int x = 0;x<4;x++)
			buffer[row3++] = e;
	}
	
	private static void predictDcLeft4(char[] buffer,int offset,int stride)
	{
		int l0 = offset + 0;
		int l1 = l0 + stride;
		int l2 = l0 + lumaRowOffset[2];
		int l3 = l0 + lumaRowOffset[3];
		
		// For example, left samples 10, 20, 30 and 41 give (101+2)>>2 = 25.
		final char dc0 = (char) ((buffer[l0-1]+buffer[l1-1]+buffer[l2-1]+buffer[l3-1]+2) >> 2);
		
		int row0 = offset;
		for(int i = 0;i<4;i++){
			buffer[row0++] = dc0;
		}
		
		System.arraycopy(buffer,offset,buffer,l1,4);
		System.arraycopy(buffer,offset,buffer,l2,4);
		System.arraycopy(buffer,offset,buffer,l3,4);
	}

	private static void predictDcTop4(char[] buffer,int offset,int stride)
	{
		int row0 = offset - stride;
		int row1 = offset + stride;
		int row2 = offset + lumaRowOffset[2];
		int row3 = offset + lumaRowOffset[3];
		
		// Java evaluates operands left to right, so the four post-increments read the four top
		// samples in order.
		final char dc0 = (char) ((buffer[row0++]+buffer[row0++]+
			buffer[row0++]+buffer[row0]+2) >> 2);
			
		int row = offset;
		for(int i 	= 0;i<4;i++){
			buffer[row++] = dc0;
		}
			
		System.arraycopy(buffer,offset,buffer,row1,4);
		System.arraycopy(buffer,offset,buffer,row2,4);
		System.arraycopy(buffer,offset,buffer,row3,4);
	}

	private static void predictDc128Four(char[] buffer,int offset,int stride)
	{
		int row1 = offset + stride;
		int row2 = offset + lumaRowOffset[2];
		int row3 = offset + lumaRowOffset[3];
		
		int row = offset;
		for( int i = 0;i<4;i++){
			// No neighbours are read, so this mode works with no available edges.
			buffer[row++] = 128;
		}
		System.arraycopy(buffer,offset,buffer,row1,4);
		System.arraycopy(buffer,offset,buffer,row2,4);
		System.arraycopy(buffer,offset,buffer,row3,4);
	}

	
	/************** 8x8 Prediction functions*******************/
	
	private static void predictDc8Blocks(char[] buffer,int offset,int stride)
	{
		int sum0 = 0,sum1 = 0,sum2 = 0;
		int row0 = offset - stride;
		int col1 = offset - 1;
		
		// The row0 pointer carries on across the three loops; after this loop it points at the
		// fifth top sample.
		for(int i = 0;i<4;i++)
			sum0 += buffer[col1+chromaRowOffset[i]] + buffer[row0++];
		
		for(int i = 0;i<4;i++)
			sum1 += buffer[row0++];
			
		for(int i = 4;i<8;i++)
			sum2 += buffer[col1+chromaRowOffset[i]];
		
		// dcy and dcx
		final char dcx1 = (char) ((sum1 + sum2 + 4) >> 3);
		final char dcx0 = (char) ((sum2 + 2) >> 2);
		final char dcy0 = (char) ((sum0 + 4) >> 3);
		final char dcy1 = (char) ((sum1 + 2) >> 2);
		
		int row = offset;
		for(int i = 0;i<4;i++){
			buffer[row++] = dcy0;
		}
		for(int i = 0;i<4;i++){
			buffer[row++] = dcy1;
		}
		for(int i = 1;i<4;i++){
			// Rows 1 to 3 copy row 0, and rows 5 to 7 later copy row 4.
			System.arraycopy(buffer,offset,buffer,offset+chromaRowOffset[i],8);
		}
		final int srcRow = offset + chromaRowOffset[4];
		row = srcRow;
		for(int i = 0;i<4;i++){
			buffer[row++] = dcx0;
		}
		for(int i = 0;i<4;i++){
			buffer[row++] = dcx1;
		}
		for(int i = 5;i<8;i++){
			System.arraycopy(buffer,srcRow,buffer,offset+chromaRowOffset[i],8);
		}	
	}

	private static void predictVertical8(char[] buffer,int offset,int stride)
	{
		int t0 = offset - stride;
		// Row 0 is included, since chromaRowOffset[0] is zero.
		for(int i = 0;i<8;i++)
			System.arraycopy(buffer,t0,buffer,offset+chromaRowOffset[i],8);
	}

	/**
	 * Takes no stride argument; rows come from chromaRowOffset only.
	 */
	private static void predictHorizontal8(char[] buffer,int offset)
	{
		for (int i = 0;i<8;i++){
			int row = offset + chromaRowOffset[i];
			final char src = buffer[row-1];
			// replicate the left pixel across the row
			for( int j=0;j<8;j++ )
				buffer[row++] = src;
		}
	}

	// Plane prediction, results clipped through H264Dsp.clipTable
	private static void predictPlane8(char[] buffer,int offset,int stride)
	{
		// top points at the fourth top sample; at x=4, top-x reaches the top-left corner, and so
		// does left1 after the loop.
		int top = offset + 3 - stride;
		int left0 = offset + 4*stride - 1;
		int left1 = left0 - 2*stride;
		int h = buffer[top+1] - buffer[top-1];
		int v = buffer[left0] - buffer[left1];
		
		for(int x = 2;x <= 4;x++)
		{
			left0 += stride;
			left1 -= stride;
			h += x*(buffer[top+x] - buffer[top-x]);
			v += x*(buffer[left0] - buffer[left1]);
		}
		
		// b and c are the horizontal and vertical gradients scaled by 17/32.
		final int b = (17*h + 16) >> 5;
		final int c = (17*v + 16) >> 5;
		// After the loop, left0 is the last left sample and left1+8 is the last top sample. The
		// 16*(…+1) supplies the rounding for the later >>5, and -3*(b+c) centres the plane.
		int a = 16*(buffer[left0] + buffer[left1+8] + 1) - 3*(c + b);
		
		for(int i = 8;i > 0;i--)
		{
			int val = a;
			a += c;
			// Column x of each row gets (a + x*b + row*c)>>5, looked up in clipTable at an index
			// shifted by 384.
			buffer[offset]   = H264Dsp.clipTable[384 + (val >> 5)];
			buffer[offset+1] = H264Dsp.clipTable[384 + ((val + b) >> 5)];
			buffer[offset+2] = H264Dsp.clipTable[384 + ((val + 2*b) >> 5)];
			buffer[offset+3] = H264Dsp.clipTable[384 + ((val + 3*b) >> 5)];
			buffer[offset+4] = H264Dsp.clipTable[384 + ((val + 4*b) >> 5)];
			buffer[offset+5] = H264Dsp.clipTable[384 + ((val + 5*b) >> 5)];
			buffer[offset+6] = H264Dsp.clipTable[384 + ((val + 6*b) >> 5)];
			buffer[offset+7] = H264Dsp.clipTable[384 + ((val + 7*b) >> 5)];
			// Rows here step by the stride argument, not chromaRowOffset.
			offset += stride;
		}
	}

	private static void predictDcLeft8(char[] buffer,int offset)
	{
		int sum0 = 0, sum1 = 0;
		int l0 = offset - 1;
		
		for(int i = 0;i<4;i++)
			sum0 += buffer[l0+chromaRowOffset[i]];
		
		for(int i = 4;i<8;i++)
			sum1 += buffer[l0+chromaRowOffset[i]];
		
		// The upper and lower halves each average their own four left samples.
		final char dc0 = (char) ((sum0 + 2) >> 2);
		final char dc1 = (char) ((sum1 + 2) >> 2);
		
		int row = offset;
		for( int i = 0;i<8;i++)
			buffer[row++] = dc0;
		for(int i = 1;i<4;i++)
			System.arraycopy(buffer, offset, buffer,offset+chromaRowOffset[i],8);
		final int srcRow = offset+chromaRowOffset[4];
		row = srcRow; 
		for(int i = 0;i<8;i++)
			buffer[row++] = dc1;
		for(int i = 5;i<8;i++)
			System.arraycopy(buffer, srcRow, buffer,offset+chromaRowOffset[i],8);
	}

	private static void predictDcTop8(char[] buffer,int offset,int stride)
	{
		int sum0 = 0,sum1 = 0;
		
		int row0 = offset -stride;
		
		for(int i = 0;i<4;i++)
			sum0 +=  buffer[row0++];
		for(int i = 0;i<4;i++)
			sum1 +=  buffer[row0++];
		
		// The left four columns use the first four top samples, and the right four use the next
		// four.
		final char dc0 = (char) ((sum0 + 2) >> 2);
		final char dc1 = (char) ((sum1 + 2) >> 2);
		
		int row = offset;
		for(int i = 0;i<4;i++){
			buffer[row++] = dc0;
		}
		for(int i = 0;i<4;i++){
			buffer[row++] = dc1;
		}
		
		for(int i = 1;i<8;i++)
			System.arraycopy(buffer, offset, buffer,offset+chromaRowOffset[i],8);
	}

	private static void predictDc128Eight(char[] buffer,int offset)
	{
		int row = offset;
		for( int i = 0;i<8;i++){
			buffer[row++] = 128;
		}
		for(int i = 1;i<8;i++)
			System.arraycopy(buffer, offset, buffer,offset+chromaRowOffset[i],8);
	}
	
	/*******************16x16 prediction functions*********************/

	private static void predictDc16(char[] buffer,int offset,int stride)
	{
		int sum = 0;
		int row0 = offset - stride;
		int col1 = offset - 1;
	 
		for(int i=0;i<16;i++)
			sum += buffer[col1+lumaRowOffset[i]];
		
		for(int i=0;i<16;i++)
			sum += buffer[row0++];
		
		// For example, top samples of 50 and left samples of 60 give (1760+16)>>5 = 55.
		final char dc0 = (char) ((sum + 16) >> 5);
		
		int row = offset;
		for(int i=0;i<16;i++){
			buffer[row++] = dc0;
		}
		
		for(int i = 1;i<16;i++)
			System.arraycopy(buffer,offset,buffer,offset+lumaRowOffset[i],16);
	}

	private static void predictVertical16(char[] buffer,int offset,int stride)
	{
		int row0 = offset - stride;
		
		for(int i = 0;i<16;i++)
			System.arraycopy(buffer,row0,buffer,offset+lumaRowOffset[i],16);
	}

	private static void predictHorizontal16(char[] buffer,int offset)
	{
		for(int i = 0;i<16;i++)
		{	
			int row = offset + lumaRowOffset[i];
			final char src = buffer[row-1];
			for(int j =0;j<16;j++)
				buffer[row++] = src;
		}
	}

	// Plane prediction, results clipped through H264Dsp.clipTable
	private static void predictPlane16(char[] buffer,int offset,int stride)
	{
		// Same scheme as predictPlane8 but with 8 taps each way; h and v are weighted by 1..8.
		int top = offset + 7 - stride;
		int left0 = offset + 8*stride - 1;
		int left1 = left0 - 2*stride;
		int h = buffer[top+1] - buffer[top-1];
		int v = buffer[left0] - buffer[left1];
		
		for(int x = 2;x <= 8;x++)
		{
			left0 += stride;
			left1 -= stride;
			h += x*(buffer[top+x] - buffer[top-x]);
			v += x*(buffer[left0] - buffer[left1]);
		}
		
		// The gradients are scaled by 5/64, and a is offset by -7*(b+c).
		final int b = (5*h + 32) >> 6;
		final int c = (5*v + 32) >> 6;
		int a = 16*(buffer[left0] + buffer[left1+16] + 1) - 7*(c + b);
		
		for(int i = 16;i > 0;i--)
		{
			int val = a;
			a += c;
			// Each pass writes four pixels and advances val by 4*b, covering columns 0..15 with j
			// from -16.
			for(int j = -16;j < 0;j += 4)
			{
				buffer[offset + 16 + j] = H264Dsp.clipTable[384 + (val >> 5)];
				buffer[offset + 17 + j] = H264Dsp.clipTable[384 + ((val + b) >> 5)];
				buffer[offset + 18 + j] = H264Dsp.clipTable[384 + ((val + 2*b) >> 5)];
				buffer[offset + 19 + j] = H264Dsp.clipTable[384 + ((val + 3*b) >> 5)];
				val += 4*b;
			}
			offset += stride;
		}
	}

	private static void predictDcLeft16(char[] buffer, int offset)
	{
		int sum = 0;
		int col = offset - 1;
		
		for(int i = 0;i<16;i++)
			sum += buffer[col+lumaRowOffset[i]];
		
		// Sixteen samples averaged with rounding; for example, a sum of 1000 gives (1008)>>4 = 63.
		final char dc0 = (char) ((sum + 8) >> 4);

		int row = offset;
		for(int i = 0;i<16;i++)
			buffer[row++] = dc0;
		
		for(int i = 1;i<16;i++)
			System.arraycopy(buffer,offset,buffer,offset+lumaRowOffset[i],16);
	}

	private static void predictDcTop16(char[] buffer,int offset,int stride)
	{
		int sum = 0;
		int row0= offset - stride;
		
		for( int i =0;i<16;i++)
			sum += buffer[row0++];
				
		// The same rounding as predictDcLeft16, but over the row above.
		final char dc0 = (char) ((sum + 8) >> 4);
		
		int row = offset;
		for(int i = 0;i<16;i++)
			buffer[row++] = dc0;
		
		for(int i = 1;i<16;i++)
			System.arraycopy(buffer,offset,buffer,offset+lumaRowOffset[i],16);
	}

	/**
	 * Steps rows with the stride argument directly rather than lumaRowOffset.
	 */
	private static void predictDc128Sixteen(char[] buffer,int offset,int stride)
	{
		for(int i = 0;i<16;i++)
		{
			// Each row is filled in four runs of four, from the rightmost run to the leftmost.
			for(int j =0;j<4;j++)
				buffer[offset+i*stride+j+12] = 128;
			for(int j =0;j<4;j++)
				buffer[offset+i*stride+j+8] = 128;
			for(int j =0;j<4;j++)
				buffer[offset+i*stride+j+4] = 128;
			for(int j =0;j<4;j++)
				buffer[offset+i*stride+j+0] = 128;
		}
	}
	
}
