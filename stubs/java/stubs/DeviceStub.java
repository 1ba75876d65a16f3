// Device stand-in (stubs/): a stand-in for the CCTV DVR/NVR, not the device itself; see the class comment.
package stubs;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * A stand-in for the CCTV device the MIDlet talks to: a 4-channel DVR, or an NVR (device type 4),
 * served over HTTP on a loopback port. It is not the device's firmware: it answers the requests
 * the client code (http/, parser/, posting/, dataframe/) sends, computing every reply from its own
 * small state: the user, channels and titles, dome settings, a recording time range, an event
 * list, a menu-config tree, and per-login sessions (live channel, playback position).
 *
 * <p>Channel 1 sends JPEG pictures drawn here, channel 2 the MPEG-4 part 2 clip and channel 3 the
 * H.264 clip from stubs/media (one picture with its headers per record), channel 4 has no video.
 * Streams are {@code @2} records (16-byte header, 16-byte descriptor, 32-byte encoding header,
 * then the codec's data), laid out as dataframe/DataHeader, Descriptor and Encoding read them.
 *
 * <p>Run it with {@code java stubs.DeviceStub [port]}: a DVR on the port (default -Dstub.port or
 * 8080) and an NVR on the next one. The clips are read from stubs/media under the working
 * directory, or from -Dstub.media.
 */
public final class DeviceStub {
	public static final String USER = "admin";
	public static final String PASSWORD = "1234";

	static final String REALM = "DVR";
	/** The recording: 2024-01-01 00:00 to 03:00 UTC, every channel with video recorded. */
	static final long REC_START = 1704067200L, REC_END = REC_START + 3 * 3600;
	static final int EVENTS = 45, EVENT_SECONDS = 10, EVENT_PAGE = 1000;
	static final int CHANNELS = 4, NO_VIDEO_CHANNEL = 4;

	private final boolean nvr;
	private final int[] domeProtocol = {1, 0, 0, 0};
	private final String[] lastDome = new String[CHANNELS];
	private final List<Item> config = new ArrayList<Item>();
	private final String[] titles;
	private final Map<String, Session> sessions = new HashMap<String, Session>();
	private final Set<String> nonces = new HashSet<String>();
	private final Set<Socket> open = Collections.synchronizedSet(new HashSet<Socket>());
	private final SecureRandom random = new SecureRandom();
	private int nextId;
	/** The recording range PBTime reports and playback keeps to; a test may set another. */
	public long recStart = REC_START, recEnd = REC_END;
	private int pcLanguage = -1;
	private ServerSocket server;
	private List<byte[]> mpeg4, h264;

	/** One login: its id (THREAD_ID) and what its commands chose. */
	static final class Session {
		int channel = 1;
		String bandwidth = "HIGH";
		long playFrom = 1, playTo = 0; // next recorded second to play, last one; none when From > To
		int eventPage;
	}

	/** One row of the menu-config table (parser/ParameterTableParser, main/ConfigMenu). */
	static final class Item {
		final int depth;
		final String label, type, options, comment;
		final String[] values; // the selected value(s): one, or one per channel; null for none
		final long min, max;
		final int width;

		Item(int depth, String label, String type, String[] values, String options, long min, long max,
				int width, String comment) {
			this.depth = depth;
			this.label = label;
			this.type = type;
			this.values = values;
			this.options = options;
			this.min = min;
			this.max = max;
			this.width = width;
			this.comment = comment;
		}
	}

	public DeviceStub(boolean nvr) {
		this.nvr = nvr;
		nextId = nvr ? 55 : 1234;
		titles = new String[] {"Door", "Yard", "Gate", "Hall"};
		String n = "(null)";
		config.add(new Item(0, "System Setup", "NONE", null, n, 0, 0, 0, n));
		config.add(new Item(1, "Key Beep", "ONOFF", new String[] {"1"}, n, 0, 1, 1, n));
		config.add(new Item(1, "Date Format", "STR", new String[] {"0"}, "YY/MM/DD,MM/DD/YY,DD/MM/YY,", 0, 2, 1, n));
		config.add(new Item(1, "Auto Lock Time", "INT", new String[] {"60"}, n, 10, 600, 1, "sec"));
		config.add(new Item(1, "Backup Time", "HOUR_MIN", new String[] {"7200"}, n, 0, 86399, 1, n));
		config.add(new Item(1, "Weekend Start", "WEEKTIME", new String[] {"374400"}, n, 0, 8 * 86400 - 1, 1, n));
		config.add(new Item(0, "Camera Setup", "NONE", null, n, 0, 0, 0, n));
		config.add(new Item(1, "Channel", "CAMSEL", null, n, 0, CHANNELS - 1, 0, n));
		config.add(new Item(1, "Camera Title", "VIRTKB", titles, n, 0, 15, 1, n));
		config.add(new Item(1, "Brightness", "INT", new String[] {"50", "50", "50", "50"}, n, 0, 100, 1, n));
		config.add(new Item(0, "Device Info", "NONE", null, n, 0, 0, 0, n));
		config.add(new Item(1, "Firmware", "TEXT", new String[] {"1.0.4"}, n, 0, 0, 0, n));
		config.add(new Item(0, "Schedule Setup", "NONE", null, n, 0, 0, 0, n));
		config.add(new Item(1, "Day Time Start", "HOUR_MIN", new String[] {"28800"}, n, 0, 86399, 1, n));
		config.add(new Item(1, "Day Time End", "HOUR_MIN", new String[] {"72000"}, n, 0, 86399, 1, n));
		config.add(new Item(1, "Night Time Start", "HOUR_MIN", new String[] {"72000"}, n, 0, 86399, 1, n));
		config.add(new Item(1, "Night Time End", "HOUR_MIN", new String[] {"28800"}, n, 0, 86399, 1, n));
		config.add(new Item(1, "DST Start", "DST", new String[] {"2114"}, n, 0, 0, 1, n)); // March, week 5, Sunday, 02:00
	}

	/** Binds 127.0.0.1 on port (0: a free one) and serves each connection on its own thread. */
	public int start(int port) throws IOException {
		if (!nvr) {
			File dir = new File(System.getProperty("stub.media", "stubs/media"));
			mpeg4 = splitMpeg4(Files.readAllBytes(new File(dir, "ch2.m4v").toPath()));
			h264 = splitH264(Files.readAllBytes(new File(dir, "ch3.h264").toPath()));
		}
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
		final ServerSocket ss = server;
		Thread t = new Thread("DeviceStub-accept-" + ss.getLocalPort()) {
			public void run() {
				while (!ss.isClosed()) {
					try {
						final Socket s = ss.accept();
						open.add(s);
						Thread c = new Thread("DeviceStub-conn") {
							public void run() {
								serve(s);
							}
						};
						c.setDaemon(true);
						c.start();
					} catch (IOException e) {
						// closed by stop()
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
		return ss.getLocalPort();
	}

	public void stop() {
		try {
			if (server != null)
				server.close();
		} catch (IOException ignored) {
		}
		synchronized (open) {
			for (Socket s : open)
				try {
					s.close();
				} catch (IOException ignored) {
				}
			open.clear();
		}
	}

	/** The last dome.set command word for channel (1-based), e.g. "UP" then "STOP"; null if none. */
	public synchronized String lastDome(int channel) {
		return channel < 1 || channel > CHANNELS ? null : lastDome[channel - 1];
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("stub.port", 8080);
		int dvr = new DeviceStub(false).start(port);
		int nvr = new DeviceStub(true).start(port + 1);
		System.out.println("DeviceStub: DVR on http://127.0.0.1:" + dvr + "/, NVR on http://127.0.0.1:" + nvr
				+ "/ (user " + USER + ", password " + PASSWORD + ")");
		Thread.currentThread().join();
	}

	// ---- HTTP ----------------------------------------------------------------------------------

	private void serve(Socket s) {
		try {
			s.setSoTimeout(20000);
			InputStream in = new BufferedInputStream(s.getInputStream());
			String line = readLine(in);
			if (line == null || line.split(" ").length < 2)
				return;
			String[] request = line.split(" ");
			Map<String, String> headers = new HashMap<String, String>();
			String h;
			while ((h = readLine(in)) != null && h.length() > 0) {
				int c = h.indexOf(':');
				if (c > 0)
					headers.put(h.substring(0, c).trim().toLowerCase(), h.substring(c + 1).trim());
			}
			handle(request[0], request[1], headers, s.getOutputStream(), s);
		} catch (IOException e) {
			// the client went away
		} catch (RuntimeException e) { // a malformed request
			try {
				text(s.getOutputStream(), 400, "Bad Request");
			} catch (IOException ignored) {
			}
		} finally {
			open.remove(s);
			try {
				s.close();
			} catch (IOException ignored) {
			}
		}
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder b = new StringBuilder();
		int c;
		while ((c = in.read()) != -1 && c != '\n')
			if (c != '\r')
				b.append((char) c);
		return c == -1 && b.length() == 0 ? null : b.toString();
	}

	private static void reply(OutputStream out, int code, String extraHeaders, String type, byte[] body)
			throws IOException {
		String reason = code == 200 ? "OK" : code == 401 ? "Unauthorized" : code == 403 ? "Forbidden"
				: code == 404 ? "Not Found" : "Bad Request";
		String head = "HTTP/1.0 " + code + " " + reason + "\r\nContent-Type: " + type + "\r\nContent-Length: "
				+ body.length + "\r\nConnection: close\r\n" + extraHeaders + "\r\n";
		out.write(head.getBytes(StandardCharsets.ISO_8859_1));
		out.write(body);
		out.flush();
	}

	private static void text(OutputStream out, int code, String body) throws IOException {
		reply(out, code, "", "text/html", body.getBytes(StandardCharsets.ISO_8859_1));
	}

	private void challenge(OutputStream out) throws IOException {
		byte[] n = new byte[16];
		random.nextBytes(n);
		String nonce = hex(n);
		synchronized (this) {
			nonces.add(nonce);
		}
		reply(out, 401, "WWW-Authenticate: Digest realm=\"" + REALM + "\", nonce=\"" + nonce
				+ "\", qop=\"auth\", algorithm=\"MD5\"\r\n", "text/html",
				"<HTML><BODY>401 Unauthorized</BODY></HTML>".getBytes(StandardCharsets.ISO_8859_1));
	}

	/** Splits "a&b=1&c" into keys and values (a key without '=' has the value ""), decoded. */
	private static Map<String, String> params(String query) throws IOException {
		Map<String, String> p = new LinkedHashMap<String, String>();
		for (String kv : query.split("&")) {
			if (kv.length() == 0)
				continue;
			int e = kv.indexOf('=');
			String k = e < 0 ? kv : kv.substring(0, e), v = e < 0 ? "" : kv.substring(e + 1);
			p.put(URLDecoder.decode(k, "ISO-8859-1"), URLDecoder.decode(v, "ISO-8859-1"));
		}
		return p;
	}

	private void handle(String method, String target, Map<String, String> headers, OutputStream out, Socket s)
			throws IOException {
		int semi = target.indexOf(";interface=");
		if (semi >= 0)
			target = target.substring(0, semi); // BaseSession.getInterfaceSuffix() on Wi-Fi
		int q = target.indexOf('?');
		String path = q < 0 ? target : target.substring(0, q);
		Map<String, String> p = params(q < 0 ? "" : target.substring(q + 1));
		Session session;
		synchronized (this) {
			session = sessions.get(p.get("THREAD_ID"));
		}
		boolean authorized = authorized(method, headers.get("authorization"));

		if (path.equals("/")) {
			text(out, 200, "<HTML><BODY><OBJECT><PARAM NAME=\"IP\" VALUE=\"127.0.0.1:" + s.getLocalPort()
					+ "\"></OBJECT></BODY></HTML>");
		} else if (path.equals("/auth/login")) {
			if (!authorized) {
				challenge(out);
				return;
			}
			text(out, 200, login());
		} else if (path.equals("/auth/config.get") || path.equals("/auth/config.set")) {
			if (nvr) {
				text(out, 404, "Not Found");
			} else if (!authorized) {
				challenge(out);
			} else if (path.endsWith("get")) {
				text(out, 200, configTable());
			} else if (session == null) {
				text(out, 403, "Not logged in");
			} else {
				String error = configSet(p);
				text(out, error == null ? 200 : 400, error == null ? "OK" : error);
			}
		} else if (path.equals("/info.get") && !nvr) {
			if (p.containsKey("PBTime"))
				text(out, 200, "StartTime=[" + recStart + "]EndTime=[" + recEnd + "]");
			else if (p.containsKey("CAMERA_TITLE"))
				text(out, 200, "CAMERA_TITLE=[" + titleList() + "]");
			else
				text(out, 404, "Not Found");
		} else if (path.equals("/video.vdo") || path.equals("/ivop.get")) {
			if (!authorized)
				challenge(out);
			else if (session == null)
				text(out, 403, "Not logged in");
			else
				stream(path.equals("/ivop.get"), p, session, out);
		} else if (path.equals("/Forcekick.set") && p.containsKey("ITSELF")) {
			synchronized (this) {
				session = sessions.remove(p.get("THREAD_ID"));
			}
			text(out, session == null ? 403 : 200, session == null ? "Not logged in" : "OK");
		} else if (nvr || !path.endsWith(".set") && !path.equals("/event.get")) {
			text(out, 404, "Not Found");
		} else if (session == null) {
			text(out, 403, "Not logged in");
		} else {
			String body = command(path, p, session);
			text(out, body == null ? 404 : body == NO_DOME ? 403 : 200, body == null ? "Not Found" : body);
		}
	}

	// ---- Digest (RFC 2617) ---------------------------------------------------------------------

	private static final Pattern FIELD = Pattern.compile("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|([^,\\s]*))");

	/**
	 * Checks an "Authorization: Digest ..." header. The uri is the one the header names: the client
	 * computes the digest once for /auth/login and sends the same header again on /auth/config.* and
	 * the stream (http/DvrClient), so it is not compared with the request path.
	 */
	private boolean authorized(String method, String header) {
		if (header == null || !header.startsWith("Digest "))
			return false;
		Map<String, String> f = new HashMap<String, String>();
		Matcher m = FIELD.matcher(header.substring(7));
		while (m.find())
			f.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
		String nonce = f.get("nonce"), qop = f.get("qop");
		synchronized (this) {
			if (!USER.equals(f.get("username")) || !REALM.equals(f.get("realm")) || !nonces.contains(nonce))
				return false;
		}
		String ha1 = md5(USER + ":" + REALM + ":" + PASSWORD), ha2 = md5(method + ":" + f.get("uri"));
		String expected = qop == null ? md5(ha1 + ":" + nonce + ":" + ha2)
				: md5(ha1 + ":" + nonce + ":" + f.get("nc") + ":" + f.get("cnonce") + ":" + qop + ":" + ha2);
		return expected.equalsIgnoreCase(f.get("response"));
	}

	private static String md5(String s) {
		try {
			return hex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.ISO_8859_1)));
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b)
			s.append(String.format("%02x", x & 0xFF));
		return s.toString();
	}

	// ---- Login and commands --------------------------------------------------------------------

	private synchronized String login() {
		String id = Integer.toString(nextId++);
		sessions.put(id, new Session());
		if (nvr)
			return "ID=[" + id + "]Model=[Megapixel]DOME_PROTOCOL_NAME=[NONE,]";
		StringBuilder proto = new StringBuilder(), names = new StringBuilder(), domes = new StringBuilder();
		for (int p : domeProtocol) {
			proto.append(p).append(',');
			names.append(p == 0 ? "N" : "P").append(',');
			domes.append(p == 0 ? 0 : 1).append(',');
		}
		return "ID=[" + id + "]MODEL_ID=[35]BRAND_ID=[0]CHANNELS=[" + CHANNELS + "]DOME_PROTOCOL=[" + proto
				+ "]DOME_PROTOCOL_NAME=[" + names + "]DOME_ID=[" + domes + "]CAMERA_TITLE=[" + titleList()
				+ "]TOTAL_PPS=[120]MJPEG=[1]TRANSCODER=[0]";
	}

	private synchronized String titleList() {
		return list(titles);
	}

	private static String list(String[] values) {
		StringBuilder b = new StringBuilder();
		for (String v : values)
			b.append(v).append(',');
		return b.toString();
	}

	/** The lowest N with chN=1, or 0 if none. */
	private static int channelOf(Map<String, String> p) {
		for (int i = 1; i <= 16; i++)
			if ("1".equals(p.get("ch" + i)))
				return i;
		return 0;
	}

	private static final String NO_DOME = "No dome on this channel";

	/** The DVR's plain commands; null for an unknown command or an unknown item. */
	private synchronized String command(String path, Map<String, String> p, Session s) {
		if (path.equals("/bandwidth.set")) {
			String level = p.keySet().iterator().next();
			if (level.equals("THREAD_ID"))
				return null;
			s.bandwidth = level;
		} else if (path.equals("/showch.set") || path.equals("/showpbch.set")) {
			int ch = channelOf(p);
			if (ch < 1 || ch > CHANNELS)
				return null;
			s.channel = ch;
		} else if (path.equals("/Playback.set") && p.containsKey("START")) {
			s.playFrom = Math.max(recStart, Long.parseLong(p.get("StartTime")));
			s.playTo = recEnd;
		} else if (path.equals("/event.set")) {
			int index = Integer.parseInt(p.get("Index"));
			if (index < 0 || index >= EVENTS)
				return null;
			s.playFrom = eventTime(index);
			s.playTo = s.playFrom + EVENT_SECONDS - 1;
		} else if (path.equals("/event.get")) {
			int page = p.containsKey("START") ? 0 : p.containsKey("NEXT") ? s.eventPage + 1
					: p.containsKey("PRE") ? Math.max(0, s.eventPage - 1) : -1;
			if (page < 0)
				return null;
			if (page * EVENT_PAGE >= EVENTS)
				return "No available items!";
			s.eventPage = page;
			StringBuilder b = new StringBuilder("<HTML><BODY><table><tr><td>SN</td><td>TOS</td><td>Time</td>"
					+ "<td>CH</td><td>Index</td><td>Type</td></tr>\n");
			for (int i = page * EVENT_PAGE; i < Math.min(EVENTS, (page + 1) * EVENT_PAGE); i++)
				b.append("<tr><td>").append(i + 1).append("</td><td>0</td><td>").append(eventTime(i))
						.append("</td><td>").append(eventChannel(i)).append("</td><td>").append(i)
						.append("</td><td>").append(i % 4 == 3 ? 'A' : 'M').append("</td></tr>\n");
			return b.append("</table></BODY></HTML>").toString();
		} else if (path.equals("/dome.set")) {
			String word = p.keySet().iterator().next();
			int ch = Integer.parseInt(p.get("CH"));
			if (ch < 1 || ch > CHANNELS || domeProtocol[ch - 1] == 0)
				return NO_DOME; // 403: DvrClient then frees its one-at-a-time dome flag
			lastDome[ch - 1] = word;
		} else {
			return null;
		}
		return "OK";
	}

	/** Event i: every 4 minutes from a minute into the recording, on channels 1-3 in turn. */
	static long eventTime(int i) {
		return REC_START + 60 + i * 240L;
	}

	static int eventChannel(int i) {
		return 1 + i % 3;
	}

	// ---- Menu config ---------------------------------------------------------------------------

	private synchronized String configTable() {
		StringBuilder b = new StringBuilder("<HTML><BODY><table><tr><td>Item</td><td>Value</td><td>Options</td>"
				+ "<td>Count</td><td>Type</td><td>Min</td><td>Max</td><td>No</td><td>Width</td><td>Comment</td>"
				+ "<td>LangItem0</td><td>LangItem1</td></tr>\n");
		for (int i = 0; i < config.size(); i++) {
			Item it = config.get(i);
			String[] cells = {"-------".substring(0, it.depth) + "[" + it.label + "]",
					it.values == null ? "(null)" : list(it.values), it.options,
					Integer.toString(it.values == null ? 0 : it.values.length), it.type, "[" + it.min + "]",
					"[" + it.max + "]", "[" + i + "]", Integer.toString(it.width), it.comment, "0", "0"};
			b.append("<tr>");
			for (String c : cells)
				b.append("<td>").append(c).append("</td>");
			b.append("</tr>\n");
		}
		return b.append("</table></BODY></HTML>").toString();
	}

	/**
	 * Applies "Label_Name=v" or "Label_Name[i]=v" (ConfigMenu.saveSettings) and PCLanguage; all or
	 * nothing. Returns null when done, else the reason it refused.
	 */
	private synchronized String configSet(Map<String, String> p) {
		List<Object[]> changes = new ArrayList<Object[]>();
		for (Map.Entry<String, String> e : p.entrySet()) {
			String key = e.getKey(), v = e.getValue();
			if (key.equals("THREAD_ID"))
				continue;
			if (key.equals("PCLanguage")) {
				if (!v.matches("\\d+"))
					return "Bad value " + key;
				changes.add(new Object[] {null, 0, v});
				continue;
			}
			int b = key.indexOf('[');
			String label = (b < 0 ? key : key.substring(0, b)).replace('_', ' ');
			Item item = null;
			for (Item it : config)
				if (it.label.equals(label) && it.values != null && it.width == 1)
					item = it;
			if (item == null)
				return "Unknown item " + key;
			try {
				int index = b < 0 ? 0 : Integer.parseInt(key.substring(b + 1, key.length() - 1));
				if (index < 0 || index >= item.values.length)
					return "Bad index " + key;
				if (item.type.equals("VIRTKB")) {
					if (v.length() == 0 || v.length() > item.max || v.indexOf(',') >= 0)
						return "Bad value " + key;
				} else {
					long n = Long.parseLong(v); // times (HOUR_MIN, WEEKTIME) are only numbers
					if ("INT,STR,ONOFF,YESNO".contains(item.type) && (n < item.min || n > item.max))
						return "Out of range " + key;
				}
				changes.add(new Object[] {item, index, v});
			} catch (RuntimeException ex) {
				return "Bad value " + key;
			}
		}
		for (Object[] c : changes)
			if (c[0] == null)
				pcLanguage = Integer.parseInt((String) c[2]);
			else
				((Item) c[0]).values[(Integer) c[1]] = (String) c[2];
		return null;
	}

	// ---- Streams -------------------------------------------------------------------------------

	private void stream(boolean single, Map<String, String> p, Session s, OutputStream out) throws IOException {
		boolean playback = "playback".equals(p.get("action"));
		int ch = channelOf(p);
		for (String k : p.keySet())
			if (k.matches("intra\\d+\\..*"))
				ch = Integer.parseInt(k.substring(5, k.indexOf('.')));
		if (nvr && single) { // NvrClient mode 1: one JPEG per request
			reply(out, 200, "", "image/jpeg", jpeg(1, System.currentTimeMillis() / 1000));
			return;
		}
		synchronized (this) {
			if (ch >= 1 && ch <= (nvr ? 1 : CHANNELS))
				s.channel = ch;
		}
		out.write("HTTP/1.0 200 OK\r\nContent-Type: application/octet-stream\r\nConnection: close\r\n\r\n"
				.getBytes(StandardCharsets.ISO_8859_1));
		int n = 0;
		while (true) {
			long t;
			synchronized (this) {
				ch = s.channel;
				if (!playback)
					t = System.currentTimeMillis() / 1000;
				else if (s.playFrom > s.playTo)
					break;
				else
					t = s.playFrom++;
			}
			out.write(record(ch, t, playback ? (int) t : n++));
			out.flush();
			if (single)
				return;
			sleep(playback ? 100 : 200);
		}
		out.write(defaultRecord()); // end of playback: two default records
		out.write(defaultRecord());
		out.flush();
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** The record for channel ch at time t; frame n of a clip; a video-loss record for no video. */
	private byte[] record(int ch, long t, int n) throws IOException {
		if (nvr || ch == 1)
			return record(ch, 13, t, jpeg(ch, t));
		if (ch == 2)
			return record(ch, 14, t, mpeg4.get(n % mpeg4.size()));
		if (ch == 3)
			return record(ch, 15, t, h264.get(n % h264.size()));
		byte[] r = header(0, 0, 0, 0, 0); // zeroed header: SeekPoster reads descriptor bytes 26-27
		r[26] = (byte) (1 << (NO_VIDEO_CHANNEL - 1)); // as the channels without video
		return r;
	}

	/**
	 * An {@code @2} record: header (byte 2 mode bit 0x08, 4-7 length of what follows byte 32, 8-11
	 * time, 13 (channel-1)<<2, 15 XOR of 0-14), an empty descriptor (extra size 0), the encoding
	 * header (high nibble of byte 35 the codec: 13 JPEG, 14 MPEG-4, 15 H.264; byte 60 bit 0 clear),
	 * then the codec's data.
	 */
	static byte[] record(int ch, int codec, long t, byte[] data) {
		byte[] r = new byte[64 + data.length];
		System.arraycopy(header(0x08, 32 + data.length, t, 0, (ch - 1) << 2), 0, r, 0, 32);
		r[35] = (byte) (codec << 4);
		System.arraycopy(data, 0, r, 64, data.length);
		return r;
	}

	/** End of playback: byte 12 = 0x02, byte 13 = 30<<2, length 0. */
	static byte[] defaultRecord() {
		return header(0, 0, 0, 0x02, 30 << 2);
	}

	/** The 16-byte header and an empty 16-byte descriptor. */
	static byte[] header(int mode, int length, long t, int flags, int channelBits) {
		byte[] r = new byte[32];
		r[0] = '@';
		r[1] = '2';
		r[2] = (byte) mode;
		for (int i = 0; i < 4; i++) {
			r[4 + i] = (byte) (length >> (8 * i));
			r[8 + i] = (byte) (t >> (8 * i));
		}
		r[12] = (byte) flags;
		r[13] = (byte) channelBits;
		for (int i = 0; i < 15; i++)
			r[15] ^= r[i];
		return r;
	}

	/** A picture drawn here: the channel number and the time (UTC) on a plain background. */
	private byte[] jpeg(int ch, long t) throws IOException {
		int w = nvr ? 352 : 176, h = nvr ? 288 : 144;
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(0x30, 0x60, 0x90));
		g.fillRect(0, 0, w, h);
		g.setColor(Color.WHITE);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, h / 5));
		g.drawString((nvr ? "NVR " : "CH") + ch, 10, h / 3);
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, h / 12));
		g.drawString(f.format(new Date(t * 1000)), 10, h * 3 / 4);
		g.dispose();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", b);
		return b.toByteArray();
	}

	// ---- Sample clips --------------------------------------------------------------------------

	/** MPEG-4 part 2: one record per visual object sequence start (00 00 01 B0) up to the next. */
	static List<byte[]> splitMpeg4(byte[] d) {
		List<Integer> at = new ArrayList<Integer>();
		for (int i = 0; i + 3 < d.length; i++)
			if (d[i] == 0 && d[i + 1] == 0 && d[i + 2] == 1 && (d[i + 3] & 0xFF) == 0xB0)
				at.add(i);
		at.add(d.length);
		List<byte[]> frames = new ArrayList<byte[]>();
		for (int k = 0; k + 1 < at.size(); k++)
			frames.add(java.util.Arrays.copyOfRange(d, at.get(k), at.get(k + 1)));
		return frames;
	}

	/** H.264 Annex B: one record per picture, its SPS, PPS and IDR slice (other NAL units dropped). */
	static List<byte[]> splitH264(byte[] d) {
		List<byte[]> frames = new ArrayList<byte[]>();
		ByteArrayOutputStream cur = null;
		int i = 0;
		while (i + 3 <= d.length) {
			if (!(d[i] == 0 && d[i + 1] == 0 && d[i + 2] == 1)) {
				i++;
				continue;
			}
			int start = i + 3, end = start;
			while (end + 3 <= d.length && !(d[end] == 0 && d[end + 1] == 0 && (d[end + 2] == 1
					|| d[end + 2] == 0 && end + 3 < d.length && d[end + 3] == 1)))
				end++;
			if (end + 3 > d.length)
				end = d.length;
			int type = d[start] & 0x1F;
			if (type == 7) {
				if (cur != null)
					frames.add(cur.toByteArray());
				cur = new ByteArrayOutputStream();
			}
			if (cur != null && (type == 7 || type == 8 || type == 5)) {
				cur.write(new byte[] {0, 0, 0, 1}, 0, 4);
				cur.write(d, start, end - start);
			}
			i = end;
		}
		if (cur != null)
			frames.add(cur.toByteArray());
		return frames;
	}
}
