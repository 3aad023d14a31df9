package com.calnera.infra.ws.keymgt.def;

import java.net.URL;

/**
 * Read access to a schema file's location and its declared target namespace.
 */
public interface IXSDSchema
{
	/**
	 * @return the URL of a XSD file
	 */
	public URL getURL();
	
	/**
	 * @return the targetNameSpace declared in the XSD file 
	 */
	public String getTargetNamespace();
	
}
