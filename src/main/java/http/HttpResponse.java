package http;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * One reply of HttpConnection: the HTTP status, the headers (names kept in lower case) and the
 * whole body, or for a stream the open InputStream. A transport failure has error code 1-5 instead.
 */
public final class HttpResponse
{
	int errorCode = 0;
	int statusCode = 0;
	Hashtable headers = new Hashtable();
	byte[] body = null;
	InputStream stream = null;
	String host = null;
	int port = 0;

	public final boolean isError()
	{
		return errorCode != 0;
	}

	public final int getErrorCode()
	{
		return errorCode;
	}

	public final int getStatusCode()
	{
		return statusCode;
	}

	public final String getHeader(String name)
	{
		// Lower-cases the name to match the stored keys, so "WWW-Authenticate" finds
		// "www-authenticate".
		return (String)headers.get(name.toLowerCase());
	}

	public final String getBody()
	{
		// new String(byte[]) decodes with the platform default charset.
		return body == null ? null : new String(body);
	}

	public final String getHost()
	{
		return host;
	}

	public final int getPort()
	{
		return port;
	}

	/**
	 * The open stream of a reply without Content-Length, else the read body.
	 */
	public final InputStream getStream()
	{
		// A reply with status 400 or more has neither body nor stream, so this returns null.
		if (stream == null && body != null)
		{
			return new ByteArrayInputStream(body);
		}
		return stream;
	}
}
