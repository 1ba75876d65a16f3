/*
 * Checks that DigestAuth answers a challenge as an RFC 2617 server expects with qop auth, for the
 * plain Digest scheme and for an X-Digest one.
 */
package http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class DigestAuthTest {

	private static String md5(String s) throws Exception {
		byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("ISO-8859-1"));
		return new String(HexEncoder.encode(d));
	}

	/** Checks the response as an RFC 2617 server does, from the fields the header names. */
	private static void assertAnswers(String header, String scheme) throws Exception {
		assertTrue(header, header.startsWith(scheme + " "));
		Map<String, String> f = new HashMap<String, String>();
		// Takes each name=value pair after the scheme; a value is either quoted or runs up to the
		// next comma.
		Matcher m = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,]*))").matcher(header.substring(scheme.length()));
		while (m.find())
			f.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
		assertEquals("auth", f.get("qop"));
		// HA1 is MD5 of user:realm:password and HA2 is MD5 of method:uri; nc and cnonce are read
		// back from the header, since the client picks them.
		String ha1 = md5("admin:DVR:1234"), ha2 = md5("GET:/auth/login");
		assertEquals(md5(ha1 + ":n1:" + f.get("nc") + ":" + f.get("cnonce") + ":auth:" + ha2), f.get("response"));
	}

	@Test
	public void headerAnswersChallenge() throws Exception {
		DigestAuth auth = new DigestAuth();
		// The challenge offers both auth and auth-int, and the header must choose auth.
		auth.initialize("Digest realm=\"DVR\", nonce=\"n1\", qop=\"auth,auth-int\", algorithm=\"MD5\"", "admin",
				"1234", "/auth/login", "GET");
		assertAnswers(auth.getAuthHeader(), "Digest");

		auth.initialize("X-Digest realm=\"DVR\", nonce=\"n1\", qop=\"auth\", algorithm=\"MD5\"", "admin", "1234",
				"/auth/login", "GET");
		assertEquals(2, auth.getSchemeIndex());
		assertAnswers(auth.getAuthHeader(), "X-Digest");
	}
}
