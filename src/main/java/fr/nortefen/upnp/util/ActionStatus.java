/*
 * Pairs a status result with the argument map returned by an action call, giving lookups by
 * argument name, the output-only subset and the argument flagged as return value.
 */
package fr.nortefen.upnp.util;

import fr.nortefen.upnp.Argument;

public class ActionStatus extends UPnPStatus {

	private ArgMap outArgs;
	public ActionStatus(ArgMap outArgs, UPnPStatus status) {
		super(status);
		this.outArgs = outArgs;
	}
	public ArgMap getArgs() {
		return outArgs;
	}
	public Argument getArg(String name) {
		return outArgs.get(name);
	}
	/**
	 * Returns null when no argument has that name, instead of failing.
	 */
	public String getArgValue(String name) {
		Argument a = outArgs.get(name);
		if(a == null) {
			return null;
		}
		else {
			return a.getValue();
		}
	}
	public ArgMap getOutArgs() {
		return outArgs.getOut();
	}
	public Argument getReturnVal() {
		return outArgs.getRetVal();
	}
}
