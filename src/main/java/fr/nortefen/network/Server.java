package fr.nortefen.network;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A server reading requests in a thread of its own and handing them to its
 * listeners
 * 
 * @see ServerListener
 */
public abstract class Server implements Runnable
{
	protected static final Logger log = Logger.getLogger(Server.class.getName());

	private final InetAddress _bindingAddress;
	private final List _listeners;
	private String _name;
	private int _port;
	private Thread _thread;
	private volatile boolean _isRunning;

	public Server(String name, InetAddress bindingAddress, int port)
	{
		_name = name;
		_bindingAddress = bindingAddress;
		_port = port;
		_listeners = new ArrayList();
	}

	public InetAddress getBindingAddress()
	{
		return _bindingAddress;
	}

	public int getPort()
	{
		return _port;
	}

	public void changePort(int port)
	{
		_port = port;
	}

	public void changeThreadName(String name)
	{
		_name = name;
	}

	public void addRequestListener(ServerListener listener)
	{
		synchronized (_listeners) {
			_listeners.add(listener);
		}
	}

	public void performRequestListener(ServerRequest request)
	{
		synchronized (_listeners) {
			for (int i = 0; i < _listeners.size(); i++) {
				try {
					((ServerListener) _listeners.get(i)).requestReceived(request);
				}
				catch (Throwable t) {
					log.log(Level.SEVERE, "The request listener raised an unexpected exception", t);
				}
			}
		}
	}

	/**
	 * Opens the server, then reads its requests in a thread of its own until
	 * stop() is called
	 * 
	 * @return false if the server could not be opened
	 */
	public synchronized boolean start()
	{
		if (_isRunning || !open())
			return false;
		_isRunning = true;
		_thread = new Thread(this, _name);
		_thread.setDaemon(true);
		_thread.start();
		return true;
	}

	public synchronized void stop()
	{
		_isRunning = false;
		close();
		if (_thread != null)
			_thread.interrupt();
		_thread = null;
	}

	public void run()
	{
		while (_isRunning)
			readRequest();
	}

	public abstract boolean open();

	protected abstract boolean close();

	protected abstract void readRequest();
}
