/*
 * URL helpers for building HTTP requests. Each one falls back to a fixed value or a plain
 * concatenation instead of throwing on a malformed URL.
 */
package fr.nortefen.network.http;

import java.net.MalformedURLException;
import java.net.URL;

public class HTTP
{
	public static final int DEFAULT_PORT = 80;

	/**
	 * @return the path of an absolute URL, or the relative URL with a leading
	 *         '/'
	 */
	public static final String toRelativeURL(String url)
	{
		if (url == null)
			return null;
		int scheme = url.indexOf("://");
		if (0 <= scheme) {
			int path = url.indexOf('/', scheme + 3);
			return path < 0 ? "/" : url.substring(path);
		}
		return url.startsWith("/") ? url : "/" + url;
	}

	public static final String getAbsoluteURL(String baseURL, String relativeURL)
	{
		try {
			return new URL(new URL(baseURL), relativeURL).toString();
		}
		catch (MalformedURLException e) {
			// When either URL is malformed, the two strings are joined as they are.
			return baseURL + relativeURL;
		}
	}

	public static final String getHost(String url)
	{
		try {
			return new URL(url).getHost();
		}
		catch (MalformedURLException e) {
			return "";
		}
	}

	/** @return the port of the URL, 80 when absent */
	public static final int getPort(String url)
	{
		try {
			int port = new URL(url).getPort();
			// URL.getPort returns -1 when the URL names no port, which maps to 80.
			return port < 0 ? DEFAULT_PORT : port;
		}
		catch (MalformedURLException e) {
			return DEFAULT_PORT;
		}
	}

	public static final String getRequestHostURL(String host, int port)
	{
		return "http://" + host + ":" + port;
	}
}
