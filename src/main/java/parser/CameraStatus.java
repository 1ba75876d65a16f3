/*
 * Parses a camera server's query response into a device id, a model, a channel count and
 * per-channel arrays, and answers 1-based per-channel lookups. parseResponse first checks for null
 * and for known refusal texts, then pulls tagged values through StringUtils. loaded becomes true
 * only when every step succeeds. reset clears the arrays up to channelCount, then clears the
 * scalar fields, leaving the object unloaded.
 */
package parser;

import utility.StringUtils;

public final class CameraStatus {

	private String deviceId;

	private int modelId;

	private int channelCount;

	private int[] protocolIds;

	private String[] protocolNames;

	private int[] domeIds;

	private String[] cameraTitles;

	private float totalPps;

	private boolean loaded;

	public CameraStatus() {
		deviceId = null;
		modelId = 0;
		channelCount = 0;
		totalPps = 0.0F;
		loaded = false;
	}

	/**
	 * Parse query response and save basic info of camera
	 * 
	 * @param response
	 *            : response from Query camera server request
	 * @return int: 0: success, -1:error 1: null response(server broke) ,2: max
	 *         connection, 3: another administrator, 4: authentication error
	 **/
	public final int parseResponse(String response) {
		// The order of the checks sets the return code: null gives 1 before any text is searched,
		// and a response with several refusal texts reports the first one matched.
		if (response == null)
			return 1;
		if (response.indexOf("connecting full") != -1)
			return 2;
		if (response.indexOf("another administrator") != -1)
			return 3;
		if (response.indexOf("Authentication Error") != -1)
			return 4;

		// Any parse failure returns -1 with loaded unchanged, but fields assigned before the
		// failure keep their new values.
		try {
			deviceId = StringUtils.extractTagValue(response, "ID", true);
			modelId = Integer.parseInt(StringUtils.extractTagValue(response, "MODEL_ID", true));
			int brandId = Integer.parseInt(StringUtils.extractTagValue(response, "BRAND_ID", true));
			channelCount = Integer.parseInt(StringUtils.extractTagValue(response, "CHANNELS", true));

			// Each per-channel array gets exactly channelCount slots, so slot i holds channel i+1.
			protocolIds = new int[channelCount];
			StringUtils.parseIntArray(StringUtils.extractTagValue(response, "DOME_PROTOCOL", false), ",", channelCount, protocolIds);

			protocolNames = new String[channelCount];
			StringUtils.parseStringArray(StringUtils.extractTagValue(response, "DOME_PROTOCOL_NAME", false), ",", channelCount, protocolNames);

			domeIds = new int[channelCount];
			StringUtils.parseIntArray(StringUtils.extractTagValue(response, "DOME_ID", false), ",", channelCount, domeIds);

			cameraTitles = new String[channelCount];
			StringUtils.parseStringArray(StringUtils.extractTagValue(response, "CAMERA_TITLE", false), ",", channelCount, cameraTitles);

			// Titles starting with '%' are stored encoded and are decoded in place; an empty title
			// stays empty.
			for (int i = 0; i < channelCount; i++) {
				if (cameraTitles[i].startsWith("%"))
					cameraTitles[i] = StringUtils.decodeHexString(StringUtils.unpackTriples(cameraTitles[i]));
			}

			totalPps = Float.parseFloat(StringUtils.extractTagValue(response, "TOTAL_PPS", true));

			String mjpegText = StringUtils.extractTagValue(response, "MJPEG", false);
			boolean mjpegSupported = false;
			if (!mjpegText.equals(""))
				mjpegSupported = mjpegText.equals("1");

			String transcoderText = StringUtils.extractTagValue(response, "TRANSCODER", false);
			boolean transcoderSupported = false;
			if (!transcoderText.equals(""))
				transcoderSupported = transcoderText.equals("1");

		} catch (Exception e) {
			return -1;
		}
		// Reached only after every extraction and parse has succeeded.
		loaded = true;
		return 0;
	}

	public final boolean isLoaded() {
		return loaded;
	}

	/**
	 * True while this login is still open (a force kick resets it), so playback can go on over
	 * the same session.
	 */
	public final boolean playbackNeedsSession() {
		return loaded;
	}

	/**
	 * The arrays are cleared before channelCount is zeroed, because the loop bound comes from
	 * channelCount.
	 */
	public final void reset() {
		deviceId = null;
		modelId = 0;

		for (int i = 0; i < channelCount; i++) {
			protocolIds[i] = 0;
			protocolNames[i] = null;
			domeIds[i] = 0;
			cameraTitles[i] = null;
		}

		channelCount = 0;
		totalPps = 0.0F;
		loaded = false;
	}

	public final String getDeviceId() {
		return deviceId;
	}

	public final int getModelId() {
		return modelId;
	}

	public final int getChannelCount() {
		return channelCount;
	}

	/**
	 * Channels are 1-based: channel 1 reads slot 0, and channel 0 or channelCount+1 returns 0
	 * without touching the array.
	 */
	public final int getProtocolId(int channel) {
		if (channel > channelCount || channel < 1)
			return 0;

		return protocolIds[channel - 1];
	}

	public final int getDomeId(int channel) {
		if (channel > channelCount || channel < 1)
			return 0;

		return domeIds[channel - 1];
	}

	/**
	 * An out-of-range channel returns the fixed text "unknow" rather than null.
	 */
	public final String getCameraTitle(int channel) {
		if (channel > channelCount || channel < 1)
			return "unknow";

		return cameraTitles[channel - 1];
	}

	public final float getTotalPps() {
		return totalPps;
	}

}
