package fr.nortefen.network.gena;

import fr.nortefen.network.http.HTTPRequest;
import fr.nortefen.upnp.Service;
import fr.nortefen.upnp.constants.GENA;
import fr.nortefen.upnp.constants.UPnP;

/**
 * A SUBSCRIBE (subscription or renewal) or UNSUBSCRIBE: sent by a control
 * point to the event URL of a service, read by a device
 */
public class SubscriptionRequest extends HTTPRequest
{
	public SubscriptionRequest()
	{
	}

	public SubscriptionRequest(HTTPRequest request)
	{
		super(request);
	}

	public void setSubscribeRequest(Service service, String callbackURL, long timeout)
	{
		setRequest("SUBSCRIBE", service, service.getEventSubURL());
		setHeader(GENA.CALLBACK, "<" + callbackURL + ">");
		setHeader("NT", "upnp:event");
		setHeader(GENA.TIMEOUT, toString(timeout));
	}

	public void setRenewRequest(Service service, String sid, long timeout)
	{
		setRequest("SUBSCRIBE", service, service.getEventSubURL());
		setHeader(GENA.SID, sid);
		setHeader(GENA.TIMEOUT, toString(timeout));
	}

	public void setUnsubscribeRequest(Service service, String sid)
	{
		setRequest("UNSUBSCRIBE", service, service.getEventSubURL());
		setHeader(GENA.SID, sid);
	}

	public SubscriptionResponse send()
	{
		return new SubscriptionResponse(post());
	}

	public boolean hasCallback()
	{
		return hasHeader(GENA.CALLBACK);
	}

	/** @return the first callback URL, without the angle brackets */
	public String getCallback()
	{
		String callback = getHeaderValue(GENA.CALLBACK);
		int end = callback.indexOf('>');
		return callback.substring(callback.indexOf('<') + 1, end < 0 ? callback.length() : end);
	}

	public boolean hasSID()
	{
		return hasHeader(GENA.SID);
	}

	public String getSID()
	{
		return getHeaderValue(GENA.SID);
	}

	/** @return the requested timeout in seconds, -1 for infinite */
	public long getTimeout()
	{
		return toTimeout(getHeaderValue(GENA.TIMEOUT));
	}

	static String toString(long timeout)
	{
		return "Second-" + (timeout < 0 ? "infinite" : Long.toString(timeout));
	}

	/** @return the seconds of a "Second-N" value, -1 for infinite */
	static long toTimeout(String value)
	{
		String seconds = value.trim().replaceFirst("(?i)^Second-", "");
		if (seconds.equalsIgnoreCase("infinite"))
			return -1;
		try {
			return Long.parseLong(seconds);
		}
		catch (NumberFormatException e) {
			return UPnP.DEFAULT_SUBSCRIPTION_TIMEOUT;
		}
	}
}
