/*
 * Holds the status codes the HTTP layer names and maps a code to its reason phrase, which
 * HTTPResponse.setStatusCode appends to the status line.
 */
package fr.nortefen.network.http;

public class HTTPStatus
{
	public static final int OK = 200;
	public static final int BAD_REQUEST = 400;
	public static final int PRECONDITION_FAILED = 412;
	public static final int INTERNAL_SERVER_ERROR = 500;
	public static final int SERVICE_UNAVAILABLE = 503;

	/** @return the reason phrase of the code, "" for an unknown code */
	public static final String code2String(int code)
	{
		switch (code) {
		case 100: return "Continue";
		case OK: return "OK";
		case BAD_REQUEST: return "Bad Request";
		case 403: return "Forbidden";
		case 404: return "Not Found";
		case 405: return "Method Not Allowed";
		case PRECONDITION_FAILED: return "Precondition Failed";
		case INTERNAL_SERVER_ERROR: return "Internal Server Error";
		case 501: return "Not Implemented";
		case SERVICE_UNAVAILABLE: return "Service Unavailable";
		// Any other code, such as 302, gets an empty phrase, so the status line becomes "HTTP/1.1
		// 302 " with a trailing space.
		default: return "";
		}
	}
}
