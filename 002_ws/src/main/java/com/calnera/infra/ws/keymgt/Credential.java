package com.calnera.infra.ws.keymgt;

/**
 * Holds one name/value pair. The encoded flag only records the value's form; nothing here encodes
 * or decodes it.
 */
public class Credential
{
	protected String _name;
	protected String _value;
	protected boolean _isEncoded;
	
	public Credential( String name, String value, boolean encoded )
	{
		_name = name;
		_value = value;
		_isEncoded = encoded;
	}
	
	/**
	 * Shorthand for a credential whose value is not encoded.
	 */
	public Credential( String name, String value )
	{
		_name = name;
		_value = value;
		_isEncoded = false;
	}

	/**
	 * Returns the name.
	 * @return String
	 */
	public String getName()
	{
		return _name;
	}

	/**
	 * Returns the value for this credential.
	 * Value is encoded if <B>isEncoded</B> is <code>true</code>
	 * @return String
	 */
	public String getValue()
	{
		return _value;
	}

	/**
	 * @return <code>true</code> if the value is encoded
	 */
	public boolean isEncoded()
	{
		return _isEncoded;
	}

}
