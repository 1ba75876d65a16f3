/*
 * Drives an HTTP session with a DVR. login answers the device's 401 digest challenge, parses the
 * device data and keeps the authenticated request as session. Later commands go through
 * executeCommand, which requires loaded login data, copies host and port from session, can reuse
 * its authenticator, and maps failures to per-command return codes; CommandThread runs the same
 * method on a background thread. Results land in shared fields (times, camera titles, event list,
 * config table, domeBusy) that the getters expose. fetchPlaybackTime and fetchCameraTitles need no
 * login and connect straight from a Bookmark.
 */
package http;

import parser.Bookmark;
import parser.CameraStatus;
import parser.EventList;
import parser.ParameterTableParser;
import parser.PtzCommand;
import utility.LogBuffer;
import utility.StringUtils;

public final class DvrClient extends BaseSession {
	/**
	 * Set by fetchPlaybackTime or by code 12 in executeCommand, together with endTime. A tag the
	 * device leaves out or sends empty gives 0.
	 */
	private long startTime = 0;
	private long endTime = 0;

	/**
	 * Count of comma-terminated titles from the last parse. Slots in cameraTitles beyond it may
	 * still hold titles from an earlier parse.
	 */
	private int channelCount = 0;
	/**
	 * Fixed at 16 slots, so title parsing stops after 16 entries.
	 */
	private String cameraTitles[] = new String[16];

	/**
	 * Null until a login succeeds, and set back to null by a force kick. executeCommand reads its
	 * host, port and authenticator; openVideoStream sends through it directly.
	 */
	private HttpRequest session = null; // http session

	/**
	 * Replaced only by a successful login. Its isLoaded() gates each executeCommand call and both
	 * force-kick methods.
	 */
	private CameraStatus loginData = new CameraStatus();
	private EventList eventList = new EventList();
	private ParameterTableParser configData = new ParameterTableParser();

	/**
	 * Set by controlDome so that only one dome move runs at a time. Cleared when the dome command
	 * fails, after its STOP step, and on login.
	 */
	private boolean domeBusy = false;
	/**
	 * Always 0, 1 or 2, as chosen by openVideoStream.
	 */
	private int streamMode = 0;

	public DvrClient() {
	}

	public final long getStartTime() {
		return startTime;
	}

	public final long getEndTime() {
		return endTime;
	}

	public final int getChannelCount() {
		return channelCount;
	}

	/**
	 * channel is 1-based: 1 reads slot 0, and 0 or any value above 16 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public final String getCameraTitle(int channel) {
		// channel = 1 ~ 16
		return cameraTitles[channel - 1];
	}

	public final CameraStatus getLoginData() {
		return loginData;
	}

	public final EventList getEventList() {
		return eventList;
	}

	public final ParameterTableParser getConfigData() {
		return configData;
	}

	public final boolean isDomeBusy() {
		return domeBusy;
	}

	/**
	 * Opens its own request to the bookmark's host and port rather than using session, so no login
	 * is needed. Returns 0 on success; connect's or the HTTP layer's error code; 12 for a wrong
	 * page or 404; 47 for 403; and 31 for other statuses or any exception. With copyBack, the
	 * bookmark receives the request's host and port.
	 */
	public final int fetchPlaybackTime(Bookmark bookmark, boolean copyBack) {
		int code = 0;
		HttpRequest request = new HttpRequest();
		request.setHost(bookmark.getAddress());
		request.setPort(bookmark.getPort());

		if ((code = connect(request)) != 0)
			return code;

		String method = "get PB Time"; // for debug message

		try {
			request.setMethod("GET");
			request.setPath("/info.get?PBTime" + getInterfaceSuffix());

			HttpResponse response = client.send(request);

			if (response.isError()) {
				LogBuffer.writeLine(method + " failed, http err="
						+ response.getErrorCode());
				return response.getErrorCode();
			}

			String body;
			switch (response.getStatusCode()) {
			case 200:
				body = response.getBody();
				// A 200 page that lacks a StartTime tag is treated as the wrong page and gives 12.
				if (body != null && body.indexOf("StartTime") == -1) {
					code = 12; // not the correct page
					break;
				}

				String dvrStart = StringUtils
						.extractTagValue(body, "StartTime");
				String dvrEnd = StringUtils.extractTagValue(body, "EndTime");

				LogBuffer.writeLine("dvrStart=" + dvrStart + ", dvrEnd="
						+ dvrEnd);

				// A missing or empty tag gives 0. A non-numeric value throws
				// NumberFormatException, which the catch turns into 31.
				if (dvrStart == null)
					this.startTime = 0;
				else if (dvrStart.equals(""))
					this.startTime = 0;
				else
					this.startTime = Long.parseLong(dvrStart);

				if (dvrEnd == null)
					this.endTime = 0;
				else if (dvrEnd.equals(""))
					this.endTime = 0;
				else
					this.endTime = Long.parseLong(dvrEnd);

				if (copyBack) {
					bookmark.setAddress(request.getHost());
					bookmark.setPort(request.getPort());
				}

				break;

			case 403:
				// system no permit
				LogBuffer.writeLine("No permission for \"" + method
						+ "\" command");
				code = 47;

				break;

			case 404:
				LogBuffer.writeLine("The request page about \"" + method
						+ "\" is not exist");
				code = 12;

				break;

			default:
				LogBuffer.writeLine(method + " failed, got RC="
						+ response.getStatusCode());
				code = 31;
			}
		} catch (Exception ex) {
			// unknown exception
			LogBuffer.writeLine("Exception happens while " + method + ": "
					+ ex);
			code = 31;
		}

		return code;
	}

	/**
	 * Follows the same flow as fetchPlaybackTime, but returns 48 for unexpected statuses and
	 * exceptions. The CAMERA_TITLE value is split on commas into cameraTitles.
	 */
	public final int fetchCameraTitles(Bookmark bookmark, boolean copyBack) {
		int code = 0;
		HttpRequest request = new HttpRequest();
		request.setHost(bookmark.getAddress());
		request.setPort(bookmark.getPort());

		if ((code = connect(request)) != 0)
			return code;

		String method = "get Camera Title"; // for debug message

		try {
			request.setMethod("GET");
			request.setPath("/info.get?CAMERA_TITLE" + getInterfaceSuffix());

			HttpResponse response = client.send(request);

			if (response.isError()) {
				LogBuffer.writeLine(method + " failed, http err="
						+ response.getErrorCode());
				return response.getErrorCode();
			}

			String body;
			switch (response.getStatusCode()) {
			case 200:
				body = response.getBody();
				if (body != null && body.indexOf("CAMERA_TITLE") == -1) {
					code = 12; // not the correct page
					break;
				}

				String cameraTitle = StringUtils.extractTagValue(body,
						"CAMERA_TITLE");

				int start = 0;
				int end = 0;
				int channel = 0;

				// Each title must end with a comma, and text after the last comma is dropped. For
				// example, "A,B,C" gives titles A and B with channelCount 2, while "A,B,C," gives
				// three. At most 16 titles are read.
				while (channel < cameraTitles.length
						&& (end = cameraTitle.indexOf(",", start)) != -1) {
					cameraTitles[channel] = cameraTitle.substring(start, end);
					start = end + 1;
					channel++;
				}

				// Unlike the code 13 path in executeCommand, this method decodes titles that start
				// with '%' after splitting.
				this.channelCount = channel;

				// titles starting with '%' are encoded, decode them
				for (int i = 0; i < this.channelCount; i++) {
					// An empty title ("A,,B") stays empty.
					if (cameraTitles[i].startsWith("%"))
						cameraTitles[i] = StringUtils
								.decodeHexString(StringUtils
										.unpackTriples(cameraTitles[i]));
				}

				if (copyBack) {
					bookmark.setAddress(request.getHost());
					bookmark.setPort(request.getPort());
				}

				break;

			case 403:
				// system no permit
				LogBuffer.writeLine("No permission for \"" + method
						+ "\" command");
				code = 47;

				break;

			case 404:
				LogBuffer.writeLine("The request page about \"" + method
						+ "\" is not exist");
				code = 12;

				break;

			default:
				LogBuffer.writeLine(method + " failed, got RC="
						+ response.getStatusCode());
				code = 48;
			}
		} catch (Exception ex) {
			// unknown exception
			LogBuffer.writeLine("Exception happens while " + method + ": "
					+ ex);
			code = 48;
		}

		return code;
	}

	/*
	 * 1. test if http client still alive 2. login (with digest
	 * authentication if requested) 3. parse the login data.
	 */
	public final int login(Bookmark bookmark, boolean copyBack) {
		// code stays 0 only if the second request returns 200 and its body parses. Every failure
		// returns a non-zero code before session and loginData are replaced.
		int code = 0;

		// create the http request object
		HttpRequest request = new HttpRequest();
		request.setHost(bookmark.getAddress());
		request.setPort(bookmark.getPort());

		// Returns early with connect's non-zero code, before any request is sent.
		if ((code = connect(request)) != 0)
			return code;

		String challenge = null;

		try {
			LogBuffer.writeLine("start DVR login process");

			String loginUri = "/auth/login";

			request.setMethod("GET");
			request.setPath(loginUri + getInterfaceSuffix());

			HttpResponse response = client.send(request);

			LogBuffer.writeLine("send login command, got RC=" + response.getStatusCode());

			// if errorcode, exit function directly
			if (response.isError()) {
				LogBuffer.writeLine("First login failed, http err="
						+ response.getErrorCode());

				// HTTP-layer error 2 is reported as 26; other error codes pass through unchanged.
				if (response.getErrorCode() == 2)
					return 26;
				else
					return response.getErrorCode();
			}

			// Only a 401 can lead to a successful login. A 200 on the first request falls to
			// default and fails with 12, so the device must ask for digest auth.
			switch (response.getStatusCode()) {
			case 401: // not authorized
				// 1. fetch authentication key from http header
				// 2. initial authenticator with fetched key
				// 3. relogin again with key attached in the header
				LogBuffer.writeLine("Do Authenticating!!");

				DigestAuth authenticator;
				if ((challenge = response.getHeader("www-authenticate")) != null) {
					authenticator = new DigestAuth();
					// The digest is built for the bare loginUri, without the getInterfaceSuffix() that the
					// request carries.
					authenticator.initialize(challenge, bookmark.getUsername(), bookmark
							.getPassword(), loginUri, "GET");

					// The authenticator stays on this request, and the request is kept as session
					// after success. Commands with attachAuth=true reuse it.
					request.setAuth(authenticator);
					LogBuffer.writeLine("Finish Authenticating, login again");

					// The same request object is sent again, now carrying the authenticator.
					response = client.send(request);

					if (response.isError()) {
						LogBuffer.writeLine("error while login again, http err="
								+ response.getErrorCode());
						code = response.getErrorCode();
					} else {
						switch (response.getStatusCode()) {
						case 200: // Success!!
							break;
						case 401: // Still No Auth!!
							LogBuffer.writeLine("still auth failed");
							code = 22;
							break;
						case 404: // Still No file, Wrong Device
							LogBuffer.writeLine("wrong device");
							code = 12;
							break;
						default:
							LogBuffer.writeLine("unknow second login result, RC="
									+ response.getStatusCode());
							code = 23;
							break;
						}
					}

				} else {
					LogBuffer
							.writeLine("No www-authenticate exist, no authentication could be done");
					code = 21;
				}

				break;
			case 404: // No file
				LogBuffer.writeLine("The login page is not found");
				code = 12;
				break;
			default:
				LogBuffer.writeLine("No Authenticating is need, wear");
				code = 12;
				break;
			}

			// login failed, return
			if (code != 0) {
				LogBuffer.writeLine("login failed");
				return code;
			}

			LogBuffer.writeLine("got login data, parsing it");

			// Parsed into a fresh object so that a failed parse leaves the previous loginData in
			// place.
			CameraStatus newLoginData = new CameraStatus();

			// Parse results map as follows: 0 ok, 2→25, 3→27, 4→22, 5→28, and 1 or any other
			// value→24. Case 1 has no break, so it logs and then takes default's 24.
			switch (newLoginData.parseResponse(response.getBody())) {
			case 0:
				break;

			case 1:
				LogBuffer.writeLine("null login response");
			default:
				code = 24;
				break;

			case 2:
				code = 25;
				break;

			case 3:
				code = 27;
				break;
			case 4:
				code = 22;
				break;
			case 5:
				code = 28;
				break;
			}

			if (code != 0)
				return code;

			LogBuffer.writeLine("login successfully");

			// Kept for later commands: executeCommand copies its host and port and, when
			// attachAuth is set, its authenticator. openVideoStream changes its path and sends it
			// directly.
			session = request; // save auth credentials
			loginData = newLoginData; // save device info

			// reset data
			eventList.clear();
			configData.clear();

			// Cleared so that a dome flag left over from an earlier session cannot block
			// controlDome.
			domeBusy = false;

			if (copyBack) {
				bookmark.setAddress(session.getHost());
				bookmark.setPort(session.getPort());
			}
		} catch (Exception ex) {
			// Only an exception carrying exactly this message maps to 21, the same code as a
			// missing challenge. Any other exception gives 23.
			if ("Wrong authentication challenge".equals(ex.getMessage())) {
				LogBuffer.writeLine("Authenticating failed, wrong challenge we got: \n"
						+ challenge);
				code = 21;
			} else {
				// unknown exception, print the error message
				LogBuffer.writeLine("Exception happens while login: "
						+ ex.getMessage());
				code = 23;
			}
		}

		return code;
	}

	/**
	 * Sends the force-kick command for this device's THREAD_ID with code 1. executeCommand then
	 * drops session and resets loginData whatever the reply, so a new login is needed afterwards.
	 * The result code is discarded.
	 */
	public final void forceKick() {
		if (!loginData.isLoaded()) {
			LogBuffer
					.writeLine("Forcekick stopped, we haven't login or the login data has been reset");
			return;
		}

		executeCommand("force kick", 32, 1,
				false, "/Forcekick.set?ITSELF&THREAD_ID="
						+ loginData.getDeviceId(), null);
	}

	/**
	 * Same as forceKick but run on a CommandThread, so the caller does not wait. The session reset
	 * still happens, on that thread.
	 */
	public final void forceKickAsync() {
		if (!loginData.isLoaded()) {
			LogBuffer
					.writeLine("No necessary to forcekick, the login data has been reset");
			return;
		}

		new CommandThread(this, "force kick", 32,
				1, false, "/Forcekick.set?ITSELF&THREAD_ID="
						+ loginData.getDeviceId()).start();
	}

	/**
	 * bandwidth is appended to the query as given. Code 6 has no special handling: a 200 reply is
	 * only logged and returns 0, and a failure returns 33.
	 */
	public final int setBandwidth(String bandwidth) {
		return executeCommand("set bandwidth",
				33, 6, false, "/bandwidth.set?"
						+ bandwidth + "&THREAD_ID=" + loginData.getDeviceId(),
				null);
	}

	/**
	 * Ignored while an earlier dome move is busy. The move runs on a CommandThread, where
	 * executeCommand's code 8 path sends the command, waits a second, sends STOP, and then clears
	 * domeBusy.
	 */
	public final void controlDome(int channel, int ptzCommand,
			int speedOrPercentage) {
		if (domeBusy)
			return;

		domeBusy = true;

		int protocol = loginData.getProtocolId(channel);
		int addr = loginData.getDomeId(channel);

		String pcmd = PtzCommand.commandName(ptzCommand);
		String param = pcmd + "&CH=" + channel + "&DOME_ID=" + addr
				+ "&DOME_PROTOCOL=" + protocol;

		// A value of 0 leaves PERCENTAGE out of the query altogether.
		if (speedOrPercentage != 0) {
			param = param + "&PERCENTAGE=" + speedOrPercentage;
		}

		new CommandThread(this, "set dome control",
				34, 8, false, "/dome.set?"
						+ param + "&THREAD_ID=" + loginData.getDeviceId())
				.start();
	}

	/**
	 * buildChannelParams always ends in '&', so THREAD_ID follows it directly.
	 */
	public final int setPlaybackChannel(int bodyCh, int extCh) {
		return executeCommand("set playback channel",
				35, 4, false,
				"/showpbch.set?" + buildChannelParams(bodyCh, extCh)
						+ "THREAD_ID=" + loginData.getDeviceId(), null);
	}

	/**
	 * Background form of setPlaybackChannel; it is logged under the name "set channel".
	 */
	public final void setPlaybackChannelAsync(int bodyCh, int extCh) {
		new CommandThread(this, "set channel",
				35, 4,
				false, "/showpbch.set?" + buildChannelParams(bodyCh, extCh)
						+ "THREAD_ID=" + loginData.getDeviceId()).start();
	}

	/**
	 * This startTime parameter shadows the field; the field keeps its value.
	 */
	public final int setPlaybackStartTime(long startTime) {
		return executeCommand("set playback start time",
				36, 3, false,
				"/Playback.set?START&StartTime=" + startTime + "&THREAD_ID="
						+ loginData.getDeviceId(), null);
	}

	/**
	 * On a 200 reply, code 9 parses the body into a new EventList. eventList is replaced only if
	 * the parse succeeds; a failed parse returns 45.
	 */
	public final int getPlaybackEventList(String params) {
		return executeCommand("get playback event list",
				37, 9, false, "/event.get?"
						+ params + "&THREAD_ID=" + loginData.getDeviceId(),
				null);
	}

	public final int setPlaybackEvent(int eventId) {
		return executeCommand("set playback event",
				38, 7, false, "/event.set?Index="
						+ eventId + "&THREAD_ID=" + loginData.getDeviceId(),
				null);
	}

	/**
	 * attachAuth is true, so the request reuses the digest authenticator from login for this /auth
	 * path.
	 */
	public final int setPcLanguage(int languageId) {
		return executeCommand("set PC language",
				39, 5, true,
				"/auth/config.set?PCLanguage=" + languageId + "&THREAD_ID="
						+ loginData.getDeviceId(), null);
	}

	/**
	 * Code 0: a 200 body is parsed against loginData into a new ParameterTableParser, which
	 * replaces configData only on success. A failed parse returns 44. Unlike the other commands,
	 * this URL has no THREAD_ID.
	 */
	public final int getMenuConfig() {
		return executeCommand("get menu config",
				40, 0, true,
				"/auth/config.get", null);
	}

	/**
	 * Code 2 makes an HTTP-layer error return 42 instead of retcode 41.
	 */
	public final int setMenuConfig(String params) {
		return executeCommand("set menu config",
				41, 2, true, "/auth/config.set?"
						+ params + "&THREAD_ID=" + loginData.getDeviceId(),
				null);
	}

	/**
	 * Code 10 has no special handling, so a 200 body is only logged.
	 */
	public final int setChannel(int bodyCh, int extCh) {
		return executeCommand("set channel",
				46, 10, false, "/showch.set?"
						+ buildChannelParams(bodyCh, extCh) + "THREAD_ID="
						+ loginData.getDeviceId(), null);
	}

	/**
	 * Background form of setChannel; its result code is discarded.
	 */
	public final void setChannelAsync(int bodyCh, int extCh) {
		new CommandThread(this, "set channel",
				46, 10, false,
				"/showch.set?" + buildChannelParams(bodyCh, extCh)
						+ "THREAD_ID=" + loginData.getDeviceId()).start();
	}

	/**
	 * Orders the two channels, then emits "chN=1&" for each channel from the lower one up to, but
	 * not including, the higher one. Equal channels emit just that channel. A lower bound below 1
	 * shifts both bounds up so the range starts at 1. For example, (3,1) gives "ch1=1&ch2=1&",
	 * (2,2) gives "ch2=1&", and (0,2) becomes 1..3, giving "ch1=1&ch2=1&".
	 */
	private static String buildChannelParams(int bodyCh, int extCh) {
		String display = null;
		int next;
		int last;

		if (extCh < bodyCh) {
			next = extCh;
			last = bodyCh;
		} else {
			next = bodyCh;
			last = extCh;
		}

		if (next < 1) {
			last += 1 - next;
			next = 1;
		}

		if (next == last) {
			display = "ch" + last + "=1&";
		} else {
			display = "";
			for (int j = next; j < last; j++)
				display += "ch" + j + "=1&";
		}

		return display;
	}

	/**
	 * retcode is returned on failure, and code picks per-command handling (1 force kick, 0 config,
	 * 8 dome, 9 events, 12 time, 13 titles). attachAuth attaches the session authenticator.
	 */
	private int executeCommand(String method, int retcode, int code,
			boolean attachAuth, String commandUrl, String commandBody) {
		int result = 0;

		// check if we still have login data
		if (!loginData.isLoaded()) {
			// Without login data nothing is sent, and retcode is returned.
			LogBuffer.writeLine("Haven't login before, execute " + method
					+ " failed");

			// A rejected dome command must still release the domeBusy flag, or controlDome would
			// stay blocked.
			switch (code) {
			case 8:
				domeBusy = false;
			}

			return retcode;
		}

		HttpRequest request = new HttpRequest();
		// A body switches the request to POST and is passed through setQuery. Without a body, no
		// method is set here.
		if (commandBody != null) {
			request.setMethod("POST");
		}
		// A new request is built for each command, copying host and port from session, so session
		// itself is not modified.
		request.setHost(session.getHost());
		request.setPort(session.getPort());
		request.setPath(commandUrl + getInterfaceSuffix());
		if (attachAuth) {
			request.setAuth(session.getAuth());
		}
		if (commandBody != null) {
			request.setQuery(commandBody);
		}

		LogBuffer.writeLine("To execute the cmd '" + commandUrl + "', code="
				+ code);

		try {
			HttpResponse rs = client.send(request);

			// A force kick ends the session after any reply. An HTTP error or non-200 status
			// returns retcode, but session, loginData and domeBusy are reset in every case.
			if (code == 1) { // force kick
				if (rs.isError()) {
					LogBuffer.writeLine("force kick failed, http err="
							+ rs.getErrorCode());
					result = retcode;
				} else {
					switch (rs.getStatusCode()) {
					case 200:
						LogBuffer.writeLine(rs.getBody());
						break; // ok

					default:
						result = retcode;
						LogBuffer.writeLine(rs.getBody());

					}
				}

				// reset for whatever response we got
				session = null;
				loginData.reset();

				domeBusy = false;

				return result;

			} else {
				if (rs.isError()) {
					LogBuffer.writeLine(method + " failed, http err="
							+ rs.getErrorCode());

					// On an HTTP-layer error, code 2 returns 42 and other codes return retcode. A
					// dome command also frees domeBusy here.
					switch (code) {
					case 2:
						result = 42;
						break;
					case 8:
						result = retcode;
						domeBusy = false;
						break;
					default:
						result = retcode;
					}

					return result;
				}

				switch (rs.getStatusCode()) {
				case 200: // ok
					break;

				case 403:
					// system no permit
					LogBuffer.writeLine("No permission for \"" + method
							+ "\" command");

					// A 403 gives 43 for dome commands and 47 for all others.
					switch (code) {
					case 8:
						result = 43;
						domeBusy = false;
						break;
					default:
						result = 47;
					}

					break;

				// 404 has no break, so it logs and then shares default's retcode.
				case 404:
					LogBuffer.writeLine("The request page about \"" + method
							+ "\" is not exist");
				default:
					result = retcode;
					if (code == 8)
						domeBusy = false;
				}

				// Every caller in this class passes a non-zero retcode, so only 200 replies get
				// past this point.
				if (result != 0) {
					LogBuffer.writeLine(method + " failed, got RC="
							+ rs.getStatusCode());
					return result;
				}
			}

			String body = rs.getBody();

			switch (code) {
			case 0:
				LogBuffer.writeLine("start parsing config data");

				// Parsed into a fresh table so that configData is replaced only on success.
				ParameterTableParser ptp = new ParameterTableParser();
				switch (ptp.parseTable(body, loginData)) {
				case 0:
					LogBuffer.writeLine("parsing config data successfully");
					configData = ptp;
					break;
				default:
					result = 44;
				}

				break;

			case 8:
				// Two-step dome move: after the command succeeds, wait 1 s, then send STOP with
				// the same "&CH=..." tail. The recursive call sees the STOP prefix and ends there,
				// clearing domeBusy.
				if (!commandUrl.startsWith("/dome.set?STOP")) {
					// If the sleep is interrupted, the error is only logged and the STOP is still
					// sent. A command that already starts with STOP is sent just once.
					try {
						Thread.sleep(1000);
					} catch (Exception ex) {
						LogBuffer.writeLine("something wrong while we are sleeping");
					}

					// For example, "/dome.set?X&CH=2&DOME_ID=5&..." becomes
					// "/dome.set?STOP&CH=2&DOME_ID=5&...". If the STOP call fails, its own failure
					// path clears domeBusy, and its code is returned.
					commandUrl = "/dome.set?STOP"
							+ commandUrl.substring(
									commandUrl.indexOf("&CH="),
									commandUrl.length());
					return executeCommand(method, retcode, code, attachAuth,
							commandUrl, commandBody);
				}

				domeBusy = false;

				break;

			case 9:
				LogBuffer.writeLine("start event list parsing");

				EventList el = new EventList();
				switch (el.parseEvents(body)) {
				case 0:
					LogBuffer.writeLine("event list parsing successfully");
					eventList = el;
					break;
				default:
					result = 45;
				}

				break;

			case 12: // get time
				// A 200 page without StartTime returns 12. A missing or empty tag sets the time to
				// 0, and a non-numeric one throws into the catch, which returns retcode.
				if (body != null && body.indexOf("StartTime") == -1) {
					result = 12; // not the correct page
					break;
				}

				String dvrStart = StringUtils
						.extractTagValue(body, "StartTime");
				String dvrEnd = StringUtils.extractTagValue(body, "EndTime");

				LogBuffer.writeLine("dvrStart=" + dvrStart + ", dvrEnd="
						+ dvrEnd);

				if (dvrStart == null)
					this.startTime = 0;
				else if (dvrStart.equals(""))
					this.startTime = 0;
				else
					this.startTime = Long.parseLong(dvrStart);

				if (dvrEnd == null)
					this.endTime = 0;
				else if (dvrEnd.equals(""))
					this.endTime = 0;
				else
					this.endTime = Long.parseLong(dvrEnd);
				break;

			case 13: // get camera title
				if (body != null && body.indexOf("CAMERA_TITLE") == -1) {
					result = 12; // not the correct page
					break;
				}

				String cameraTitle = StringUtils.extractTagValue(body,
						"CAMERA_TITLE");

				int start = 0;
				int end = 0;
				int channel = 0;

				// Uses the same comma splitting as fetchCameraTitles, but titles starting with '%'
				// are kept undecoded here.
				while (channel < 16 && (end = cameraTitle.indexOf(",", start)) != -1) {
					cameraTitles[channel] = cameraTitle.substring(start, end);
					start = end + 1;
					channel++;
				}

				channelCount = channel;

				break;

			default:
				// Codes without a parser (2, 3, 4, 5, 6, 7 and 10 among this class's callers) only
				// log the body and return 0.
				LogBuffer.writeLine("got response data: \n" + body);
			}
		} catch (Exception ex) {
			// unknown exception
			LogBuffer.writeLine("Exception happens while " + method + ": "
					+ ex);
			// Any exception, including a number-parsing failure, returns retcode and frees
			// domeBusy for dome commands.
			result = retcode;
			if (code == 8)
				domeBusy = false;
		}

		return result;
	}

	public final int getStreamMode() {
		return streamMode;
	}

	/*
	 * open the video stream of the given channel
	 */
	public final HttpResponse openVideoStream(int channel, int mode,
			boolean isPlayback) {
		// Builds the stream URL and sends it through requestStream on the session request itself.
		// session is null until a login succeeds, so a login is needed first.
		String command = null;
		final String TP = "/";
		String id = loginData.getDeviceId();

		// Modes outside 0–2 fall back to 1. Mode 0 asks /video.vdo for all 16 channel flags: -1
		// turns every flag on, and otherwise only the given channel is 1, so channel 3 gives
		// "ch1=0&ch2=0&ch3=1&...ch16=0&". Modes 1 and 2 ask ivop.get for one channel, with
		// Stream=1 for mode 1 and Stream=0 for mode 2.
		if (mode == 0 || mode == 1 || mode == 2)
			streamMode = mode;
		else
			streamMode = 1;

		switch (streamMode) {
		case 0:
			command = TP + "video.vdo?";

			if (channel == -1) {
				for (int i = 1; i < 17; i++)
					command += "ch" + i + "=1&";
			} else {
				for (int i = 1; i < 17; i++) {
					if (channel == i)
						command += "ch" + i + "=1&";
					else
						command += "ch" + i + "=0&";
				}
			}

			break;

		default: // ivop

			if (channel == -1) { // shouldn't use this mode with channel
									// is -1
				LogBuffer
						.writeLine("passing channel = -1 while using ivop command, reset as 1 to prevent error...");
				channel = 1;
			}

			command = TP + "ivop.get?" + "intra" + channel + ".mp4&";

			command += "Stream="
					+ ((streamMode == 1) ? "1&" : "0&");
		}

		command += "action=" + (isPlayback ? "playback" : "live") + "&THREAD_ID="
				+ id;
		LogBuffer.writeLine("open video stream command: " + command);

		// The session's path is overwritten in place. executeCommand reads only host, port and
		// auth from session, so it is not affected.
		session.setPath(command + getInterfaceSuffix());

		return requestStream(session);
	}

	/**
	 * Only calls closeStream. It sends no login or stream request of its own.
	 */
	public final void reconnect() {
		closeStream();
	}

	/**
	 * Package-private bridge that lets CommandThread reach the private executeCommand.
	 */
	static int executeFromThread(DvrClient client, String method, int retcode,
			int code, boolean attachAuth, String commandUrl, String commandBody) {
		return client.executeCommand(method, retcode, code, attachAuth,
				commandUrl, commandBody);
	}
}
