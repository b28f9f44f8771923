package fr.nortefen.upnp.util;

import fr.nortefen.upnp.Argument;
import fr.nortefen.upnp.Variable;

import java.util.HashMap;
import java.util.Iterator;

/**
* HashMap implementation specific to Argument class.
* Only Argument objects can be added in this Map.
*/
public class ArgMap extends HashMap {
	
	/**
	 * Change this only if serialized maps from the old layout should stop loading.
	 */
	private static final long serialVersionUID = -7294270497615108115L;
	
	/**
	* New empty Map.
	*/
	public ArgMap() {
		super();
	}
	/**
	* New empty Map with given initial capacity.
	*/
	public ArgMap(int size) {
		super(size);
	}
	/**
	* New Map containing the Arguments of given Map.
	*/
	public ArgMap(ArgMap map) {
		super(map);
	}
	/**
	* Put an Argument in this Map, using Argument name as key
	*/
	public Argument put(Argument arg) {
		// Keyed by argument name, so a second argument with the same name replaces the first and
		// is returned.
		return (Argument)super.put(arg.getName(), arg);
	}
	/**
	* Get an Argument in this Map, using Argument name as key
	*/
	public Argument get(String argName) {
		return (Argument)super.get(argName);
	}
	/**
	* Is there an Argument with given name in this Map
	*/
	public boolean contains(String argName) {
		return super.containsKey(argName);
	}
	/**
	* Is given Argument in this Map
	*/
	public boolean contains(Argument arg) {
		return super.containsValue(arg);
	}
	/**
	* Remove Argument with given name in this Map
	*/
	public Argument remove(String argName) {
		return (Argument)super.remove(argName);
	}
	/**
	* Put all arguments in this Map.
	*/
	public ArgMap put(ArgMap args) {
		// A null map adds nothing and still returns this map, so calls can be chained.
		if(args != null) {
			for(Iterator argIt = args.values().iterator(); argIt.hasNext();) {
				this.put((Argument)argIt.next());
			}
		}
		return this;
	}
	/**
	* Returns true if this Map contains an Argument named as each given variable
	*/
	public boolean contains(VarMap vars) {
		// An empty VarMap gives true; the loop stops at the first variable whose name is missing.
		boolean contains = true;
		for(Iterator it = vars.values().iterator(); it.hasNext() && contains; ) {
			contains = contains(((Variable)it.next()).getName());
		}
		return contains;
	}
	/**
	* Replace argument's previous value with given one.
	*/
	public String set(String argName, String value) {
		// Returns null when no argument has that name, and nothing is created.
		Argument argument = this.get(argName);
		if(argument != null) {
			String previousValue = argument.getValueAsString();
			argument.setValue(value);
			return previousValue;
		}
		else {
			return null;
		}
	}
	/**
	* Set the values of the Arguments named as the given variables.
	*/
	public ArgMap set(VarMap vars) {
		if(vars != null) {
			Variable var = null;
			// Variables with no argument of the same name are skipped silently.
			for(Iterator varIt = vars.values().iterator(); varIt.hasNext(); ) {
				var = (Variable)varIt.next();
				set(var.getName(), var.getValueAsString());
			}
		}
		return this;
	}
	/**
	* Set all output Arguments' value as empty String.
	*/
	public void clearOutputVars() {
		Argument arg = null;
		for(Iterator argIt = this.values().iterator(); argIt.hasNext(); ) {
			arg = (Argument)argIt.next();
			if( arg.isOut() ) {
				// Empty string rather than null, so readers of the value get a string.
				arg.setValue("");
			}
		}
	}
	/**
	* Returns a new Map restricted to the Arguments specified as <B>in</B>.
	*/
	public ArgMap getIn() {
		// Capacity size/0.75 lets every entry fit under the default 0.75 load factor without a
		// resize, e.g. 6 arguments give 8.
		ArgMap inArgs = new ArgMap((int)(this.size() / 0.75));
		Argument arg = null;
		for(Iterator argIt = this.values().iterator(); argIt.hasNext(); ) {
			arg = (Argument)argIt.next();
		  	if( arg.isIn() ) {
		  		inArgs.put(arg);
		  	}
		}
		return inArgs;
	}
	/**
	* Returns a new Map restricted to the Arguments specified as <B>out</B>.
	*/
	public ArgMap getOut() {
		ArgMap outArgs = new ArgMap((int)(this.size() / 0.75));
		Argument arg = null;
		for(Iterator argIt = this.values().iterator(); argIt.hasNext(); ) {
			arg = (Argument)argIt.next();
			if( arg.isOut() ) {
				outArgs.put(arg);
			}
		}
		return outArgs;
	}

	/**
	* Returns this Map Argument flagged as return value, or null if not found.
	*/
	public Argument getRetVal() {
		// If several arguments are flagged, which one is returned follows hash order and is not
		// fixed.
		for(Iterator argIt = this.values().iterator(); argIt.hasNext(); ) {
			final Argument arg = (Argument)argIt.next();
			if( arg.isReturnVal() ) {
				return arg;
			}
		}
		return null;
	}
}
