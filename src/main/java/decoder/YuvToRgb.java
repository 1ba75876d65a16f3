/*
 * Turns decoded YUV 4:2:0 luma and chroma planes into a MIDP Image, either at full size, at one of
 * several cut-down sizes, or scaled to a target size. configure must run first: it stores the
 * planes and sizes in static fields and sizes the two row buffers for the chosen mode, and toImage
 * then dispatches on that mode to one converter. Every converter looks up shared chroma terms once
 * per chroma sample, adds each luma term, clamps the three channels through ClampTable and packs
 * them as 0xRRGGBB. Each finished row is drawn into the image with drawRGB. release drops the
 * buffers and planes, so configure must be called again before the next toImage.
 */
package decoder;

import decoder.mp4.ClampTable;
import decoder.mp4.YuvTables;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import sys.Point;

/*	Converts decoded YUV 4:2:0 planes into RGB images
 */
public final class YuvToRgb
{
	// offset of the zero entry in the clamp table
	private static final int CLAMPRANGEDIV2 = 384;

	/**
	 * Plane arrays are held by reference, not copied, so the decoder may refill them between
	 * toImage calls; values are read through & 0xFF, keeping only the low eight bits.
	 */
	private static char[] yPlane = null, uPlane = null, vPlane = null;
	/**
	 * halfWidth and halfHeight are the chroma plane sizes, e.g. 176x144 gives 88x72; mode picks
	 * both the buffer sizes in configure and the converter in toImage.
	 */
	private static int width = 0, height = 0, halfWidth = 0, halfHeight = 0, mode = 0;
	/**
	 * Only set in the default (scaled) mode; the other modes never read it.
	 */
	private static Point outputSize = null;
	/**
	 * Chooses the interlaced converter in modes 0, 3 and 4 only.
	 */
	private static boolean interlaced = false;
	// RGB row buffers for the upper and lower line of each row pair
	private static int rgbTop[] = null, rgbBottom[] = null;


	/**
	 * Must run before toImage, and its mode must match the buffer widths the chosen converter
	 * writes: full-width modes need width entries per row, half-width modes halfWidth, and scaling
	 * needs the target width.
	 */
	public static void configure
	(
		final char[] y, final char[] u, final char[] v,
		int w, int h, final int m, final boolean i, final Point s
	)
	{
		yPlane = y;
		uPlane = u;
		vPlane = v;
		width = w;
		height = h;
		// Integer halving: an odd width or height drops its last luma column or row from every
		// converter.
		halfWidth = w/2;
		halfHeight = h/2;
		mode = m;
		interlaced = i;

		switch (mode)
		{
			case 0:
				rgbTop = new int[width];			rgbBottom = new int[width];
				break;
			case 1:
				rgbTop = new int[halfWidth];		rgbBottom = new int[halfWidth];
				break;
			// Half-height output writes only the top row of each pair, so no bottom buffer is
			// needed.
			case 2:
				rgbTop = new int[width];			rgbBottom = null;
				break;
			case 3:	case 4:
				rgbTop = new int[halfWidth];		rgbBottom = new int[halfWidth];
				break;
			// Any mode above 4 scales; s must be non-null here, or getX throws.
			default:
				outputSize = s;
				rgbTop = new int[outputSize.getX()];	rgbBottom = new int[outputSize.getX()];
		}
	}


	/**
	 * Leaves mode, sizes and outputSize untouched; only the arrays are dropped.
	 */
	public static void release()
	{
		rgbTop = null;
		rgbBottom = null;
		vPlane = null;
		uPlane = null;
		yPlane = null;
	}


	// convert YUV blocks to RGB as integers, then one-pass convert into a RGB Image
	public static Image toImage()
	{
		switch (mode)
		{
			case 0:
				// Mode 0 yields width x height, or width x height/2 when interlaced.
				return (interlaced ? toImageInterlaced() : toImageFull() );
			case 1:
				return toImageHalfWidth();
			case 2:
				return toImageHalfHeight();
			case 3:	case 4:
				// Modes 3 and 4 both yield halfWidth x halfHeight.
				return (interlaced ? toImageHalfInterlaced() : toImageQuarter() );
			default:
				return toImageScaled();
		}
	}


	/**
	 * Walks the frame two luma rows at a time so that each chroma sample is looked up once and
	 * shared by its 2x2 luma block. For width 176 and row pair i=4, pos starts at 88*2=176 and
	 * ypos at 704; pixel pair j reads chroma at 176+j and luma at 704+2j, 705+2j, 880+2j and
	 * 881+2j.
	 */
	private static Image toImageFull()
	{
		final Image img = Image.createImage(width, height);
		final javax.microedition.lcdui.Graphics g = img.getGraphics();
		int i=0, j=0, r=0, index=0, pos=0, ypos=0;

		try {
		for (i=0; i < height; i+=2)
		{
			index = 0;
			pos = halfWidth * (i>>1);
			ypos = i * width;
			for (j=0; j < halfWidth; j++, pos++, ypos +=2, index +=2)
			{
				final int u = uPlane[pos] & 0xFF;
				final int v = vPlane[pos] & 0xFF;

				final int uTb = YuvTables.cbToBlue[u];
				final int uTg = YuvTables.cbToGreen[u] + YuvTables.crToGreen[v];
				final int uTr = YuvTables.crToRed[v];

				// The luma and chroma table terms are summed, shifted right by 13 and offset by
				// CLAMPRANGEDIV2 so that negative sums still land inside ClampTable.clamp; red,
				// green and blue are then packed into bits 16, 8 and 0.
				final int y0 = YuvTables.yToRgb[yPlane[ypos] & 0xFF];
				// | (macro)clamps & bitwise ors
				rgbTop[index] = ClampTable.clamp[ (CLAMPRANGEDIV2) + ((y0+uTr)>>13) ]<<16
							| ClampTable.clamp[ (CLAMPRANGEDIV2) + ((y0-uTg)>>13) ]<<8
							| ClampTable.clamp[ (CLAMPRANGEDIV2) + ((y0+uTb)>>13) ];

				final int y1 = YuvTables.yToRgb[ yPlane[ypos+1] & 0xFF ];
				rgbTop[index+1] = ClampTable.clamp[ (CLAMPRANGEDIV2) + ((y1+uTr)>>13) ]<<16
								| ClampTable.clamp[ (CLAMPRANGEDIV2) + ((y1-uTg)>>13) ]<<8
								| ClampTable.clamp[ (CLAMPRANGEDIV2) + ((y1+uTb)>>13) ];

				final int y2 = YuvTables.yToRgb[ yPlane[ypos+width] & 0xFF ];
				rgbBottom[index] = ClampTable.clamp[ (CLAMPRANGEDIV2) + ((y2+uTr)>>13) ]<<16
								| ClampTable.clamp[ (CLAMPRANGEDIV2) + ((y2-uTg)>>13) ]<<8
								| ClampTable.clamp[ (CLAMPRANGEDIV2) + ((y2+uTb)>>13) ];

				final int y3 = YuvTables.yToRgb[ yPlane[ypos+width+1] & 0xFF ];
				rgbBottom[index+1] = ClampTable.clamp[ (CLAMPRANGEDIV2) + ((y3+uTr)>>13) ]<<16
									| ClampTable.clamp[ (CLAMPRANGEDIV2) + ((y3-uTg)>>13) ]<<8
									| ClampTable.clamp[ (CLAMPRANGEDIV2) + ((y3+uTb)>>13) ];
			}
			// drawRGB is given processAlpha false, so the top byte of each packed pixel is
			// ignored; r counts output rows, two per pair.
			g.drawRGB(rgbTop, 0, width, 0, r++, width, 1, false);
			g.drawRGB(rgbBottom, 0, width, 0, r++, width, 1, false);
		}
		} catch (final Exception e) {
			// On any exception the loop indices and plane lengths are printed and the partly drawn
			// image is still returned.
			System.out.println("index="+index+", i="+i+", j="+j+", pos="+pos+", ypos="+ypos);
			System.out.println("frame_Y.length="+yPlane.length+", frame_U.length="+uPlane.length+", frame_V.length="+vPlane.length);
		}
		return img;
	}


	// for half-height (interlaced) sequences
	private static Image toImageInterlaced()
	{
		final Image img = Image.createImage(width, height/2);
		final javax.microedition.lcdui.Graphics g = img.getGraphics();
		int i=0, j=0, r=0, index=0, pos=0, ypos=0;

		try {
		// Only the first halfHeight luma rows and their chroma rows are read, at full resolution,
		// filling a width x height/2 image.
		for (i=0, r=0; i < halfHeight; i+=2)
		{
			index = 0;
			pos = halfWidth * (i>>1);
			ypos = i * width;
			for (j=0; j < halfWidth; j++, pos++, ypos +=2, index +=2)
			{
				final int u = uPlane[pos] & 0xFF;
				final int v = vPlane[pos] & 0xFF;

				final int uTb = YuvTables.cbToBlue[u];
				final int uTg = YuvTables.cbToGreen[u] + YuvTables.crToGreen[v];
				final int uTr = YuvTables.crToRed[v];

				final int y0 = YuvTables.yToRgb[yPlane[ypos] & 0xFF];
				// | (macro)clamps & bitwise ors
				rgbTop[index] = ClampTable.clamp[ (CLAMPRANGEDIV2) + ((y0+uTr)>>13) ]<<16
							| ClampTable.clamp[ (CLAMPRANGEDIV2) + ((y0-uTg)>>13) ]<<8
							| ClampTable.clamp[ (CLAMPRANGEDIV2) + ((y0+uTb)>>13) ];

				final int y1 = YuvTables.yToRgb[ yPlane[ypos+1] & 0xFF ];
				rgbTop[index+1] = ClampTable.clamp[ (CLAMPRANGEDIV2) + ((y1+uTr)>>13) ]<<16
								| ClampTable.clamp[ (CLAMPRANGEDIV2) + ((y1-uTg)>>13) ]<<8
								| ClampTable.clamp[ (CLAMPRANGEDIV2) + ((y1+uTb)>>13) ];

				final int y2 = YuvTables.yToRgb[ yPlane[ypos+width] & 0xFF ];
				rgbBottom[index] = ClampTable.clamp[ (CLAMPRANGEDIV2) + ((y2+uTr)>>13) ]<<16
								| ClampTable.clamp[ (CLAMPRANGEDIV2) + ((y2-uTg)>>13) ]<<8
								| ClampTable.clamp[ (CLAMPRANGEDIV2) + ((y2+uTb)>>13) ];

				final int y3 = YuvTables.yToRgb[ yPlane[ypos+width+1] & 0xFF ];
				rgbBottom[index+1] = ClampTable.clamp[ (CLAMPRANGEDIV2) + ((y3+uTr)>>13) ]<<16
									| ClampTable.clamp[ (CLAMPRANGEDIV2) + ((y3-uTg)>>13) ]<<8
									| ClampTable.clamp[ (CLAMPRANGEDIV2) + ((y3+uTb)>>13) ];
			}
			g.drawRGB(rgbTop, 0, width, 0, r++, width, 1, false);
			g.drawRGB(rgbBottom, 0, width, 0, r++, width, 1, false);
		}
		} catch (final Exception e) {
			System.out.println("index="+index+", i="+i+", j="+j+", pos="+pos+", ypos="+ypos);
			System.out.println("frame_Y.length="+yPlane.length+", frame_U.length="+uPlane.length+", frame_V.length="+vPlane.length);
		}
		return img;
	}


	// for half-width sequences
	private static Image toImageHalfWidth()
	{
		final Image img = Image.createImage(halfWidth, height);
		final javax.microedition.lcdui.Graphics g = img.getGraphics();
		int i=0, j=0, r=0, index=0, pos=0, ypos=0;

		try {
		// Keeps both rows of each pair but only the even luma column, so each output pixel uses
		// one luma and one chroma sample.
		for (i=0, r=0; i < height; i+=2)
		{
			index = 0;
			pos = halfWidth * (i>>1);
			ypos = i * width;
			for (j=0; j < halfWidth; j++, pos++, ypos +=2, index++)
			{
				final int u = uPlane[pos] & 0xFF;
				final int v = vPlane[pos] & 0xFF;

				final int uTb = YuvTables.cbToBlue[u];
				final int uTg = YuvTables.cbToGreen[u] + YuvTables.crToGreen[v];
				final int uTr = YuvTables.crToRed[v];

				final int y0 = YuvTables.yToRgb[yPlane[ypos] & 0xFF];
				// | (macro)clamps & bitwise ors
				rgbTop[index] = ClampTable.clamp[ (CLAMPRANGEDIV2) + ((y0+uTr)>>13) ]<<16
							| ClampTable.clamp[ (CLAMPRANGEDIV2) + ((y0-uTg)>>13) ]<<8
							| ClampTable.clamp[ (CLAMPRANGEDIV2) + ((y0+uTb)>>13) ];

				final int y1 = YuvTables.yToRgb[yPlane[ypos+width] & 0xFF];
				// | (macro)clamps & bitwise ors
				rgbBottom[index] = ClampTable.clamp[ (CLAMPRANGEDIV2) + ((y1+uTr)>>13) ]<<16
								| ClampTable.clamp[ (CLAMPRANGEDIV2) + ((y1-uTg)>>13) ]<<8
								| ClampTable.clamp[ (CLAMPRANGEDIV2) + ((y1+uTb)>>13) ];
			}
			g.drawRGB(rgbTop, 0, halfWidth, 0, r++, halfWidth, 1, false);
			g.drawRGB(rgbBottom, 0, halfWidth, 0, r++, halfWidth, 1, false);
		}
		} catch (final Exception e) {
			System.out.println("index="+index+", i="+i+", j="+j+", pos="+pos+", ypos="+ypos);
			System.out.println("frame_Y.length="+yPlane.length+", frame_U.length="+uPlane.length+", frame_V.length="+vPlane.length);
		}
		return img;
	}


	// for half-height sequences
	private static Image toImageHalfHeight()
	{
		// Output has halfHeight rows: each pair of luma rows contributes only its upper row, with
		// both columns of every pair.
		final Image img = Image.createImage(width, halfHeight);
		final javax.microedition.lcdui.Graphics g = img.getGraphics();
		int i=0, j=0, r=0, index=0, pos=0, ypos=0;

		try {
		for (i=0, r=0; i < height; i+=2)
		{
			index = 0;
			pos = halfWidth * (i>>1);
			ypos = i * width;
			for (j=0; j < halfWidth; j++, pos++, ypos +=2, index +=2)
			{
				final int u = uPlane[pos] & 0xFF;
				final int v = vPlane[pos] & 0xFF;

				final int uTb = YuvTables.cbToBlue[u];
				final int uTg = YuvTables.cbToGreen[u] + YuvTables.crToGreen[v];
				final int uTr = YuvTables.crToRed[v];

				final int y0 = YuvTables.yToRgb[yPlane[ypos] & 0xFF];
				// | (macro)clamps & bitwise ors
				rgbTop[index] = ClampTable.clamp[ (CLAMPRANGEDIV2) + ((y0+uTr)>>13) ]<<16
							| ClampTable.clamp[ (CLAMPRANGEDIV2) + ((y0-uTg)>>13) ]<<8
							| ClampTable.clamp[ (CLAMPRANGEDIV2) + ((y0+uTb)>>13) ];

				final int y1 = YuvTables.yToRgb[ yPlane[ypos+1] & 0xFF ];
				rgbTop[index+1] = ClampTable.clamp[ (CLAMPRANGEDIV2) + ((y1+uTr)>>13) ]<<16
								| ClampTable.clamp[ (CLAMPRANGEDIV2) + ((y1-uTg)>>13) ]<<8
								| ClampTable.clamp[ (CLAMPRANGEDIV2) + ((y1+uTb)>>13) ];
			}
			g.drawRGB(rgbTop, 0, width, 0, r++, width, 1, false);
		}
		} catch (final Exception e) {
			System.out.println("index="+index+", i="+i+", j="+j+", pos="+pos+", ypos="+ypos);
			System.out.println("frame_Y.length="+yPlane.length+", frame_U.length="+uPlane.length+", frame_V.length="+vPlane.length);
		}
		return img;
	}


	// for quarter-size sequences
	private static Image toImageQuarter()
	{
		// Each output pixel takes the top-left luma of its 2x2 block and that block's chroma
		// sample.
		final Image img = Image.createImage(halfWidth, halfHeight);
		final javax.microedition.lcdui.Graphics g = img.getGraphics();
		int i=0, j=0, r=0, index=0, pos=0, ypos=0;

		try {
		// i runs over all height rows in steps of two, so r reaches exactly halfHeight, matching
		// the image height.
		for (i=0, r=0; i < height; i+=2)
		{
			index = 0;
			pos = halfWidth * (i>>1);	// divide by 2 again
			ypos = i * width;
			for (j=0; j < halfWidth; j++, pos++, ypos +=2)
			{
				final int u = uPlane[pos] & 0xFF;
				final int v = vPlane[pos] & 0xFF;

				final int uTb = YuvTables.cbToBlue[u];
				final int uTg = YuvTables.cbToGreen[u] + YuvTables.crToGreen[v];
				final int uTr = YuvTables.crToRed[v];

				final int y0 = YuvTables.yToRgb[yPlane[ypos] & 0xFF];
				// | (macro)clamps & bitwise ors
				rgbTop[index++] = ClampTable.clamp[ (CLAMPRANGEDIV2) + ((y0+uTr)>>13) ]<<16
								| ClampTable.clamp[ (CLAMPRANGEDIV2) + ((y0-uTg)>>13) ]<<8
								| ClampTable.clamp[ (CLAMPRANGEDIV2) + ((y0+uTb)>>13) ];
			}
			g.drawRGB(rgbTop, 0, halfWidth, 0, r++, halfWidth, 1, false);
		}
		} catch (final Exception e) {
			System.out.println("index="+index+", i="+i+", j="+j+", pos="+pos+", ypos="+ypos);
			System.out.println("frame_Y.length="+yPlane.length+", frame_U.length="+uPlane.length+", frame_V.length="+vPlane.length);
		}
		return img;
	}


	// for interlaced quarter-size sequences
	private static Image toImageHalfInterlaced()
	{
		final Image img = Image.createImage(halfWidth, halfHeight);
		final javax.microedition.lcdui.Graphics g = img.getGraphics();
		int i=0, j=0, r=0, index=0, pos=0, ypos=0;

		try {
		// Combines the interlaced and quarter cases: only the first halfHeight luma rows are read,
		// in pairs, each using the even column, giving halfWidth x halfHeight.
		for (i=0, r=0; i < halfHeight; i+=2)
		{
			index = 0;
			pos = halfWidth * (i>>1);
			ypos = i * width;
			for (j=0; j < halfWidth; j++, pos++, ypos +=2, index++)
			{
				final int u = uPlane[pos] & 0xFF;
				final int v = vPlane[pos] & 0xFF;

				final int uTb = YuvTables.cbToBlue[u];
				final int uTg = YuvTables.cbToGreen[u] + YuvTables.crToGreen[v];
				final int uTr = YuvTables.crToRed[v];

				final int y0 = YuvTables.yToRgb[yPlane[ypos] & 0xFF];
				// | (macro)clamps & bitwise ors
				rgbTop[index] = ClampTable.clamp[ (CLAMPRANGEDIV2) + ((y0+uTr)>>13) ]<<16
								| ClampTable.clamp[ (CLAMPRANGEDIV2) + ((y0-uTg)>>13) ]<<8
								| ClampTable.clamp[ (CLAMPRANGEDIV2) + ((y0+uTb)>>13) ];

				final int y1 = YuvTables.yToRgb[yPlane[ypos+width] & 0xFF];
				// | (macro)clamps & bitwise ors
				rgbBottom[index] = ClampTable.clamp[ (CLAMPRANGEDIV2) + ((y1+uTr)>>13) ]<<16
									| ClampTable.clamp[ (CLAMPRANGEDIV2) + ((y1-uTg)>>13) ]<<8
									| ClampTable.clamp[ (CLAMPRANGEDIV2) + ((y1+uTb)>>13) ];
			}
			g.drawRGB(rgbTop, 0, halfWidth, 0, r++, halfWidth, 1, false);
			g.drawRGB(rgbBottom, 0, halfWidth, 0, r++, halfWidth, 1, false);
		}
		} catch (final Exception e) {
			System.out.println("index="+index+", i="+i+", j="+j+", pos="+pos+", ypos="+ypos);
			System.out.println("frame_Y.length="+yPlane.length+", frame_U.length="+uPlane.length+", frame_V.length="+vPlane.length);
		}
		return img;
	}


	// scale image to the target size given in configure
	private static Image toImageScaled()
	{
		// Nearest-neighbour scaling: each destination pixel maps back to one source luma sample
		// and its chroma sample.
		final int dw = outputSize.getX(), dh = outputSize.getY();

		// At equal size the plain converter is used. It writes rgbBottom, which configure allocates
		// at the target width for this case.
		if (dw == width && dh == height)
			return toImageFull();

		// Rows are built one at a time in rgbTop, which configure sized to dw in this mode.
		final Image img = Image.createImage(dw, dh);
		final javax.microedition.lcdui.Graphics g = img.getGraphics();
		int i, j, sx, sy, pos=0, ypos=0;

		try {
		// j = y co-ordinate of dest image, i = x co-ordinate of dest
		for (j=0; j < dh; j++)
		{
			// Integer division rounds down, so destination rows map to source rows without running
			// past height-1 while j < dh.
			sy = (j * height / dh);
			for (i=0; i < dw; i++)
			{
				sx = (i * width / dw);
				ypos = sx + (width * sy);
				// Java binds % and / left to right here, so this is (ypos%width)/2 +
				// (width/2)*((ypos/width)/2), i.e. sx/2 + halfWidth*(sy/2). For width 176, height
				// 144 scaled to 220x176, j=100 gives sy=81 and i=50 gives sx=40; ypos=14296 and
				// pos=20+88*40=3540.
				pos = (ypos % width/2) + (width/2 * (ypos / width/2));

				final int u = uPlane[pos] & 0xFF;
				final int v = vPlane[pos] & 0xFF;
				final int y = YuvTables.yToRgb[yPlane[ypos] & 0xFF];

				final int uTb = YuvTables.cbToBlue[u];
				final int uTg = YuvTables.cbToGreen[u] + YuvTables.crToGreen[v];
				final int uTr = YuvTables.crToRed[v];

				// | (macro)clamps & bitwise ors
				rgbTop[i] = ClampTable.clamp[ (CLAMPRANGEDIV2) + ((y+uTr)>>13) ]<<16
							| ClampTable.clamp[ (CLAMPRANGEDIV2) + ((y-uTg)>>13) ]<<8
							| ClampTable.clamp[ (CLAMPRANGEDIV2) + ((y+uTb)>>13) ];
			}
			// Draws the finished row at destination row j; unlike the other converters there is no
			// separate row counter.
			g.drawRGB(rgbTop, 0, dw, 0, j, dw, 1, false);
		}
		} catch (final Exception e) {
			// ignored: the partly drawn image is returned
		}
		// If an exception stopped the loops, the rows drawn so far are kept and the remaining rows
		// stay as createImage left them.
		return img;
	}
}
