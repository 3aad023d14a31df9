/*
 * Carries the ServiceKey text value together with the originating request object; both start null
 * and are plain get/set pairs.
 */
package com.calnera.infra.ws.keymgt.v2;

/**
 * Correspond au contenu du ServiceKey Xml.
 */ 

public class ServiceKey {

	private String _value = null;
	private Object _req = null;
	
	public ServiceKey()
	{
		//
	}
		
	public ServiceKey(String i_value)
	{
		_value = i_value;
	}

	public void setValue(String i_value)
	{
		_value = i_value;
	}

	public String getValue()
	{
		return _value;
	}
	
	public Object getRequest()
	{
		return _req;
	}
	
	public void setRequest(Object i_req)
	{
		_req = i_req;
	}

}
