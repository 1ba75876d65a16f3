package decoder;

import javax.microedition.lcdui.Image;

import dataframe.BaseImage;
import decoder.mp4.BlockDecoder;
import decoder.mp4.Mp4Demuxer;
import decoder.mp4.Mp4Parser;
import decoder.h264.SliceDecoder;
import main.LiveViewCanvas;
import sys.AppResources;

/**
 * Decodes the frames the StreamWorker reads (or a single image) by their format and hands the
 * picture to the canvas. A frame that fails to decode is dropped and the last picture stays.
 */
public final class FrameDecoder
{
	private LiveViewCanvas canvas;
	private int width = 0;
	private int height = 0;
	private boolean paused = false;
	private boolean skipping = false;
	private SliceDecoder h264 = null;

	public FrameDecoder(final LiveViewCanvas canvas) {
		this.canvas = canvas;
	}

	/**
	 * Zero matches no image size, so the next shown frame resizes the view.
	 */
	public final synchronized void reset() {
		width = 0;
		height = 0;
	}

	public final int getWidth() {
		return width;
	}

	public final int getHeight() {
		return height;
	}

	/**
	 * While paused (a single image is shown) the canvas keeps the date it was given. A new stream
	 * or a single image ends the skipping that skipFrame began.
	 */
	public final void setPaused(final boolean paused) {
		this.paused = paused;
		skipping = false;
	}

	/**
	 * Drops the frames a stopping stream still decodes.
	 */
	public final void skipFrame() {
		skipping = true;
	}

	/**
	 * Runs under the same lock as reset(). A null frame or one with no decoded bytes returns at
	 * once, and nothing on the canvas changes.
	 */
	public final synchronized void decodeFrame(final BaseImage frame) {
		if (frame == null || frame.getDecoded() == null)
			return;
		final long start = System.currentTimeMillis();
		final byte[] data = frame.getDecoded();
		Image image = null;
		try {
			switch (frame.format) {
			case 13:
			case 209:
			case 210:
				image = Image.createImage(data, 0, data.length);
				break;
			case 14:
			case 225:
			case 226:
				// only intra VOPs are decoded; for the others the last picture stays
				if (Mp4Parser.parseSequence(data) && Mp4Parser.isIntraCoded()) {
					final Mp4Demuxer mp4 = new Mp4Demuxer();
					mp4.decodeFrame();
					mp4.decodeBlock(data);
					ImageDecoder.decodeBytes(BlockDecoder.getLumaPlane(), BlockDecoder.getCbPlane(), BlockDecoder.getCrPlane(),
							BlockDecoder.getFrameWidth(), BlockDecoder.getFrameHeight(), 0, false, null);
					mp4.finishFrame();
					image = ImageDecoder.getImage();
				}
				break;
			case 15:
			case 241:
			case 242:
				// One SliceDecoder is kept across frames and is created on the first H.264 frame
				// only. setInterlaced(false) is therefore called once, not per frame.
				if (h264 == null) {
					h264 = new SliceDecoder();
					SliceDecoder.setInterlaced(false);
				}
				h264.decodeStream(data);
				ImageDecoder.decodeChars(SliceDecoder.getLumaPlane(), SliceDecoder.getCbPlane(), SliceDecoder.getCrPlane(),
						SliceDecoder.getWidth(), SliceDecoder.getHeight(), 0, false, null);
				image = ImageDecoder.getImage();
				break;
			default:
				break;
			}
		} catch (Exception e) {
			// Any exception while decoding drops only this frame. The canvas keeps the picture it
			// already has.
			image = null;
		}
		// Decoding still runs while skipping, so the H.264 decoder still takes in every frame.
		// Only the hand-off to the canvas is dropped.
		if (image == null || skipping)
			return;
		canvas.baseImage = frame;
		canvas.image = image;
		// setViewSize is called only when the size changes. After reset() zeroes the size, the
		// next frame always calls it.
		if (image.getWidth() != width || image.getHeight() != height) {
			width = image.getWidth();
			height = image.getHeight();
			canvas.setViewSize(width, height);
		}
		// While paused, the frame and image are still replaced, but the timestamp the canvas shows
		// stays as it was.
		if (!paused)
			canvas.setTimestamp(frame.getTimestamp(), frame.getCode());
		// The time covers decoding and the canvas updates above, but not renderFrame.
		AppResources.decodeTime = System.currentTimeMillis() - start;
		canvas.renderFrame();
	}
}
