/*
 * Finds a device over HTTP, checks that it answers, and opens and closes a stream on the same
 * connection. connect is the entry point. A literal IP host goes straight to checkDevice. For a
 * host name, the real address comes from the response host, a redirect Location header, the
 * response body, or a DDNS query server picked by host suffix. Each step rewrites the caller's
 * HttpRequest in place, so the host, port, method and path left by one step are what the next step
 * sends.
 */
package http;

import utility.InputValidator;
import utility.LogBuffer;

public class BaseSession
{
	/**
	 * One connection serves every request in the session, including the stream that requestStream
	 * opens and closeStream closes.
	 */
	protected HttpConnection client = new HttpConnection();
	/**
	 * Because this is static, one setting applies to every session and to every path built through
	 * getInterfaceSuffix.
	 */
	public static boolean wifiEnabled = false; //default

	/**
	 * Returns 0 when the GET succeeds and the response's error code otherwise. It overwrites the
	 * request's method and path, and on success it may also replace the host and port.
	 */
	public final int checkDevice(HttpRequest request)
	{
		//use "GET" method examines whether device exists or not
		request.setMethod("GET");
		request.setPath(new StringBuffer().append("/").append(getInterfaceSuffix()).toString());
		HttpResponse response = client.sendWithRedirects(request);
		// When the host is not a plain IP address, take the host and port reported by the response.
		if(response.isError())
		{
			LogBuffer.writeLine("device checking failed, http err=" + response.getErrorCode());
			return response.getErrorCode();
		}
		else
		{
			LogBuffer.writeLine("device checking successfully");
			if(! InputValidator.isValidIpAddress(request.getHost()))
			{
				updateAddressFromResponse(request, response);
			}
		}
		return 0;
	}

	/**
	 * The device address comes from the response's host and port when that host differs from the
	 * request's. Otherwise it comes from an IP parameter tag in the body. If neither applies, the
	 * request is left as it was.
	 */
	private static void updateAddressFromResponse(HttpRequest request, HttpResponse response)
	{
		String oldHost = request.getHost();
		int    oldPort = request.getPort();
		LogBuffer.writeLine("got host from http response:" + response.getHost());
		LogBuffer.writeLine("got port from http response:" + response.getPort());
		if(! oldHost.equals(response.getHost()))
		{
			request.setHost(response.getHost());
			request.setPort(response.getPort());
			LogBuffer.writeLine("get real ip=\"" + request.getHost() + "\" and port=" + request.getPort());
		}
		else
		{
			// No different host reported, so look for it in the response body.
			LogBuffer.writeLine("No Host is found, trying to parse the response data");
			String data = response.getBody();
			if(data == null)
			{
				return;
			}
			String subStr;
			// <PARAM NAME="IP" VALUE="203.0.113.5">
			int locS = data.indexOf("<PARAM NAME=\"IP\" VALUE=\"");
			if(locS != -1)
			{
				// 24 is the length of the searched marker, so subStr starts at the first character
				// of the value.
				subStr = data.substring(locS + 24, data.length());
				//"></OBJECT>
				int locE = subStr.indexOf("\"><");
				// Without the closing "><" after the value, nothing is changed.
				if(locE != -1)
				{
					subStr = subStr.substring(0, locE);
					// format 203.0.113.5:1234 or 203.0.113.5
					String newHost;
					// The port stays the old one unless the value has a colon: "abc:8080" gives
					// host abc and port 8080, while "abc" keeps the old port. A non-numeric port
					// makes parseInt throw NumberFormatException, which is not caught here.
					int newPort = oldPort;
					int colonLoc = subStr.indexOf(":");
					if(colonLoc != -1)
					{
						newHost = subStr.substring(0, colonLoc);
						newPort = Integer.parseInt(subStr.substring(colonLoc + 1, subStr.length()));
					}
					else
					{
						newHost = subStr;
					}
					request.setHost(newHost);
					request.setPort(newPort);
					LogBuffer.writeLine("get real ip=\"" + request.getHost() + "\" and port=" + request.getPort());
				}
			}
		}
	}

	/**
	 * Returns 0 on success, an error code from a failed request, or 11 when no address can be
	 * found. It returns 12 only when a host name that is not a listed DDNS host answers with a
	 * status that is neither 200 nor 3xx.
	 */
	public final int connect(HttpRequest request)
	{
		String host = request.getHost();
		int port = request.getPort();
		LogBuffer.writeLine("The URL for deviceAddressingAndChecking: " + host + ":" + port);

		// A literal IP address needs no lookup, so only the device check runs.
		if(InputValidator.isValidIpAddress(host))
		{
			LogBuffer.writeLine("No DDNS/DNS lookup, check if device exist directly");
			return checkDevice(request);
		}
		else
		{
			HttpResponse response;
			request.setMethod("GET");
			request.setPath(new StringBuffer().append("/").append(getInterfaceSuffix()).toString());
			boolean isVendorDdns = false;
			// toLowerCase makes the suffix match case-insensitive, and indexOf accepts the suffix
			// anywhere in the host, not just at its end.
			if(host.toLowerCase().indexOf(".ddns.vendor-one.example") != -1
			|| host.toLowerCase().indexOf(".ddns3.vendor-two.example") != -1
			|| host.toLowerCase().indexOf(".ddns-vendor-three.example") != -1
			|| host.toLowerCase().indexOf(".dns.vendor-four.example") != -1
			|| host.toLowerCase().indexOf(".ddns.vendor-five.example") != -1)
			{
				LogBuffer.writeLine("this is VendorTwo/VendorFive/VendorFour/VendorThree DDNS server!");
				if(port != 80)
				{
					// Vendor DDNS servers are queried on port 80.
					LogBuffer.writeLine("Overwrite the user input port from " + port + " to 80");
					// The rewritten port stays on the request for every later step.
					request.setPort(80);
				}
				isVendorDdns = true;
			}
			response = client.sendWithRedirects(request);
			int respCode = response.getStatusCode();
			// A listed DDNS host that answers 200 is handled like a failed request: it goes to the
			// DDNS query instead of body parsing. For other hosts only an error ends here,
			// returning its error code.
			if(response.isError() || (isVendorDdns && (respCode == 200)))
			{
				LogBuffer.writeLine("error in deviceAddressingAndChecking, http err=" + response.getErrorCode());
				if(isVendorDdns)
				{
					if(queryDdnsServer(request))
					{
						return checkDevice(request);
					}
					return 11;
				}
				return response.getErrorCode();
			}
			else if(respCode == 200)
			{
				LogBuffer.writeLine("got RC=" + respCode + ", this should be DNS address");
				// A 200 from an ordinary host name returns 0 at once. The address comes from
				// updateAddressFromResponse, and checkDevice is not run.
				updateAddressFromResponse(request, response);
				return 0;
			}
			else if(respCode > 299 && respCode < 400)
			{
				LogBuffer.writeLine("got RC=" + respCode + ", this should be DDNS address");
				String data = response.getHeader("Location");
				if(data == null)
				{
					LogBuffer.writeLine("No 'Location' header for parsing");
					data = response.getBody();
					if(data == null)
					{
						LogBuffer.writeLine("No response data for parsing, too");
						if(isVendorDdns)
						{
							if(queryDdnsServer(request))
							{
								return checkDevice(request);
							}
							return 11;
						}
						return 11;
					}
				}
				if(parseRedirectAddress(request, data))
				{
					LogBuffer.writeLine("DDNS/DNS lookup successfully, check if device exist");
					return checkDevice(request);
				}
				else
				{
					return 11;
				}
			}
			else
			{
				LogBuffer.writeLine("got RC=" + respCode + ", this is not DDNS or DNS address, wear");
				if(isVendorDdns)
				{
					if(queryDdnsServer(request))
					{
						return checkDevice(request);
					}
					return 11;
				}
			}
		}
		return 12;
	}
	//---------------------------------------------------------------------------

	private boolean queryDdnsServer(HttpRequest request)
	{
		// Returns true only when parseRedirectAddress rewrote the host and port from the query
		// server's answer. The request goes out as a POST with a name query, and the host is
		// swapped to a fixed query server picked by suffix.
		boolean OK = false;
		HttpResponse response;
		String host = request.getHost();
		//DDNS Server but didn't get data, try DDNS query
		request.setMethod("POST");
		// The name is the host's first label, so "mycam.<suffix>" gives "name=mycam". From connect
		// the host always contains a dot, because every listed suffix starts with one.
		request.setQuery(new StringBuffer().append("name=").append(host.substring(0, host.indexOf("."))).toString());
		request.setPath(new StringBuffer().append("/query.php").append(getInterfaceSuffix()).toString());
		if(host.toLowerCase().indexOf(".ddns-vendor-three.example") != -1)
		{
			request.setHost("ddns.ddns-vendor-three.example");
		}
		else if(host.toLowerCase().indexOf(".ddns3.vendor-two.example") != -1)
		{
			request.setHost("ddns.ddns3.vendor-two.example");
		}
		else if(host.toLowerCase().indexOf(".ddns.vendor-one.example") != -1)
		{
			request.setHost("ddns.vendor-one.example");
		}
		else if(host.toLowerCase().indexOf(".dns.vendor-four.example") != -1)
		{
			request.setHost("dns.vendor-four.example");
			request.setPath(new StringBuffer().append("/ddns/query.asp").append(getInterfaceSuffix()).toString());
		}
		else if(host.toLowerCase().indexOf(".ddns.vendor-five.example") != -1)
		{
			request.setHost("ddns.vendor-five.example");
			request.setPath(new StringBuffer().append("/ddns/query.asp").append(getInterfaceSuffix()).toString());
		}
		else
		{
			LogBuffer.writeLine("Unknow DDNS Server for Querying, failed.\n");
			return OK;
		}
		response = client.sendWithRedirects(request);
		if(response.isError())
		{
			LogBuffer.writeLine("First time DDNS query failed, http err=" + response.getErrorCode());

			// The second attempt swaps the path between /query.php and /ddns/query.asp for three
			// of the suffixes. The other two stop after one failed attempt.
			if(host.toLowerCase().indexOf(".ddns.vendor-one.example") != -1)
			{
				request.setPath(new StringBuffer().append("/ddns/query.asp").append(getInterfaceSuffix()).toString());
			}
			else if(host.toLowerCase().indexOf(".dns.vendor-four.example") != -1)
			{
				request.setPath(new StringBuffer().append("/query.php").append(getInterfaceSuffix()).toString());
			}
			else if(host.toLowerCase().indexOf(".ddns.vendor-five.example") != -1)
			{
				request.setPath(new StringBuffer().append("/query.php").append(getInterfaceSuffix()).toString());
			}
			else
			{
				LogBuffer.writeLine("No other query path for second time DDNS query, failed.\n");
				return OK;
			}
			response = client.sendWithRedirects(request);
			if(response.isError())
			{
				LogBuffer.writeLine("Second Time DDNS query failed, http err=" + response.getErrorCode());
				return OK;    //Failed
			}
		}
		int respCode = response.getStatusCode();
		if(respCode == 200) //HTTP_OK
		{
			String data = response.getBody();
			if(data != null)
			{
				int locS = data.indexOf("Redirect Url");
				if(locS != -1)
				{
					//should be containing IP:Port
					data = data.substring(locS + 12, data.length());
				}
				else
				{
					LogBuffer.writeLine("DDNS Query failed, get no redirection URL");
					return OK;
				}
				if(parseRedirectAddress(request, data))
				{
					OK = true;
				}
				else
				{
					request.setHost(host);  //recover the orignal Host Name
					LogBuffer.writeLine("DDNS Query failed");
				}
			}
			else
			{
				LogBuffer.writeLine("DDNS Query failed, got rc=" + response.getStatusCode() + " and nothing for parsing");
			}
		}
		else
		{
			LogBuffer.writeLine("DDNS Query failed, got response code: " + respCode);
		}
		return OK;  //succeed or failed
	}

	private static boolean parseRedirectAddress(HttpRequest request, String data)
	{
		//Redirect Url: http://203.0.113.5:1234
		LogBuffer.writeLine("data for parsing ip and port: \n" + data);
		String subStr;
		int locS = data.indexOf("http://");
		if(locS != -1)
		{
			subStr = data.substring(locS + 7, data.length()).trim();
			int locE = subStr.indexOf("/");
			if(locE == -1)
			{
				locE = subStr.length(); // http://h:p with no path
			}
			if(locE != -1)
			{
				subStr = subStr.substring(0, locE);
				String newHost;
				int newPort = 80;
				int colonLoc = subStr.indexOf(":");
				if(colonLoc != -1)
				{
					newHost  = subStr.substring(0, colonLoc);
					newPort = Integer.parseInt(subStr.substring(colonLoc + 1, subStr.length()));
				}
				else
				{
					newHost = subStr;
				}
				request.setHost(newHost);
				request.setPort(newPort);
				LogBuffer.writeLine("get new ip=\"" + request.getHost() + "\" and port=" + request.getPort());
				return true;
			}
		}
		return false;
	}
	//---------------------------------------------------------------------------

	public final HttpResponse requestStream(HttpRequest request)
	{
		LogBuffer.writeLine("to create the stream");
		// Sends once, with no redirect handling, on the connection that closeStream closes.
		return client.send(request);
	}

	public final void closeStream()
	{
		LogBuffer.writeLine("to close the stream");
		client.close();
	}
	//---------------------------------------------------------------------------

	/**
	 * Suffix appended to request paths; names the Wi-Fi interface when it is enabled.
	 */
	public static String getInterfaceSuffix()
	{
		if(wifiEnabled)
		{
			return ";interface=wifi";
		}
		else
		{
			return "";
		}
	}
}
