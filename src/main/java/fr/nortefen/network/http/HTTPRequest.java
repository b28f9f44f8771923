package fr.nortefen.network.http;

import fr.nortefen.network.ServerRequest;
import fr.nortefen.upnp.Service;
import fr.nortefen.upnp.common.MutableDevice;
import fr.nortefen.upnp.util.LocationProxy;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.logging.Logger;

/**
 * An HTTP request: received by an HTTPServer, with the socket to answer on,
 * or built and posted by a client
 */
public class HTTPRequest extends HTTPPacket implements ServerRequest
{
	public static final Logger log = Logger.getLogger(HTTPRequest.class.getName());

	public static final int CONNECT_TIMEOUT = 5000;
	public static final int READ_TIMEOUT = 30000;

	private Socket _socket;
	private String _host;
	private int _port;

	public HTTPRequest()
	{
	}

	public HTTPRequest(HTTPRequest request)
	{
		super(request);
		_socket = request._socket;
		_host = request._host;
		_port = request._port;
	}

	/** Reads a request from the socket, which stays open for the answer */
	public HTTPRequest(Socket socket) throws IOException
	{
		_socket = socket;
		socket.setSoTimeout(READ_TIMEOUT);
		read(socket.getInputStream());
	}

	public Socket getSocket()
	{
		return _socket;
	}

	public String getMethod()
	{
		return getFirstLineToken(0);
	}

	public String getURI()
	{
		return getFirstLineToken(1);
	}

	public boolean isGetRequest()
	{
		return getMethod().equals("GET");
	}

	public boolean isNotifyRequest()
	{
		return getMethod().equals("NOTIFY");
	}

	public boolean isSOAPAction()
	{
		return (getMethod().equals("POST") || getMethod().equals("M-POST")) && hasHeader("SOAPACTION");
	}

	public boolean isSubscribeRequest()
	{
		return getMethod().equals("SUBSCRIBE");
	}

	public boolean isUnsubscribeRequest()
	{
		return getMethod().equals("UNSUBSCRIBE");
	}

	/*
	 * Server side
	 */

	public void returnResponse(HTTPResponse response)
	{
		try {
			OutputStream out = _socket.getOutputStream();
			out.write(response.getBytes());
			out.flush();
		}
		catch (IOException e) {
			log.warning("Could not answer " + getFirstLine() + "\n" + e.getMessage());
		}
	}

	public void returnOK()
	{
		returnResponse(new HTTPResponse());
	}

	public void returnBadRequest()
	{
		HTTPResponse response = new HTTPResponse();
		response.setStatusCode(HTTPStatus.BAD_REQUEST);
		returnResponse(response);
	}

	/*
	 * Client side
	 */

	/** Sets the method, and the path and HOST of the absolute URL to post to */
	public void setRequest(String method, String url)
	{
		_host = HTTP.getHost(url);
		_port = HTTP.getPort(url);
		setFirstLine(method + " " + HTTP.toRelativeURL(url) + " HTTP/1.1");
		setHeader("HOST", _host + ":" + _port);
	}

	/**
	 * Sets the method, and a URL of the service resolved against the URLBase,
	 * or else the location, that the LocationProxy of its device holds
	 */
	public void setRequest(String method, Service service, String url)
	{
		LocationProxy proxy = ((MutableDevice) service.getRootDevice()).getProxy();
		String base = proxy.getURLBase().length() != 0 ? proxy.getURLBase() : proxy.getLocation();
		setRequest(method, HTTP.getAbsoluteURL(base, url));
	}

	/**
	 * Sends the request and reads the answer; a failed connection gives a 503
	 * answer
	 */
	public HTTPResponse post()
	{
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(_host, _port), CONNECT_TIMEOUT);
			socket.setSoTimeout(READ_TIMEOUT);
			OutputStream out = socket.getOutputStream();
			out.write(getBytes());
			out.flush();
			return new HTTPResponse(socket.getInputStream());
		}
		catch (IOException e) {
			log.warning("Could not post " + getFirstLine() + " to " + _host + ":" + _port + "\n" + e.getMessage());
			HTTPResponse response = new HTTPResponse();
			response.setStatusCode(HTTPStatus.SERVICE_UNAVAILABLE);
			return response;
		}
		finally {
			try {
				socket.close();
			}
			catch (IOException e) {
			}
		}
	}
}
