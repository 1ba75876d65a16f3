package parser;

import utility.StringUtils;

/**
 * This class contains basic information of the server product.
 */
public final class ProductStatus {

	private String deviceId;

	private String model;

	private String[] protocolNames;

	private boolean loaded;

	public ProductStatus() {
		deviceId = null;
		model = null;
		loaded = false;
	}

	/**
	 * Parse query response and save basic info of camera
	 * 
	 * @param response
	 *            : response from Query camera server request
	 * @return int: 0: success, -1:error 1: null response(server broke) ,2: max
	 *         connection, 3: system upgrading
	 **/
	public final int parseResponse(String response) {
		if (response == null)
			return 1;

		// Status checks are substring tests and take priority over tag parsing.
		if (response.indexOf("Connection full") != -1)
			return 2;

		if (response.indexOf("System is upgrading now") != -1)
			return 3;

		try {
			deviceId = StringUtils.extractTagValue(response, "ID", true);
			model = StringUtils.extractTagValue(response, "Model", true);

			// The != "" test compares references, not contents; the array length is the comma
			// count, so a list ending in a comma gives one slot per name.
			if ((response = StringUtils.extractTagValue(response, "DOME_PROTOCOL_NAME", false)) != "") {
				protocolNames = new String[StringUtils.countOccurrences(response, ",")];
				StringUtils.parseStringArray(response, ",", protocolNames.length, protocolNames);
			}
		} catch (Exception e) {
			return -1;
		}

		loaded = true;
		return 0;
	}

	public final boolean isLoaded() {
		return loaded;
	}

	/**
	 * Only deviceId and loaded are cleared; model and protocolNames keep their values.
	 */
	public final void reset() {
		deviceId = null;
		loaded = false;
	}

	public final String getDeviceId() {
		return deviceId;
	}

	/**
	 * Throws if called before a successful parse, since model is then null.
	 */
	public final String getProductName() {
		if (model.equals("Megapixel"))
			return "NetWatch";

		return "VideoServer";
	}

}
