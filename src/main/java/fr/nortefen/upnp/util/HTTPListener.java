/*
 * Callback for incoming requests: plain HTTP, GENA event messages, GENA subscriptions and SOAP
 * control actions each arrive through their own method.
 */
package fr.nortefen.upnp.util;

import fr.nortefen.network.gena.GenaRequest;
import fr.nortefen.network.gena.SubscriptionRequest;
import fr.nortefen.network.http.HTTPRequest;
import fr.nortefen.network.soap.ControlRequest;

public interface HTTPListener {
	public void httpReceived(HTTPRequest httpReq);
	public void genaRequestReceived(GenaRequest genaReq);
	public void genaSubscriptionReceived(SubscriptionRequest subReq);
	public void soapActionReceived(ControlRequest soapReq);
}
