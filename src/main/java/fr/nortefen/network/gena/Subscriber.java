package fr.nortefen.network.gena;

import fr.nortefen.network.http.HTTPResponse;
import fr.nortefen.upnp.Service;
import fr.nortefen.upnp.StateVariable;
import fr.nortefen.upnp.constants.GENA;
import fr.nortefen.upnp.device.DeviceBinding;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

/**
 * A control point subscribed to the events of a service of a device server
 */
public class Subscriber
{
	public static final Logger log = Logger.getLogger(Subscriber.class.getName());

	public final Service service;
	public String sid;
	/** in seconds, -1 for infinite */
	public long timeOut;

	private final String _callbackURL;
	private final DeviceBinding _binding;
	private long _seq;
	private long _expirationDate;

	public Subscriber(Service service, String callbackURL, DeviceBinding binding)
	{
		this.service = service;
		_callbackURL = callbackURL;
		_binding = binding;
		_seq = 0;
	}

	/** Restarts the timeout */
	public synchronized void renew()
	{
		_expirationDate = timeOut < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + timeOut * 1000;
	}

	public synchronized boolean isExpired()
	{
		return System.currentTimeMillis() > _expirationDate;
	}

	/** Sends the initial event: SEQ 0 and every evented variable */
	public synchronized void sendCompleteState()
	{
		List vars = new ArrayList();
		for (Iterator it = service.getStateVariables().values().iterator(); it.hasNext();) {
			StateVariable var = (StateVariable) it.next();
			if (var.isEvented())
				vars.add(var);
		}
		_seq = 0;
		send(vars);
	}

	/** Sends the new value of an evented variable, unless the subscription has expired */
	public synchronized void sendVariableUpdate(StateVariable var)
	{
		if (!var.isEvented() || isExpired())
			return;
		List vars = new ArrayList();
		vars.add(var);
		send(vars);
	}

	private void send(List vars)
	{
		GenaRequest request = new GenaRequest();
		request.setUnicastRequest(_callbackURL, sid, _seq, vars);
		_seq = _seq >= GENA.SEQ_UPPER_LIMIT ? 1 : _seq + 1;
		HTTPResponse response = request.post();
		if (!response.isSuccessful())
			log.fine("The event " + sid + " was refused by " + _callbackURL + " via " + _binding.getBindingAddress()
					+ ": " + response.getStatusCode());
	}
}
