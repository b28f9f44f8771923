package fr.nortefen.upnp;

import java.net.URI;

/**
 * Represents a UPnP argument associated
 * with an action.
 * 
 * This interface can be used to create a model for each services.
 * Such a model can then be used to create a skeleton class ready
 * for implementation, check the preprocessor and integrate with
 * a UPnP implementation (jupnp_local for example) seamlessly.
 * 
 * @see	StateVariable
 */
public interface Argument extends Cloneable {
	/**
	 * @return the argument name
	 */
	public String	getName();
	/**
	 * @return the data type of the variable. Its value is one of
	 *         UPnPDataType (Boolean, number, string, ...)
	 * @see fr.nortefen.upnp.constants.UPnPDataType
	 */
	public int		getDataType();
	/**
	 * @return Data type as a String for debugging purposes
	 * @see fr.nortefen.upnp.constants.UPnPDataType#toString(int)
	 */
	public String	getDataTypeName();
	/**
	 * @return the related state variable.
	 */
	public StateVariable	getRelatedStateVariable();
	/**
	 * @return true if this argument is the return value, false otherwise
	 */
	public boolean	isReturnVal();
	/**
	 * @return true if this argument's direction is in, false otherwise
	 */
	public boolean	isIn();
	/**
	 * @return true if this argument's direction is out, false otherwise
	 */
	public boolean	isOut();
	/**
	 * @return Direction as a String for debugging purposes
	 * @see #isOut
	 * @see #isIn
	 */
	public String	getDirection();
	/**
	 * Sets the value of the argument
	 * 
	 * @param val the value to set
	 */
	public  void  setValue(String  val);
	/**
	 * Sets the value of the argument
	 * 
	 * @param val the value to set
	 */
	public  void  setValue(char    val);
	/**
	 * Sets the value of the argument
	 * 
	 * @param val the value to set
	 */
	public  void  setValue(double  val);
	/**
	 * Sets the value of the argument
	 * 
	 * @param val the value to set
	 */
	public  void  setValue(float   val);
	/**
	 * Sets the value of the argument
	 * 
	 * @param val the value to set
	 */
	public  void  setValue(long    val);
	/**
	 * Sets the value of the argument
	 * 
	 * @param val the value to set
	 */
	public  void  setValue(int     val);
	/**
	 * Sets the value of the argument
	 * 
	 * @param val the value to set
	 */
	public  void  setValue(boolean val);
	/**
	 * Sets the value of the argument
	 * 
	 * @param val the value to set
	 */
	public  void  setValue(URI     val);
	/**
	 * Returns the value as a String
	 * 
	 * @return the value as a String
	 */
	public String  getValue();
	/**
	 * Returns the value as a String
	 * 
	 * @return the value as a String
	 */
	public String  getValueAsString();
	/**
	 * Returns the value as a char
	 * 
	 * @return the value as a char
	 */
	public char    getValueAsChar();
	/**
	 * Returns the value as a double
	 * 
	 * @return the value as a double
	 */
	public double  getValueAsDouble();
	/**
	 * Returns the value as a float
	 * 
	 * @return the value as a float
	 */
	public float   getValueAsFloat();
	/**
	 * Returns the value as a long
	 * 
	 * @return the value as a long
	 */
	public long    getValueAsLong();
	/**
	 * Returns the value as an int
	 * 
	 * @return the value as an int
	 */
	public int     getValueAsInt();
	/**
	 * Returns the value as a boolean
	 * 
	 * @return the value as a boolean
	 */
	public boolean getValueAsBoolean();
	/**
	 * Returns the value as an URI
	 * 
	 * @return the value as an URI
	 */
	public URI     getValueAsURI();
	/**
	 * Checks whether two Arguments are structurally equal, i.e. equal
	 * in structure even if internal data is different.
	 * 
	 * @param arg the 2nd object for the test
	 * @return a boolean indicating structural equality
	 */
	public boolean structuralEquals(Argument arg);
}
