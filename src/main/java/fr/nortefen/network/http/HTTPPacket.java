package fr.nortefen.network.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * A message in the HTTP format: a first line, headers, and a content whose
 * length is given by CONTENT-LENGTH. HTTP requests and answers, SSDP and GENA
 * messages share it.
 */
public class HTTPPacket
{
	public static final String CRLF = "\r\n";
	public static final String CONTENT_LENGTH = "CONTENT-LENGTH";
	public static final String CONTENT_TYPE = "CONTENT-TYPE";

	private String _firstLine = "";
	private final List _headers = new ArrayList();
	private byte[] _content = new byte[0];

	public HTTPPacket()
	{
	}

	public HTTPPacket(HTTPPacket packet)
	{
		_firstLine = packet._firstLine;
		_headers.addAll(packet._headers);
		_content = packet._content;
	}

	public String getFirstLine()
	{
		return _firstLine;
	}

	public void setFirstLine(String firstLine)
	{
		_firstLine = firstLine;
	}

	/** The n-th word of the first line, "" when absent */
	protected String getFirstLineToken(int n)
	{
		String[] tokens = _firstLine.split(" ", 3);
		return n < tokens.length ? tokens[n] : "";
	}

	/** Sets a header, replacing a header of the same name; a null value removes it */
	public void setHeader(String name, String value)
	{
		int i = indexOf(name);
		if (i >= 0)
			_headers.remove(i);
		if (value != null)
			_headers.add(i >= 0 ? i : _headers.size(), new String[] { name, value });
	}

	public void setHeader(String name, long value)
	{
		setHeader(name, Long.toString(value));
	}

	/** Sets the HOST header, an IPv6 host in brackets */
	public void setHost(String host, int port)
	{
		setHeader("HOST", (host.indexOf(':') < 0 ? host : "[" + host + "]") + ":" + port);
	}

	public boolean hasHeader(String name)
	{
		return indexOf(name) >= 0;
	}

	/** @return the value of the header, "" when absent */
	public String getHeaderValue(String name)
	{
		int i = indexOf(name);
		return i < 0 ? "" : ((String[]) _headers.get(i))[1];
	}

	/** @return the integer value of the header, or def when absent or invalid */
	public long getHeaderValue(String name, long def)
	{
		try {
			return Long.parseLong(getHeaderValue(name).trim());
		}
		catch (NumberFormatException e) {
			return def;
		}
	}

	private int indexOf(String name)
	{
		for (int i = 0; i < _headers.size(); i++)
			if (((String[]) _headers.get(i))[0].equalsIgnoreCase(name))
				return i;
		return -1;
	}

	public byte[] getContent()
	{
		return _content;
	}

	public void setContent(byte[] content)
	{
		_content = content;
		setHeader(CONTENT_LENGTH, content.length);
	}

	public void setContent(String content)
	{
		try {
			setContent(content.getBytes("UTF-8"));
		}
		catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public byte[] getBytes()
	{
		StringBuffer sb = new StringBuffer(_firstLine).append(CRLF);
		for (int i = 0; i < _headers.size(); i++) {
			String[] header = (String[]) _headers.get(i);
			sb.append(header[0]).append(": ").append(header[1]).append(CRLF);
		}
		sb.append(CRLF);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(sb.toString().getBytes("UTF-8"));
			out.write(_content);
		}
		catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}

	public String toString()
	{
		return toString(getBytes());
	}

	/**
	 * Reads the first line, the headers, and CONTENT-LENGTH bytes of content
	 * (none without the header), and not one byte more
	 */
	protected void read(InputStream in) throws IOException
	{
		_firstLine = readLine(in);
		if (_firstLine == null)
			throw new IOException("Connection closed");
		for (String line = readLine(in); line != null && line.length() != 0; line = readLine(in)) {
			int colon = line.indexOf(':');
			if (colon > 0)
				_headers.add(new String[] { line.substring(0, colon).trim(), line.substring(colon + 1).trim() });
		}
		_content = new byte[(int) getHeaderValue(CONTENT_LENGTH, 0)];
		for (int n = 0, r = 0; n < _content.length; n += r)
			if ((r = in.read(_content, n, _content.length - n)) < 0)
				throw new IOException("Content shorter than its length");
	}

	/** @return the line without its end, null at the end of the stream */
	private static String readLine(InputStream in) throws IOException
	{
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int b = in.read(); b != '\n'; b = in.read()) {
			if (b < 0) {
				if (line.size() == 0)
					return null;
				break;
			}
			if (b != '\r')
				line.write(b);
		}
		return toString(line.toByteArray());
	}

	private static String toString(byte[] bytes)
	{
		try {
			return new String(bytes, "UTF-8");
		}
		catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
