/*
 * Pairs a received request with the DeviceBinding that received it, for queued dispatch.
 */
package fr.nortefen.upnp.device;

import fr.nortefen.network.ServerRequest;

public class DsMessage {
	public DeviceBinding source;
	public ServerRequest request;
	
	public DsMessage(DeviceBinding source, ServerRequest request) {
		this.source = source;
		this.request = request;
	}
}
