/*
 * Mutable holder for one request's method, host, port, path, query and authentication. It starts
 * as a GET to port 80 on path "/" with no host, and BaseSession rewrites its fields step by step
 * on the same instance.
 */
package http;

public final class HttpRequest
{
	private String method = "GET";
	private String host = null;
	private int port = 80;
	private String path = "/";
	private String query = null;
	private DigestAuth auth = null;

	public final void setMethod(String m)
	{
		method = m;
	}
	public final void setHost(String h)
	{
		host = h;
	}
	public final void setPort(int p)
	{
		port = p;
	}
	public final void setPath(String p)
	{
		path = p;
	}
	public final void setQuery(String q)
	{
		query = q;
	}
	public final void setAuth(DigestAuth a)
	{
		auth = a;
	}

	public final String getMethod()
	{
		return method;
	}
	public final String getHost()
	{
		return host;
	}
	public final int getPort()
	{
		return port;
	}
	public final String getPath()
	{
		return path;
	}
	public final String getQuery()
	{
		return query;
	}
	public final DigestAuth getAuth()
	{
		return auth;
	}
}
