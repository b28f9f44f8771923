/*
 * Accepts TCP connections on a ServerSocket bound by open(), one per call of readRequest(), which
 * Server.run repeats while running. Each connection is passed to the thread pool, where it is
 * parsed into an HTTPRequest and handed to the listeners, so a slow client never holds up the
 * accept loop.
 */
package fr.nortefen.network.http;

import fr.nortefen.network.Server;
import fr.nortefen.util.ThreadPool;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * An HTTP server: each connection is read in a pool thread into an
 * HTTPRequest handed to the listeners, which answer and close its socket
 */
public class HTTPServer extends Server
{
	private final ThreadPool _threadPool;
	private ServerSocket _serverSocket;

	public HTTPServer(String name, InetAddress bindingAddress, int port, ThreadPool threadPool)
	{
		super(name, bindingAddress, port);
		_threadPool = threadPool;
	}

	public boolean open()
	{
		try {
			_serverSocket = new ServerSocket();
			// Must be set before bind to take effect; it lets a restart rebind a port whose
			// earlier connections are still closing.
			_serverSocket.setReuseAddress(true);
			_serverSocket.bind(new InetSocketAddress(getBindingAddress(), getPort()));
			return true;
		}
		catch (IOException e) {
			log.fine("Could not open the HTTP server on " + getBindingAddress() + ":" + getPort() + "\n" + e.getMessage());
			close();
			return false;
		}
	}

	protected boolean close()
	{
		try {
			_serverSocket.close();
			return true;
		}
		catch (IOException e) {
			return false;
		}
	}

	protected void readRequest()
	{
		final Socket socket;
		try {
			// stop() closes the server socket, which makes a blocked accept throw; returning lets
			// run() see the cleared running flag and end.
			socket = _serverSocket.accept();
		}
		catch (IOException e) {
			return;
		}
		try {
			_threadPool.execute("HTTP request from " + socket.getRemoteSocketAddress(), new Runnable() {
				public void run() {
					try {
						// On success the socket stays open for the listeners to answer; it is
						// closed here only when no request could be read.
						performRequestListener(new HTTPRequest(socket));
					}
					catch (IOException e) {
						log.fine("Could not read an HTTP request\n" + e.getMessage());
						try {
							socket.close();
						}
						catch (IOException ee) {
						}
					}
				}
			});
		}
		catch (InterruptedException e) {
			// The thread was interrupted, as stop() does, before the pool took the task, so no
			// task owns the socket and it is closed here.
			log.fine("Interrupted before reading an HTTP request");
			try {
				socket.close();
			}
			catch (IOException ee) {
			}
		}
	}
}
