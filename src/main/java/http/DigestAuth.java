/*
 * Builds an HTTP Authorization header value for Basic, Digest or X-Digest from a server challenge
 * and credentials. initialize must run first: it finds the scheme in the challenge, stores the
 * credentials, and computes either the Base64 of user:password or the MD5 digest response.
 * getSchemeIndex and getAuthHeader only return what initialize left, which is -1 and an empty
 * string before it runs.
 */
package http;

import java.security.SecureRandom;
import utility.StringUtils;

public final class DigestAuth
{
	/**
	 * The array order is the search order in parseChallenge and the index stored in schemeIndex.
	 * Each entry ends with the space that separates it from the parameters.
	 */
	private static String authSchemes[] = {"Basic ", "Digest ", "X-Digest "};
	private String uri = null;
	private String method = null;
	private String challenge = null;
	private String username = null;
	private String password = null;
	private int schemeIndex = -1;
	private String authHeader = "";

	public final int getSchemeIndex()
	{
		return schemeIndex;
	}

	public final String getAuthHeader()
	{
		return authHeader;
	}

	/**
	 * Build the authorization header from the server challenge and credentials.
	 */
	public final void initialize(String auth, String username, String password, String uri, String method) throws java.io.IOException
	{
		parseChallenge(auth);
		this.username = username;
		this.password = password;
		// schemeIndex is never -1 here, because parseChallenge throws before setting it when no
		// scheme is found.
		authHeader = authSchemes[schemeIndex];
		switch(schemeIndex)
		{
		case 0: //Basic
			authHeader += buildBasicHeader();
			break;
		case 1: //Digest
		case 2:
			this.uri = uri;
			this.method = method;
			authHeader += buildDigestHeader();
			break;
		}
	}

	/**
	 * Parse authentication challenge.
	 */
	private void parseChallenge(String auth) throws java.io.IOException
	{
		if(auth == null)
		{
			throw new java.io.IOException("Missing authentication challenge");
		}

		String trimmed = auth.trim();
		int schemeIndex, loc = 0;
		// The first match in array order wins. loc in the space-padded string equals the scheme's
		// start in trimmed, so "Digest realm=..." gives loc 0 and the whole string as challenge.
		for(schemeIndex = 0; schemeIndex < 3; schemeIndex++)
		{
			// a scheme starts the challenge or follows a space, so "Digest " is not found inside "X-Digest "
			loc = (" " + trimmed).indexOf(" " + authSchemes[schemeIndex]);
			if(loc != -1)
			{
				break;
			}
		}
		if(loc == -1)
		{
			throw new java.io.IOException("Wrong authentication challenge");
		}
		this.schemeIndex = schemeIndex;
		this.challenge = trimmed.substring(loc, trimmed.length());
	}
	//---------------------------------------------------------------------------

	/**
	 * build http digest header.
	 */
	private String buildDigestHeader() throws java.io.IOException
	{
		StringBuffer header = new StringBuffer("");
		String qs = "=\"", q = "\"";

		//extract challenge parameters
		String realm  = StringUtils.extractBetween(challenge, "realm", qs, q);
		String nonce  = StringUtils.extractBetween(challenge, "nonce", qs, q);
		String qop    = StringUtils.extractBetween(challenge, "qop", qs, q);
		String algo   = StringUtils.extractBetween(challenge, "algorithm", qs, q);
		String cnonce = null;
		int dgsize    = 0;

		// One engine serves all three hashes. digest resets it, so each hash starts fresh, and dg
		// is overwritten each time.
		Md5Engine md5 = new Md5Engine(); //128-bit
		dgsize = md5.getDigestSize();     //get return size
		byte buf[], dg[] = new byte[dgsize];
		String A1, A2, HA1, HA2, KD;

		//calc HA1
		A1 = new StringBuffer().append(username).append(":")
							   .append(realm).append(":")
							   .append(password).toString();
		buf = A1.getBytes();
		md5.update(buf, 0, buf.length);
		md5.digest(dg, 0);
		buf = HexEncoder.encode(dg);
		HA1 = new String(buf);

		//calc HA2
		A2 = new StringBuffer().append(method).append(":")
							   .append(uri).toString();
		buf = A2.getBytes();
		md5.update(buf, 0, buf.length);
		md5.digest(dg, 0);
		buf = HexEncoder.encode(dg);
		HA2 = new String(buf);

		//calc KD
		cnonce = Long.toString(Math.abs((new SecureRandom()).nextLong()));
		// The response hashes HA1:nonce:00000001:cnonce:auth:HA2. The nonce count is fixed at 1
		// and cnonce is a new random decimal on each call, so repeated calls give different
		// headers.
		KD = new StringBuffer().append(HA1).append(":")
							   .append(nonce).append(":")
							   .append("00000001:")    //nc
							   .append(cnonce).append(":")
							   .append("auth:")
							   .append(HA2).toString();
		buf = KD.getBytes();
		md5.update(buf, 0, buf.length);
		md5.digest(dg, 0);
		buf = HexEncoder.encode(dg);
		String resp = new String(buf);

		//build header
		header.append("username=\"").append(username).append("\", ");
		header.append("realm=\"").append(realm).append("\", ");
		header.append("qop=\"").append("auth").append("\", "); //the qop the response is computed for
		header.append("algorithm=\"").append(algo).append("\", ");
		header.append("uri=\"").append(uri).append("\", ");
		header.append("nonce=\"").append(nonce).append("\", ");
		header.append("nc=").append("00000001").append(", ");
		header.append("cnonce=\"").append(cnonce).append("\", ");
		header.append("response=\"").append(resp).append("\""); //should be last

		return header.toString();
	}

	/**
	 * build http basic header.
	 */
	private String buildBasicHeader()
	{
		String basicHeader = "";
		try
		{
			String upStr = new StringBuffer().append(this.username).append(":")
											 .append(this.password).toString();
			// On an exception the message is printed and the header is just "Basic " with nothing
			// after it.
			basicHeader = Base64Encoder.encode(upStr);
		}
		catch(Exception e)
		{
			System.out.println(e.getMessage());
		}
		return basicHeader;
	}
}
