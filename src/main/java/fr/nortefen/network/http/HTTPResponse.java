/*
 * Builds and reads HTTP answers on top of HTTPPacket. The status lives in the first line:
 * setStatusCode writes it there, and getStatusCode parses it back from the line's second token.
 */
package fr.nortefen.network.http;

import java.io.IOException;
import java.io.InputStream;

/**
 * An HTTP answer: it always carries CONTENT-LENGTH
 */
public class HTTPResponse extends HTTPPacket
{
	public HTTPResponse()
	{
		setStatusCode(HTTPStatus.OK);
		setHeader("CONNECTION", "close");
		setContent(new byte[0]);
	}

	public HTTPResponse(HTTPResponse response)
	{
		super(response);
	}

	/** Reads an answer from the stream */
	public HTTPResponse(InputStream in) throws IOException
	{
		read(in);
	}

	public void setStatusCode(int code)
	{
		setFirstLine("HTTP/1.1 " + code + " " + HTTPStatus.code2String(code));
	}

	public int getStatusCode()
	{
		try {
			return Integer.parseInt(getFirstLineToken(1));
		}
		catch (NumberFormatException e) {
			return 0;
		}
	}

	public boolean isSuccessful()
	{
		// Integer division keeps only the class, so 204 / 100 is 2 and any 2xx counts. The 0
		// returned for an unparsable status line fails this test.
		return getStatusCode() / 100 == 2;
	}

	public void setContentType(String type)
	{
		setHeader(CONTENT_TYPE, type);
	}
}
