package http;

import parser.Bookmark;
import parser.ProductStatus;
import utility.LogBuffer;

/**
 * Client for one NVR / IP camera (device type 4) over HTTP, on the DVR's paths. login() must
 * succeed before openStream() and logout(), which reuse its saved request and device id.
 */
public final class NvrClient extends BaseSession {
	private HttpRequest session = null; // http session

	private ProductStatus productStatus = new ProductStatus();

	public NvrClient() {
	}

	/**
	 * The login reply names no stream mode: the @2 record stream (mode 0), as for a DVR.
	 */
	public final int getStreamMode() {
		return 0;
	}

	public final ProductStatus getProductStatus() {
		return productStatus;
	}

	/*
	 * 1. test if http client still alive 2. login (with digest
	 * authentication if requested) 3. parse the login data.
	 */
	public final int login(Bookmark bookmark, boolean copyBack) {
		int code = 0;

		HttpRequest request = new HttpRequest();
		request.setHost(bookmark.getAddress());
		request.setPort(bookmark.getPort());

		// A nonzero code from connect ends login before any request is sent.
		if ((code = connect(request)) != 0)
			return code;

		String challenge = null;

		try {
			LogBuffer.writeLine("start NVR login process");

			String loginUri = "/auth/login";

			request.setMethod("GET");
			request.setPath(loginUri + getInterfaceSuffix());

			HttpResponse response = client.send(request);

			if (response.isError()) {
				LogBuffer.writeLine("First login failed, http err="
						+ response.getErrorCode());
				// A connect failure (code 2) on this first request is reported as 26; other
				// transport codes pass through unchanged, as on the second request.
				return (response.getErrorCode() == 2) ? 26 : response.getErrorCode();
			}

			// The unauthenticated request must be refused with 401 to carry the digest challenge;
			// any other status gives 12.
			if (response.getStatusCode() != 401) {
				LogBuffer.writeLine("login page not found or no authenticating, RC="
						+ response.getStatusCode());
				return 12;
			}

			if ((challenge = response.getHeader("www-authenticate")) == null) {
				LogBuffer.writeLine("No www-authenticate exist, no authentication could be done");
				return 21;
			}

			DigestAuth authenticator = new DigestAuth();
			// The digest is computed for loginUri without getInterfaceSuffix(), while the request
			// path carries the suffix.
			authenticator.initialize(challenge, bookmark.getUsername(), bookmark
					.getPassword(), loginUri, "GET");
			request.setAuth(authenticator);

			// The same request object is sent again, now with the Authorization header.
			response = client.send(request);

			if (response.isError()) {
				LogBuffer.writeLine("error while login again, http err="
						+ response.getErrorCode());
				return response.getErrorCode();
			}

			switch (response.getStatusCode()) {
			case 200: // Success!!
				break;
			case 401: // Still No Auth!!
				return 22;
			case 404: // Still No file, Wrong Device
				return 12;
			default:
				return 23;
			}

			ProductStatus newStatus = new ProductStatus();

			switch (newStatus.parseResponse(response.getBody())) {
			case 0:
				break;
			case 2:
				return 25;
			case 3:
				return 27;
			default: // 1: null response, -1: bad data
				return 24;
			}

			LogBuffer.writeLine("login successfully");

			// session and productStatus change only after every check passed; a failed login keeps
			// the previous ones.
			session = request; // save auth credentials
			productStatus = newStatus;

			if (copyBack) {
				bookmark.setAddress(session.getHost());
				bookmark.setPort(session.getPort());
			}
		} catch (Exception ex) {
			// Only an exception with exactly this message gives 21; any other gives 23.
			if ("Wrong authentication challenge".equals(ex.getMessage())) {
				LogBuffer.writeLine("Authenticating failed, wrong challenge we got: \n"
						+ challenge);
				code = 21;
			} else {
				LogBuffer.writeLine("Exception happens while login: "
						+ ex.getMessage());
				code = 23;
			}
		}

		return code;
	}

	/*
	 * open the live stream: mode 0 the record stream, mode 1 one JPEG per request
	 */
	public final HttpResponse openStream(int deviceType, int mode) {
		// Any mode other than 1 opens the record stream; deviceType is only logged.
		String command = (mode == 1) ? "/ivop.get?intra1.jpg" : "/video.vdo?ch1=1&action=live";
		// The device id comes from the last successful login; before one, or after logout(),
		// productStatus was not filled by a login.
		command += "&THREAD_ID=" + productStatus.getDeviceId();
		LogBuffer.writeLine("open stream of device type " + deviceType + ": " + command);

		// Requires a prior successful login, otherwise session is null.
		session.setPath(command + getInterfaceSuffix());

		return requestStream(session);
	}

	public final void logout() {
		if (session == null) {
			LogBuffer.writeLine("No necessary to logout, we haven't login");
			return;
		}

		// A fresh request, so the logout carries no Authorization header.
		HttpRequest request = new HttpRequest();
		request.setHost(session.getHost());
		request.setPort(session.getPort());
		request.setPath("/Forcekick.set?ITSELF&THREAD_ID="
				+ productStatus.getDeviceId() + getInterfaceSuffix());

		HttpResponse response = client.send(request);
		LogBuffer.writeLine("logout, http err=" + response.getErrorCode() + ", RC="
				+ response.getStatusCode());

		// reset for whatever response we got
		session = null;
		productStatus.reset();
	}
}
