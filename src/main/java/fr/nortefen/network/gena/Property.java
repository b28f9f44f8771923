package fr.nortefen.network.gena;

/**
 * One variable of a GENA property set
 */
public class Property
{
	private final String _name;
	private final String _value;

	public Property(String name, String value)
	{
		_name = name;
		_value = value;
	}

	public String getName()
	{
		return _name;
	}

	public String getValue()
	{
		return _value;
	}
}
