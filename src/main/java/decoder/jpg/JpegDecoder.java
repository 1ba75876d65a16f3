package decoder.jpg;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class JpegDecoder extends JpegCore {
	private static int width = 0;
	private static int height = 0;

	public static void readDimensions(byte[] data) {
		if (data == null || data.length < 2)
			return;
		if (((data[0] & 0xff) != 255) || ((data[1] & 0xff) != 216))
			return;
		// SOF0 segment: height is stored before width
		for (int i = 34; i + 8 < data.length; i++) {
			if (((data[i] & 0xff) == 255) && ((data[i + 1] & 0xff) == 192)) {
				height = ((((data[i + 5] & 0xff) << 8) | (data[i + 6] & 0xff)) & 0xffff);
				width = ((((data[i + 7] & 0xff) << 8) | (data[i + 8] & 0xff)) & 0xffff);
			}
		}
	}

	public static int getWidth() {
		return width;
	}

	public static int getHeight() {
		return height;
	}

	public static Image decode(final InputStream input) throws Exception {
		var state = new Object() {
			boolean started;
			int globalState;
			InputStream input;
			byte[] dataBuffer;
			int bytesInBuffer;
			int bufferPos;
			boolean endOfInput;
			int imageWidth;
			int imageHeight;
			int numComponents;
			int colorSpace;
			int outColorSpace;
			boolean colorConversionNeeded;
			boolean bufferedMode;
			int dctMethod;
			boolean fancyUpsampling;
			boolean blockSmoothing;
			boolean quantizeColors;
			boolean onePassQuantize;
			boolean twoPassQuantize;
			boolean rawDataOut;
			int frameWidth;
			int frameHeight;
			int frameComps;
			int[] compIds;
			int linesDecoded;
			int inputScanNumber;
			int inputRow;
			int outputScanNumber;
			int outputRow;
			int[][] coefBits;
			QuantizationTable[] qTables = new QuantizationTable[4];
			HuffmanTable[] dcTables = new HuffmanTable[4];
			HuffmanTable[] acTables = new HuffmanTable[4];
			int dataPrecision;
			ComponentInfo[] components;
			boolean huffmanSynced;
			boolean progressiveMode;
			byte[] huffmanBuf = new byte[16];
			byte[] huffmanBits = new byte[16];
			byte[] huffmanVals = new byte[16];
			int restartInterval;
			boolean noDnlMarker;
			byte markerNeeded;
			boolean errorFlag;
			byte errorCode;
			boolean huffmanLoaded;
			int mcuCount;
			int restartCount;
			int scanComps;
			int scanBytes;
			byte[] rangeTable;
			int totalMCU;
			int mcuCounter;
			ComponentInfo[] scanComponents = new ComponentInfo[4];
			int mcusPerRow;
			int mcuRows;
			int[] blockMembership = new int[10];
			int spectralStart;
			int spectralEnd;
			int approxHigh;
			int approxLow;
			int unreadMarker;
			int[] quantCoeffs = new int[64];
			int[] numBits = new int[1];
			DecodeMaster master;
			MainController mainController;
			CoefficientController coefController;
			PostController postController;
			InputController inputController;
			MarkerReader markerReader;
			EntropyDecoder entropyDecoder;
			InverseDct inverseDct;
			Upsampler upsampler;
			ColorConverter colorConverter;
			ColorQuantizer colorQuantizer;
		};

		state.input = input;

		Image img = null;
		readSegments(state);
		readSegments(state, true);
		state.colorConversionNeeded = state.huffmanSynced;
		initDecode(state);

		byte[][] outBuf = new byte[1][(((((state.frameWidth * state.frameComps * 8 + 7) / 8) + 3) / 4) * 4)];
		int startFrom = state.linesDecoded;
		final int[] imageArray = new int[state.frameWidth];

		img = Image.createImage(state.frameWidth, state.frameHeight);
		Graphics graphics = img.getGraphics();
		while (state.linesDecoded < state.frameHeight) {
			decodeLines(state, outBuf, 1);

			for (int i = 0; i < state.frameWidth; i++)
				imageArray[i] = (((((outBuf[0][i * 3 + 2] & 0xff) << 16) + (((outBuf[0][i * 3 + 1] & 0xff) << 8))) + (outBuf[0][i * 3] & 0xff)));

			graphics.setClip(0, startFrom, state.frameWidth, 1);
			graphics.drawRGB(imageArray, 0, state.frameWidth, 0, startFrom, state.frameWidth, 1, false);
			startFrom = state.linesDecoded;
		}
		postDecode(state);
		releaseMemory(state);
		return img;
	}

	public static Image decodeScaled(final InputStream input, int scaleType) throws Exception {
		if ((scaleType < 0) || (scaleType > 4))
			return null;

		var state = new Object() {
			boolean started;
			int globalState;
			InputStream input;
			byte[] dataBuffer;
			int bytesInBuffer;
			int bufferPos;
			boolean endOfInput;
			int imageWidth;
			int imageHeight;
			int numComponents;
			int colorSpace;
			int outColorSpace;
			boolean colorConversionNeeded;
			boolean bufferedMode;
			int dctMethod;
			boolean fancyUpsampling;
			boolean blockSmoothing;
			boolean quantizeColors;
			boolean onePassQuantize;
			boolean twoPassQuantize;
			boolean rawDataOut;
			int frameWidth;
			int frameHeight;
			int frameComps;
			int[] compIds;
			int linesDecoded;
			int inputScanNumber;
			int inputRow;
			int outputScanNumber;
			int outputRow;
			int[][] coefBits;
			QuantizationTable[] qTables = new QuantizationTable[4];
			HuffmanTable[] dcTables = new HuffmanTable[4];
			HuffmanTable[] acTables = new HuffmanTable[4];
			int dataPrecision;
			ComponentInfo[] components;
			boolean huffmanSynced;
			boolean progressiveMode;
			byte[] huffmanBuf = new byte[16];
			byte[] huffmanBits = new byte[16];
			byte[] huffmanVals = new byte[16];
			int restartInterval;
			boolean noDnlMarker;
			byte markerNeeded;
			boolean errorFlag;
			byte errorCode;
			boolean huffmanLoaded;
			int mcuCount;
			int restartCount;
			int scanComps;
			int scanBytes;
			byte[] rangeTable;
			int totalMCU;
			int mcuCounter;
			ComponentInfo[] scanComponents = new ComponentInfo[4];
			int mcusPerRow;
			int mcuRows;
			int[] blockMembership = new int[10];
			int spectralStart;
			int spectralEnd;
			int approxHigh;
			int approxLow;
			int unreadMarker;
			int[] quantCoeffs = new int[64];
			int[] numBits = new int[1];
			DecodeMaster master;
			MainController mainController;
			CoefficientController coefController;
			PostController postController;
			InputController inputController;
			MarkerReader markerReader;
			EntropyDecoder entropyDecoder;
			InverseDct inverseDct;
			Upsampler upsampler;
			ColorConverter colorConverter;
			ColorQuantizer colorQuantizer;
		};

		state.input = input;

		Image img = null;
		readSegments(state);
		readSegments(state, true);
		state.colorConversionNeeded = state.huffmanSynced;
		initDecode(state);

		byte[][] outBuf = new byte[1][(((((state.frameWidth * state.frameComps * 8 + 7) / 8) + 3) / 4) * 4)];
		int[] tempMCU = null;
		int w = 0;
		int h = 0;

		// 1 halves the width, 2 the height, 3 and 4 both
		switch (scaleType) {
		case 0:
			w = state.frameWidth;
			h = state.frameHeight;
			tempMCU = new int[state.frameWidth];
			break;
		case 1:
			w = state.frameWidth / 2;
			h = state.frameHeight;
			tempMCU = new int[state.frameWidth / 2];
			break;
		case 2:
			w = state.frameWidth;
			h = state.frameHeight / 2;
			tempMCU = new int[state.frameWidth];
			break;
		case 3:
		case 4:
			w = state.frameWidth / 2;
			h = state.frameHeight / 2;
			tempMCU = new int[state.frameWidth / 2];
			break;
		}
		int y = 0;
		img = Image.createImage(w, h);
		Graphics graphics = img.getGraphics();
		while (state.linesDecoded < state.frameHeight) {
			decodeLines(state, outBuf, 1);

			switch (scaleType) {
			case 0:
				for (int jj = 0; jj < w; jj++)
					tempMCU[jj] = (((((outBuf[0][jj * 3 + 2] & 0xff) << 16) + (((outBuf[0][jj * 3 + 1] & 0xff) << 8))) + (outBuf[0][jj * 3] & 0xff)));
				graphics.setClip(0, y, w, 1);
				graphics.drawRGB(tempMCU, 0, w, 0, y, w, 1, false);
				y++;
				break;

			case 1:
				for (int jj = 0; jj < w; jj++)
					tempMCU[jj] = (((((outBuf[0][jj * 6 + 2] & 0xff) << 16) + (((outBuf[0][jj * 6 + 1] & 0xff) << 8))) + (outBuf[0][jj * 6] & 0xff)));
				graphics.setClip(0, y, w, 1);
				graphics.drawRGB(tempMCU, 0, w, 0, y, w, 1, false);
				y++;
				break;

			case 2:
				for (int jj = 0; jj < w; jj++)
					tempMCU[jj] = (((((outBuf[0][jj * 3 + 2] & 0xff) << 16) + (((outBuf[0][jj * 3 + 1] & 0xff) << 8))) + (outBuf[0][jj * 3] & 0xff)));
				graphics.setClip(0, y, w, 1);
				graphics.drawRGB(tempMCU, 0, w, 0, y, w, 1, false);
				decodeLines(state, outBuf, 1); //skip a line
				y++;
				break;

			case 3:
			case 4:
				for (int jj = 0; jj < w; jj++)
					tempMCU[jj] = (((((outBuf[0][jj * 6 + 2] & 0xff) << 16) + (((outBuf[0][jj * 6 + 1] & 0xff) << 8))) + (outBuf[0][jj * 6] & 0xff)));
				graphics.setClip(0, y, w, 1);
				graphics.drawRGB(tempMCU, 0, w, 0, y, w, 1, false);
				decodeLines(state, outBuf, 1); //skip a line
				y++;
				break;
			}
		}
		postDecode(state);
		releaseMemory(state);
		return img;
	}
}
