/*
 * Answer to a SUBSCRIBE or UNSUBSCRIBE, carrying SID and TIMEOUT headers. Timeouts go through
 * SubscriptionRequest's Second-N conversions, so -1 is written as Second-infinite and read back as
 * -1, and an unreadable value reads as the default subscription timeout.
 */
package fr.nortefen.network.gena;

import fr.nortefen.network.http.HTTPResponse;
import fr.nortefen.upnp.constants.GENA;

/**
 * The answer to a SUBSCRIBE or UNSUBSCRIBE
 */
public class SubscriptionResponse extends HTTPResponse
{
	public SubscriptionResponse()
	{
	}

	public SubscriptionResponse(HTTPResponse response)
	{
		super(response);
	}

	public void setSID(String sid)
	{
		setHeader(GENA.SID, sid);
	}

	public String getSID()
	{
		return getHeaderValue(GENA.SID);
	}

	public void setTimeout(long timeout)
	{
		setHeader(GENA.TIMEOUT, SubscriptionRequest.toString(timeout));
	}

	public long getTimeout()
	{
		return SubscriptionRequest.toTimeout(getHeaderValue(GENA.TIMEOUT));
	}

	public void setErrorResponse(int code)
	{
		setStatusCode(code);
	}
}
