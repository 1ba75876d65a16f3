package http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;

/**
 * HTTP client on MIDP's javax.microedition.io.HttpConnection. Transport failures give the codes
 * that ErrorState.setErrorFromCode maps: 1 I/O on read/close, 2 connect failure, 3 not HTTP,
 * 4 SecurityException, 5 no network.
 */
public final class HttpConnection
{
	// the connection of the last stream reply, open until close()
	private javax.microedition.io.HttpConnection streamConnection = null;
	private InputStream streamInput = null;

	/**
	 * A 200 reply without Content-Length (a video stream) comes back with its InputStream open.
	 */
	public final HttpResponse send(HttpRequest request)
	{
		return execute(request, true);
	}

	/**
	 * Redirects are not followed here: a 3xx comes back as it is, with its Location header.
	 */
	public final HttpResponse sendWithRedirects(HttpRequest request)
	{
		return execute(request, false);
	}

	/**
	 * Ends the open stream connection, also from another thread.
	 */
	public final synchronized void close()
	{
		// A throw from the first close skips the second; both fields are cleared either way.
		try
		{
			if (streamConnection != null)
				streamConnection.close();
			if (streamInput != null)
				streamInput.close();
		}
		catch (Exception e)
		{
		}
		streamConnection = null;
		streamInput = null;
	}

	/**
	 * keepStream is true only from send(); with false every reply is read whole and its connection
	 * closed.
	 */
	private HttpResponse execute(HttpRequest request, boolean keepStream)
	{
		HttpResponse response = new HttpResponse();
		javax.microedition.io.HttpConnection c = null;
		int stage = 5; // the error code of a failure from here on
		try
		{
			c = (javax.microedition.io.HttpConnection)Connector.open("http://" + request.getHost()
					+ ":" + request.getPort() + request.getPath());
			// An IOException after open but before the headers are in gives 2; once they are read,
			// a failure gives 1.
			stage = 2;
			c.setRequestMethod(request.getMethod());
			if (request.getAuth() != null)
				c.setRequestProperty("Authorization", request.getAuth().getAuthHeader());
			if ("POST".equals(request.getMethod()) && request.getQuery() != null)
			{
				c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = c.openOutputStream();
				out.write(request.getQuery().getBytes());
				out.close();
			}
			response.statusCode = c.getResponseCode();
			response.host = c.getHost();
			response.port = c.getPort();
			String key;
			// Header keys are indexed from 0 until getHeaderFieldKey returns null; names are
			// lower-cased so getHeader() matches any case.
			for (int i = 0; (key = c.getHeaderFieldKey(i)) != null; i++)
				response.headers.put(key.toLowerCase(), c.getHeaderField(i));
			stage = 1;
			long length = c.getLength();
			// Only this path leaves c open: the caller reads the stream and ends it with close().
			if (keepStream && length < 0 && response.statusCode == 200)
			{
				response.stream = c.openInputStream();
				// Set under the lock so close() on another thread sees both fields together.
				synchronized (this)
				{
					streamConnection = c;
					streamInput = response.stream;
				}
				return response;
			}
			if (response.statusCode < 400) // a 4xx/5xx body is not read
			{
				InputStream in = c.openInputStream();
				response.body = readBody(in, length);
				in.close();
			}
			// On success c is closed here; after an error it is closed below.
			c.close();
		}
		catch (SecurityException e)
		{
			response.errorCode = 4;
		}
		catch (ConnectionNotFoundException e)
		{
			response.errorCode = 5;
		}
		catch (IllegalArgumentException e)
		{
			response.errorCode = 3;
		}
		catch (ClassCastException e)
		{
			response.errorCode = 3;
		}
		catch (IOException e)
		{
			response.errorCode = stage;
		}
		// A stream reply returned above never gets here, so its connection stays open.
		if (response.errorCode != 0 && c != null)
		{
			try
			{
				c.close();
			}
			catch (IOException e)
			{
			}
		}
		return response;
	}

	private static byte[] readBody(InputStream in, long length) throws IOException
	{
		// A known length reads until the array is full or the stream ends; a stream that ends
		// early leaves the rest of the array zero.
		if (length >= 0)
		{
			byte[] data = new byte[(int)length];
			int n, off = 0;
			while (off < data.length && (n = in.read(data, off, data.length - off)) != -1)
				off += n;
			return data;
		}
		// Unknown length (-1): reads to the end of the stream in 1024-byte steps.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int n;
		while ((n = in.read(buf)) != -1)
			out.write(buf, 0, n);
		return out.toByteArray();
	}
}
